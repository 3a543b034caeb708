// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component {
	static MutableComponent literal(String text) {
		return new MutableComponent(new ComponentContents.Literal(text));
	}

	static MutableComponent translatable(String key, Object... args) {
		return new MutableComponent(new TranslatableContents(key, args));
	}

	static MutableComponent empty() {
		return literal("");
	}

	ComponentContents getContents();

	Style getStyle();

	List<Component> getSiblings();

	/** The rendered text: own contents, then the siblings. */
	default String getString() {
		StringBuilder sb = new StringBuilder(getContents().text());
		for (Component c : getSiblings()) sb.append(c.getString());
		return sb.toString();
	}

	default MutableComponent copy() {
		MutableComponent m = new MutableComponent(getContents());
		m.setStyle(getStyle());
		for (Component c : getSiblings()) m.append(c);
		return m;
	}

	/** The text as one drawn line. */
	default FormattedCharSequence getVisualOrderText() {
		return new FormattedCharSequence(getString());
	}
}
