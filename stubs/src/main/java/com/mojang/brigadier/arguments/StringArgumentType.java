// Stand-in for Brigadier (not served here): only the members this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
	private enum Kind { WORD, QUOTABLE, GREEDY }

	private final Kind kind;

	private StringArgumentType(Kind kind) {
		this.kind = kind;
	}

	/** One unquoted word. */
	public static StringArgumentType word() {
		return new StringArgumentType(Kind.WORD);
	}

	/** A word or a quoted string. */
	public static StringArgumentType string() {
		return new StringArgumentType(Kind.QUOTABLE);
	}

	/** The rest of the line. */
	public static StringArgumentType greedyString() {
		return new StringArgumentType(Kind.GREEDY);
	}

	public static String getString(CommandContext<?> context, String name) {
		return context.getArgument(name, String.class);
	}

	@Override
	public String parse(StringReader reader) throws CommandSyntaxException {
		return switch (kind) {
			case WORD -> reader.readUnquotedString();
			case QUOTABLE -> reader.readString();
			case GREEDY -> {
				String rest = reader.getRemaining();
				reader.setCursor(reader.getString().length());
				yield rest;
			}
		};
	}
}
