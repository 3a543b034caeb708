// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.world.entity.EntityType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

public final class EntityTypeTags {
	private EntityTypeTags() {}

	public static final TagKey<EntityType<?>> UNDEAD = create("undead");

	private static TagKey<EntityType<?>> create(String path) {
		return TagKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(path));
	}
}
