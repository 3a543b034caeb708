// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

/** String entries only, as the mod stores them. */
public class CompoundTag {
	private final Map<String, String> strings = new LinkedHashMap<>();

	public void putString(String key, String value) {
		strings.put(key, value);
	}

	public String getStringOr(String key, String fallback) {
		return strings.getOrDefault(key, fallback);
	}

	public CompoundTag copy() {
		CompoundTag tag = new CompoundTag();
		tag.strings.putAll(strings);
		return tag;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CompoundTag t && strings.equals(t.strings);
	}

	@Override
	public int hashCode() {
		return strings.hashCode();
	}

	@Override
	public String toString() {
		return strings.toString();
	}
}
