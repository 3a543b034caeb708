// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core;

import net.minecraft.world.level.chunk.ChunkAccess;

/** A 16x16x16 section position. */
public record SectionPos(int x, int y, int z) {
	public static int blockToSectionCoord(int block) {
		return block >> 4;
	}

	/** The section of the chunk's lowest block. */
	public static SectionPos bottomOf(ChunkAccess chunk) {
		return new SectionPos(chunk.getPos().x(), blockToSectionCoord(chunk.getMinY()), chunk.getPos().z());
	}
}
