// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world;

/** The outcome of using an item, block or entity. */
public enum InteractionResult {
	SUCCESS, CONSUME, FAIL, PASS;

	/** True when the action happened (the hand swings / the use counts). */
	public boolean consumesAction() {
		return this == SUCCESS || this == CONSUME;
	}
}
