// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** A level's chunk source. No world generation here, so it has no generator state. */
public class ServerChunkCache {
	public ChunkGeneratorStructureState getGeneratorState() {
		return null;
	}
}
