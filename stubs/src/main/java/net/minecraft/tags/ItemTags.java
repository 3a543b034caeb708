// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.world.item.Item;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

public final class ItemTags {
	private ItemTags() {}

	public static final TagKey<Item> AXES = create("axes");
	public static final TagKey<Item> FISHES = create("fishes");

	private static TagKey<Item> create(String path) {
		return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(path));
	}
}
