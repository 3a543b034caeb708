// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
}
