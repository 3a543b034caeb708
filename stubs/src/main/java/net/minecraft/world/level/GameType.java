// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level;

/** A player's game mode. */
public enum GameType {
	SURVIVAL,
	CREATIVE,
	ADVENTURE,
	SPECTATOR
}
