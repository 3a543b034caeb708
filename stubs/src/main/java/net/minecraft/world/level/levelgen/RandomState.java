// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen;

/** Noise state of world generation; nothing is generated here. */
public class RandomState {
}
