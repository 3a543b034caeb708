// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.blaze3d.platform;

/** Input kinds and key codes (GLFW numbering). */
public class InputConstants {
	public static final int KEY_E = 69;
	public static final int KEY_G = 71;
	public static final int KEY_P = 80;
	public static final int KEY_R = 82;
	public static final int KEY_V = 86;

	/** Whether a binding is a keyboard key or a mouse button. */
	public enum Type { KEYSYM, MOUSE }
}
