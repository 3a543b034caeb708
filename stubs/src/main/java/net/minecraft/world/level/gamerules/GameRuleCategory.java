// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.gamerules;

public enum GameRuleCategory {
	PLAYER, UPDATES, MISC
}
