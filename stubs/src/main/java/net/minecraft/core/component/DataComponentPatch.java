// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core.component;

import java.util.Map;
import java.util.Optional;

/** A stack's changes against its item's default components (empty Optional = removed). */
public record DataComponentPatch(Map<DataComponentType<?>, Optional<?>> entries) {
	public boolean isEmpty() {
		return entries.isEmpty();
	}
}
