// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Structure starts of a level. No world generation here, so there are none. */
public class StructureManager {
	public StructureStart getStructureAt(BlockPos pos, Structure structure) {
		return StructureStart.INVALID_START;
	}

	public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) {
		return StructureStart.INVALID_START;
	}

	public StructureCheckResult checkStructurePresence(ChunkPos chunk, Structure structure, StructurePlacement placement, boolean skipKnown) {
		return StructureCheckResult.START_NOT_PRESENT;
	}

	public StructureStart getStartForStructure(SectionPos section, Structure structure, ChunkAccess chunk) {
		return null;
	}
}
