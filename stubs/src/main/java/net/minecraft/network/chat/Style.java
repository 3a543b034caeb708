// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Colour and bold flag; null means "inherit from the parent". */
public final class Style {
	public static final Style EMPTY = new Style(null, null);

	private final ChatFormatting color;
	private final Boolean bold;

	private Style(ChatFormatting color, Boolean bold) {
		this.color = color;
		this.bold = bold;
	}

	public Style withBold(Boolean bold) {
		return new Style(color, bold);
	}

	public Style applyFormat(ChatFormatting format) {
		return format == ChatFormatting.BOLD ? new Style(color, true) : new Style(format, bold);
	}

	/** This style with the unset parts taken from {@code parent}. */
	public Style applyTo(Style parent) {
		return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold);
	}
}
