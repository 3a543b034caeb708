// Stand-in for Fabric API (not served here): only the members this mod calls.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

/** Keeps its listeners by phase and hands out an invoker that calls them in phase order. */
public class Event<T> {
	public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

	private final Function<List<T>, T> combiner;
	private final Map<Identifier, List<T>> phases = new LinkedHashMap<>();
	private final List<Identifier[]> orderings = new ArrayList<>();
	private T invoker;

	public Event(Function<List<T>, T> combiner) {
		this.combiner = combiner;
		phases.put(DEFAULT_PHASE, new ArrayList<>());
		rebuild();
	}

	public T invoker() {
		return invoker;
	}

	public void register(T listener) {
		register(DEFAULT_PHASE, listener);
	}

	public void register(Identifier phase, T listener) {
		phases.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
		rebuild();
	}

	public void addPhaseOrdering(Identifier first, Identifier second) {
		phases.computeIfAbsent(first, p -> new ArrayList<>());
		phases.computeIfAbsent(second, p -> new ArrayList<>());
		orderings.add(new Identifier[]{first, second});
		rebuild();
	}

	private void rebuild() {
		// Phases sorted so that each "first" stands before its "second"; otherwise in insertion order.
		List<Identifier> order = new ArrayList<>(phases.keySet());
		boolean moved = true;
		for (int guard = 0; moved && guard < 100; guard++) {
			moved = false;
			for (Identifier[] o : orderings) {
				int a = order.indexOf(o[0]), b = order.indexOf(o[1]);
				if (a > b) {
					order.remove(a);
					order.add(b, o[0]);
					moved = true;
				}
			}
		}
		List<T> all = new ArrayList<>();
		for (Identifier phase : order) all.addAll(phases.get(phase));
		invoker = combiner.apply(List.copyOf(all));
	}
}
