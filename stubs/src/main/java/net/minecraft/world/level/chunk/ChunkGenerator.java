// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/** No world generation here: there is no terrain to measure. */
public class ChunkGenerator {
	public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
		return 0;
	}
}
