// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** One line of text as drawn (styles are not drawn here, so only the text is kept). */
public record FormattedCharSequence(String text) {
	public static final FormattedCharSequence EMPTY = new FormattedCharSequence("");

	public static FormattedCharSequence forward(String text, Style style) {
		return new FormattedCharSequence(text);
	}

	public static FormattedCharSequence composite(FormattedCharSequence... parts) {
		StringBuilder sb = new StringBuilder();
		for (FormattedCharSequence p : parts) sb.append(p.text);
		return new FormattedCharSequence(sb.toString());
	}
}
