// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** A kind of statistic; hands out one Stat per counted value. */
public final class StatType<T> {
	private final String name;
	private final Map<T, Stat<T>> stats = new HashMap<>();

	StatType(String name) {
		this.name = name;
	}

	String name() {
		return name;
	}

	public synchronized Stat<T> get(T value) {
		return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
	}
}
