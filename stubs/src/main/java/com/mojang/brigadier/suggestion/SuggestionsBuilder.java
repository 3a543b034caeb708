// Stand-in for Brigadier (not served here): only the members this mod calls.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** Collects suggestions for the input from start on. */
public class SuggestionsBuilder {
	private final String input;
	private final int start;
	private final List<Suggestion> result = new ArrayList<>();

	public SuggestionsBuilder(String input, int start) {
		this.input = input;
		this.start = start;
	}

	public String getRemaining() {
		return input.substring(start);
	}

	public String getRemainingLowerCase() {
		return getRemaining().toLowerCase(Locale.ROOT);
	}

	public SuggestionsBuilder suggest(String text) {
		result.add(new Suggestion(start, text));
		return this;
	}

	public Suggestions build() {
		return new Suggestions(List.copyOf(result));
	}

	public CompletableFuture<Suggestions> buildFuture() {
		return CompletableFuture.completedFuture(build());
	}
}
