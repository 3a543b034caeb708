// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A fixed-pitch font: every character is 6 px wide. */
public class Font {
	public static final int CHAR_WIDTH = 6;

	public enum DisplayMode { NORMAL }

	public int width(String s) {
		return s.codePointCount(0, s.length()) * CHAR_WIDTH;
	}

	public int width(Component c) {
		return width(c.getString());
	}

	public int width(FormattedCharSequence s) {
		return width(s.text());
	}

	/** Wraps at spaces (and at line breaks) so that every line fits maxWidth; a word too long is cut. */
	public List<FormattedCharSequence> split(Component c, int maxWidth) {
		List<FormattedCharSequence> out = new ArrayList<>();
		String text = c.getString();
		if (text.isEmpty()) return out;
		int max = Math.max(1, maxWidth / CHAR_WIDTH);
		for (String para : text.split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : para.split(" ", -1)) {
				String candidate = line.isEmpty() ? word : line + " " + word;
				if (candidate.length() <= max) {
					line.setLength(0);
					line.append(candidate);
					continue;
				}
				if (!line.isEmpty()) out.add(new FormattedCharSequence(line.toString()));
				line.setLength(0);
				while (word.length() > max) {
					out.add(new FormattedCharSequence(word.substring(0, max)));
					word = word.substring(max);
				}
				line.append(word);
			}
			out.add(new FormattedCharSequence(line.toString()));
		}
		return out;
	}

	/** The longest prefix of s that is at most maxWidth wide. */
	public String plainSubstrByWidth(String s, int maxWidth) {
		int n = Math.max(0, Math.min(s.length(), maxWidth / CHAR_WIDTH));
		return s.substring(0, n);
	}
}
