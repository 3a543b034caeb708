// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public abstract class StructurePlacement {
	/** The block a locate command points to: the chunk's corner. */
	public BlockPos getLocatePos(ChunkPos chunk) {
		return new BlockPos(chunk.x() << 4, 0, chunk.z() << 4);
	}
}
