// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft;

/** The colours, and BOLD as the one format the mod uses. */
public enum ChatFormatting {
	BLACK, DARK_BLUE, DARK_GREEN, DARK_RED, DARK_PURPLE, GOLD, GRAY, DARK_GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE,
	YELLOW, WHITE, BOLD
}
