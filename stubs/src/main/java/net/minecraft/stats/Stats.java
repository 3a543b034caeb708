// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The stat types and custom stat ids the mod reads. */
public final class Stats {
	private Stats() {}

	/**
	 * These are plain objects in this stub; Minecraft enters its stat types and custom stat ids in
	 * its registries.
	 */
	public static final StatType<Block> BLOCK_MINED = new StatType<>("mined");
	public static final StatType<Item> ITEM_CRAFTED = new StatType<>("crafted");
	public static final StatType<Item> ITEM_USED = new StatType<>("used");
	public static final StatType<Item> ITEM_PICKED_UP = new StatType<>("picked_up");
	public static final StatType<EntityType<?>> ENTITY_KILLED = new StatType<>("killed");
	public static final StatType<Identifier> CUSTOM = new StatType<>("custom");

	public static final Identifier FISH_CAUGHT = Identifier.withDefaultNamespace("fish_caught");
	public static final Identifier SPRINT_ONE_CM = Identifier.withDefaultNamespace("sprint_one_cm");
	public static final Identifier STRIDER_ONE_CM = Identifier.withDefaultNamespace("strider_one_cm");
	public static final Identifier SWIM_ONE_CM = Identifier.withDefaultNamespace("swim_one_cm");
	public static final Identifier WALK_ONE_CM = Identifier.withDefaultNamespace("walk_one_cm");
	public static final Identifier WALK_UNDER_WATER_ONE_CM = Identifier.withDefaultNamespace("walk_under_water_one_cm");
}
