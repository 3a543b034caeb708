// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.stats;

/** One statistic: a stat type and the value it counts for (an item, a block, a custom id...). */
public final class Stat<T> {
	private final StatType<T> type;
	private final T value;

	Stat(StatType<T> type, T value) {
		this.type = type;
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	@Override
	public String toString() {
		return type.name() + ":" + value;
	}
}
