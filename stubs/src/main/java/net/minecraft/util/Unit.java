// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.util;

public enum Unit {
	INSTANCE
}
