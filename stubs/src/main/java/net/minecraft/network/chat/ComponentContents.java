// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.chat;

/** What a component shows by itself: literal text or a translation. */
public interface ComponentContents {
	String text();

	record Literal(String text) implements ComponentContents {
	}
}
