// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** A player's statistics: one counter per stat. */
public class ServerStatsCounter {
	private final Map<Stat<?>, Integer> values = new HashMap<>();

	public int getValue(Stat<?> stat) {
		return values.getOrDefault(stat, 0);
	}

	public void increment(Stat<?> stat, int amount) {
		values.merge(stat, amount, Integer::sum);
	}
}
