// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core.particles;

/** A particle kind without options, named by its id. */
public record SimpleParticleType(String name) implements ParticleOptions {
}
