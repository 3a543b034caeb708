// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.input;

/** A key or mouse input; the modifier bits (shift = 1) travel with it. */
public interface InputWithModifiers {
	int modifiers();

	default boolean hasShiftDown() {
		return (modifiers() & 1) != 0;
	}
}
