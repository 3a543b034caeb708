// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.pathfinder;

public enum PathType {
	BLOCKED, OPEN, WALKABLE, WATER, LAVA, FIRE, DAMAGING, DAMAGE_CAUTIOUS, DAMAGING_IN_NEIGHBOR, FIRE_IN_NEIGHBOR,
	POWDER_SNOW, ON_TOP_OF_POWDER_SNOW
}
