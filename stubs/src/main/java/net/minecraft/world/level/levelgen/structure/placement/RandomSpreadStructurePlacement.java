// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;

/** One structure chance per square region of {@code spacing} chunks, at a seeded spot inside it. */
public class RandomSpreadStructurePlacement extends StructurePlacement {
	private final int spacing;
	private final int separation;
	private final int salt;

	public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
		this.spacing = spacing;
		this.separation = separation;
		this.salt = salt;
	}

	public int spacing() {
		return spacing;
	}

	public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
		int rx = Math.floorDiv(chunkX, spacing);
		int rz = Math.floorDiv(chunkZ, spacing);
		RandomSource r = RandomSource.create(seed + rx * 341873128712L + rz * 132897987541L + salt);
		int range = Math.max(1, spacing - separation);
		return new ChunkPos(rx * spacing + r.nextInt(range), rz * spacing + r.nextInt(range));
	}
}
