// Stand-in for Brigadier (not served here): only the members this mod calls.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
	@Override
	public String toString() {
		return getString;
	}
}
