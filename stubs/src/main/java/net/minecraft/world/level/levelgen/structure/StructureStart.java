// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.world.level.ChunkPos;

/** A generated structure: its chunk and pieces. No structure generates here, so only the invalid start is handed out. */
public class StructureStart {
	public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), List.of());

	private final Structure structure;
	private final ChunkPos chunkPos;
	private final List<StructurePiece> pieces;

	public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
		this.structure = structure;
		this.chunkPos = chunkPos;
		this.pieces = List.copyOf(pieces);
	}

	public boolean isValid() {
		return !pieces.isEmpty();
	}

	public ChunkPos getChunkPos() {
		return chunkPos;
	}
}
