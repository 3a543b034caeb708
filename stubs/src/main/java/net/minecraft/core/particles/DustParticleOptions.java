// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core.particles;

public record DustParticleOptions(int color, float scale) implements ParticleOptions {
}
