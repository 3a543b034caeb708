// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client;

/** Frame timing handed to HUD elements; frames here have no partial ticks. */
public class DeltaTracker {
	public static final DeltaTracker ZERO = new DeltaTracker();
}
