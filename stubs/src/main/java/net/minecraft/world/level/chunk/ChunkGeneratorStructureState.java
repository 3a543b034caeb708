// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Where structures may generate. Nothing is generated here, so no structure has a placement. */
public class ChunkGeneratorStructureState {
	private final long levelSeed;

	public ChunkGeneratorStructureState(long levelSeed) {
		this.levelSeed = levelSeed;
	}

	public List<StructurePlacement> getPlacementsForStructure(Holder<Structure> structure) {
		return List.of();
	}

	public long getLevelSeed() {
		return levelSeed;
	}
}
