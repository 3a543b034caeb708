// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.chat;

public final class ChatType {
	private ChatType() {
	}

	/** The chat type bound to its sender's name. */
	public record Bound(Component name) {
	}
}
