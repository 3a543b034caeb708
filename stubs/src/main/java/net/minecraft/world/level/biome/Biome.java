// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.biome;

/** A biome; no climate or generation data is kept here. */
public class Biome {
}
