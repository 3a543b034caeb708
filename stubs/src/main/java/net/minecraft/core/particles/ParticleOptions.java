// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core.particles;

/** What a particle looks like; the stand-in draws nothing. */
public interface ParticleOptions {
}
