// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
	public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus();
}
