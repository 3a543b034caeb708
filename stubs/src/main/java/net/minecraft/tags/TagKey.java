// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The name of a tag in a registry; membership is kept by the registry's holders. */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
	public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
		return new TagKey<>(registry, location);
	}
}
