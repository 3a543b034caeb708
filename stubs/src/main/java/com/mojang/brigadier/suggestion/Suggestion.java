// Stand-in for Brigadier (not served here): only the members this mod calls.
package com.mojang.brigadier.suggestion;

/** Text offered to replace the input from start on. */
public class Suggestion {
	private final int start;
	private final String text;

	public Suggestion(int start, String text) {
		this.start = start;
		this.text = text;
	}

	public int getStart() {
		return start;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}
}
