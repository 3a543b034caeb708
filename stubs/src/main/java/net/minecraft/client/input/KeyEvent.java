// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.input;

/** A key press or release: the key code (GLFW numbering) and modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
	public static final int ESCAPE = 256;

	public boolean isEscape() {
		return key == ESCAPE;
	}
}
