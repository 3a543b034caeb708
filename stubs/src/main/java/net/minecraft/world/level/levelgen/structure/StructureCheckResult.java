// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

public enum StructureCheckResult {
	START_PRESENT, START_NOT_PRESENT, CHUNK_LOAD_NEEDED
}
