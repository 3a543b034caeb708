// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public final class WorldgenRandom {
	private WorldgenRandom() {}

	/** A random seeded from the chunk coordinates, the world seed and a salt: the same inputs give the same numbers. */
	public static RandomSource seedSlimeChunk(int chunkX, int chunkZ, long levelSeed, long salt) {
		long seed = levelSeed + (long) chunkX * 341873128712L + (long) chunkZ * 132897987541L;
		return RandomSource.create(seed ^ salt);
	}
}
