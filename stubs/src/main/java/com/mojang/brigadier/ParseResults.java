// Stand-in for Brigadier (not served here): only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** How far a command line was understood: the nodes matched, their arguments, and the error that stopped it. */
public class ParseResults<S> {
	final S source;
	final String input;
	final Map<String, Object> arguments = new LinkedHashMap<>();
	final List<CommandNode<S>> nodes = new ArrayList<>();
	final List<Integer> starts = new ArrayList<>();
	int cursor;
	CommandSyntaxException error;

	ParseResults(S source, String input) {
		this.source = source;
		this.input = input;
	}

}
