// Stand-in for Fabric API (not served here): only the members this mod calls.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.function.Function;

public final class EventFactory {
	private EventFactory() {
	}

	/** An event whose invoker is built from the current listeners by {@code combiner}. */
	public static <T> Event<T> createArrayBacked(Class<T> type, Function<List<T>, T> combiner) {
		return new Event<>(combiner);
	}
}
