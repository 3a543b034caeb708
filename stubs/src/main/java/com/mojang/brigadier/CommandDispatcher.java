// Stand-in for Brigadier (not served here): only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Holds the command tree; parses a line token by token (space separated), runs it and completes it. */
public class CommandDispatcher<S> {
	private final RootCommandNode<S> root = new RootCommandNode<>();

	public RootCommandNode<S> getRoot() {
		return root;
	}

	@SuppressWarnings("unchecked")
	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		LiteralCommandNode<S> node = command.build();
		root.addChild(node);
		return (LiteralCommandNode<S>) root.getChild(node.getName());
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		return execute(parse(input, source));
	}

	public int execute(ParseResults<S> parse) throws CommandSyntaxException {
		if (parse.error != null) throw parse.error;
		CommandNode<S> last = parse.nodes.isEmpty() ? null : parse.nodes.get(parse.nodes.size() - 1);
		if (last == null || last.getCommand() == null)
			throw error("Unknown or incomplete command", parse.input, parse.input.length());
		return last.getCommand().run(new CommandContext<>(parse.source, parse.input, parse.arguments));
	}

	/** Matches visible children (literals before arguments) one token at a time; stops at the first token none accepts. */
	public ParseResults<S> parse(String input, S source) {
		ParseResults<S> result = new ParseResults<>(source, input);
		StringReader reader = new StringReader(input);
		CommandNode<S> node = root;
		while (reader.canRead()) {
			int start = reader.getCursor();
			CommandNode<S> next = null;
			CommandSyntaxException argError = null;
			// This stub commits to the first visible child that parses, with literals tried before
			// arguments, and never backtracks. Real Brigadier parses every child that accepts the
			// token down to the end of the line and keeps the branch that read furthest without
			// error, so a tree that relies on trying a later sibling parses differently here.
			for (CommandNode<S> child : literalsFirst(node)) {
				if (!child.canUse(source)) continue;
				reader.setCursor(start);
				try {
					Object value = child.parse(reader);
					if (reader.canRead() && reader.peek() != ' ')
						throw error("Expected whitespace to end one argument, but found trailing data", input, reader.getCursor());
					if (child instanceof ArgumentCommandNode) result.arguments.put(child.getName(), value);
					next = child;
					break;
				} catch (CommandSyntaxException e) {
					if (child instanceof ArgumentCommandNode && argError == null) argError = e;
				}
			}
			if (next == null) {
				reader.setCursor(start);
				result.error = argError != null ? argError
						: error(node == root ? "Unknown command" : "Incorrect argument for command", input, start);
				break;
			}
			result.nodes.add(next);
			result.starts.add(start);
			node = next;
			if (reader.canRead()) reader.skip();
		}
		result.cursor = reader.getCursor();
		return result;
	}

	/** Completions for the token being typed at the end of the parsed input. */
	public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
		int n = parse.nodes.size();
		CommandNode<S> parent;
		int start;
		if (parse.error == null && n > 0 && !parse.input.endsWith(" ")) {
			parent = n >= 2 ? parse.nodes.get(n - 2) : root;
			start = parse.starts.get(n - 1);
		} else {
			parent = n > 0 ? parse.nodes.get(n - 1) : root;
			start = parse.cursor;
		}
		CommandContext<S> context = new CommandContext<>(parse.source, parse.input, parse.arguments);
		Map<String, Suggestion> all = new LinkedHashMap<>();
		for (CommandNode<S> child : parent.getChildren()) {
			if (!child.canUse(parse.source)) continue;
			try {
				for (Suggestion s : child.listSuggestions(context, new SuggestionsBuilder(parse.input, start)).join().getList())
					all.putIfAbsent(s.getText(), s);
			} catch (CommandSyntaxException ignored) {
			}
		}
		List<Suggestion> list = new ArrayList<>(all.values());
		list.sort(Comparator.comparing(s -> s.getText().toLowerCase()));
		return CompletableFuture.completedFuture(new Suggestions(list));
	}

	private List<CommandNode<S>> literalsFirst(CommandNode<S> node) {
		List<CommandNode<S>> list = new ArrayList<>(node.getChildren());
		list.sort(Comparator.comparingInt(c -> c instanceof LiteralCommandNode ? 0 : 1));
		return list;
	}

	private static CommandSyntaxException error(String text, String input, int cursor) {
		StringReader reader = new StringReader(input);
		reader.setCursor(cursor);
		return new SimpleCommandExceptionType(new LiteralMessage(text)).createWithContext(reader);
	}
}
