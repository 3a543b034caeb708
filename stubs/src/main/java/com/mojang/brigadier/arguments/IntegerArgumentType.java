// Stand-in for Brigadier (not served here): only the members this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class IntegerArgumentType implements ArgumentType<Integer> {
	private final int min;
	private final int max;

	private IntegerArgumentType(int min, int max) {
		this.min = min;
		this.max = max;
	}

	public static IntegerArgumentType integer() {
		return integer(Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	public static IntegerArgumentType integer(int min) {
		return integer(min, Integer.MAX_VALUE);
	}

	public static IntegerArgumentType integer(int min, int max) {
		return new IntegerArgumentType(min, max);
	}

	public static int getInteger(CommandContext<?> context, String name) {
		return context.getArgument(name, Integer.class);
	}

	@Override
	public Integer parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		int value = reader.readInt();
		String problem = value < min ? "Integer must not be less than " + min + ", found " + value
				: value > max ? "Integer must not be more than " + max + ", found " + value : null;
		if (problem != null) {
			reader.setCursor(start);
			// Each failure here gets a fresh exception type with this message, unlike Brigadier,
			// which throws its built-in integer-too-low or integer-too-high types; the message
			// text is the same.
			throw new SimpleCommandExceptionType(new LiteralMessage(problem)).createWithContext(reader);
		}
		return value;
	}
}
