// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core.component;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.chicken.ChickenVariant;
import net.minecraft.world.entity.animal.cow.MushroomCow;
import net.minecraft.world.entity.animal.feline.CatVariant;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.wolf.WolfVariant;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.item.JukeboxPlayable;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.SuspiciousStewEffects;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.saveddata.maps.MapId;

/** The vanilla component types the mod uses, registered in BuiltInRegistries.DATA_COMPONENT_TYPE. */
public final class DataComponents {
	private DataComponents() {}

	public static final DataComponentType<Axolotl.Variant> AXOLOTL_VARIANT = register("axolotl/variant");
	public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = register("block_state");
	public static final DataComponentType<Holder<CatVariant>> CAT_VARIANT = register("cat/variant");
	public static final DataComponentType<Holder<ChickenVariant>> CHICKEN_VARIANT = register("chicken/variant");
	public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data");
	public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");
	public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments");
	public static final DataComponentType<JukeboxPlayable> JUKEBOX_PLAYABLE = register("jukebox_playable");
	public static final DataComponentType<ItemLore> LORE = register("lore");
	public static final DataComponentType<MapId> MAP_ID = register("map_id");
	public static final DataComponentType<MushroomCow.Variant> MOOSHROOM_VARIANT = register("mooshroom/variant");
	public static final DataComponentType<Parrot.Variant> PARROT_VARIANT = register("parrot/variant");
	public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents");
	public static final DataComponentType<Rabbit.Variant> RABBIT_VARIANT = register("rabbit/variant");
	public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments");
	public static final DataComponentType<SuspiciousStewEffects> SUSPICIOUS_STEW_EFFECTS = register("suspicious_stew_effects");
	public static final DataComponentType<Holder<VillagerType>> VILLAGER_VARIANT = register("villager/variant");
	public static final DataComponentType<Holder<WolfVariant>> WOLF_VARIANT = register("wolf/variant");

	/**
	 * Each type is built with neither a persistent nor a network codec, so codec() and
	 * streamCodec() give null here; in Minecraft these vanilla components carry codecs for saving
	 * and for syncing stacks.
	 */
	private static <T> DataComponentType<T> register(String id) {
		return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(id),
				DataComponentType.<T>builder().build());
	}
}
