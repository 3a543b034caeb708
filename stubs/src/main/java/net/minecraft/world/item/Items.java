// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;

/** The vanilla items the mod names, registered in BuiltInRegistries.ITEM as minecraft:<name>. */
public final class Items {
	private Items() {}

	/**
	 * No default components are given to any item here, so a food item such as APPLE or
	 * COOKED_BEEF has no food or consumable component on its stacks, unlike in the game.
	 */
	public static final Item ACACIA_LOG = register("acacia_log", new Item.Properties());
	public static final Item AIR = register("air", new Item.Properties());
	public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item.Properties());
	public static final Item ANCIENT_DEBRIS = register("ancient_debris", new Item.Properties());
	/**
	 * Block items such as ANVIL, COBBLESTONE or DIAMOND_BLOCK are plain Items here and never call
	 * useBlockDescriptionPrefix. Their description id is therefore item.minecraft.anvil, where the
	 * game's block item gives block.minecraft.anvil.
	 */
	public static final Item ANVIL = register("anvil", new Item.Properties());
	public static final Item APPLE = register("apple", new Item.Properties());
	public static final Item ARMADILLO_SCUTE = register("armadillo_scute", new Item.Properties());
	public static final Item ARROW = register("arrow", new Item.Properties());
	public static final Item BAMBOO = register("bamboo", new Item.Properties());
	public static final Item BEETROOT_SEEDS = register("beetroot_seeds", new Item.Properties());
	public static final Item BEETROOT_SOUP = register("beetroot_soup", new Item.Properties().stacksTo(1));
	public static final Item BELL = register("bell", new Item.Properties());
	public static final Item BLAZE_ROD = register("blaze_rod", new Item.Properties());
	public static final Item BLUE_EGG = register("blue_egg", new Item.Properties().stacksTo(16));
	public static final Item BLUE_ICE = register("blue_ice", new Item.Properties());
	public static final Item BONE = register("bone", new Item.Properties());
	public static final Item BOOK = register("book", new Item.Properties());
	public static final Item BOWL = register("bowl", new Item.Properties());
	public static final Item BREAD = register("bread", new Item.Properties());
	public static final Item BREWER_POTTERY_SHERD = register("brewer_pottery_sherd", new Item.Properties());
	public static final Item BROWN_EGG = register("brown_egg", new Item.Properties().stacksTo(16));
	public static final Item CACTUS = register("cactus", new Item.Properties());
	public static final Item CAMPFIRE = register("campfire", new Item.Properties());
	public static final Item CARROT = register("carrot", new Item.Properties());
	public static final Item CHORUS_FRUIT = register("chorus_fruit", new Item.Properties());
	public static final Item CLAY_BALL = register("clay_ball", new Item.Properties());
	public static final Item COAL = register("coal", new Item.Properties());
	public static final Item COBBLESTONE = register("cobblestone", new Item.Properties());
	public static final Item COCOA_BEANS = register("cocoa_beans", new Item.Properties());
	public static final Item COD = register("cod", new Item.Properties());
	public static final Item COMPASS = register("compass", new Item.Properties());
	public static final Item CONDUIT = register("conduit", new Item.Properties());
	public static final Item COOKED_BEEF = register("cooked_beef", new Item.Properties());
	public static final Item COOKED_SALMON = register("cooked_salmon", new Item.Properties());
	public static final Item COOKIE = register("cookie", new Item.Properties());
	public static final Item COPPER_INGOT = register("copper_ingot", new Item.Properties());
	public static final Item DANDELION = register("dandelion", new Item.Properties());
	public static final Item DIAMOND = register("diamond", new Item.Properties());
	public static final Item DIAMOND_BLOCK = register("diamond_block", new Item.Properties());
	public static final Item DIAMOND_HORSE_ARMOR = register("diamond_horse_armor", new Item.Properties().stacksTo(1));
	public static final Item DRIED_GHAST = register("dried_ghast", new Item.Properties());
	public static final Item DUNE_ARMOR_TRIM_SMITHING_TEMPLATE = register("dune_armor_trim_smithing_template", new Item.Properties());
	public static final Item ECHO_SHARD = register("echo_shard", new Item.Properties());
	public static final Item EGG = register("egg", new Item.Properties().stacksTo(16));
	public static final Item EMERALD = register("emerald", new Item.Properties());
	public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item.Properties().stacksTo(1));
	/**
	 * No item here sets a rarity, so every one is COMMON. In the game, the enchanted golden apple
	 * and the nether star have a higher rarity.
	 */
	public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item.Properties());
	public static final Item ENDER_PEARL = register("ender_pearl", new Item.Properties().stacksTo(16));
	public static final Item EXPEDITION_MARK = register("expedition_mark", new Item.Properties());
	public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item.Properties());
	public static final Item FERN = register("fern", new Item.Properties());
	public static final Item FILLED_MAP = register("filled_map", new Item.Properties());
	public static final Item GHAST_TEAR = register("ghast_tear", new Item.Properties());
	public static final Item GLASS = register("glass", new Item.Properties());
	public static final Item GLASS_BOTTLE = register("glass_bottle", new Item.Properties());
	public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item.Properties());
	public static final Item GOLDEN_APPLE = register("golden_apple", new Item.Properties());
	public static final Item GOLDEN_CARROT = register("golden_carrot", new Item.Properties());
	public static final Item GOLDEN_HORSE_ARMOR = register("golden_horse_armor", new Item.Properties().stacksTo(1));
	public static final Item GOLD_INGOT = register("gold_ingot", new Item.Properties());
	public static final Item GUNPOWDER = register("gunpowder", new Item.Properties());
	public static final Item HAY_BLOCK = register("hay_block", new Item.Properties());
	public static final Item HEART_OF_THE_SEA = register("heart_of_the_sea", new Item.Properties());
	public static final Item ICE = register("ice", new Item.Properties());
	public static final Item IRON_HORSE_ARMOR = register("iron_horse_armor", new Item.Properties().stacksTo(1));
	public static final Item IRON_INGOT = register("iron_ingot", new Item.Properties());
	/**
	 * IRON_SWORD, SHEARS and LEATHER_BOOTS only stack to 1 here and have no max damage component,
	 * whereas the game's items take durability damage.
	 */
	public static final Item IRON_SWORD = register("iron_sword", new Item.Properties().stacksTo(1));
	public static final Item JUNGLE_LOG = register("jungle_log", new Item.Properties());
	public static final Item JUNGLE_SAPLING = register("jungle_sapling", new Item.Properties());
	public static final Item KELP = register("kelp", new Item.Properties());
	public static final Item LANTERN = register("lantern", new Item.Properties());
	public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item.Properties());
	public static final Item LEAD = register("lead", new Item.Properties());
	public static final Item LEATHER = register("leather", new Item.Properties());
	public static final Item LEATHER_BOOTS = register("leather_boots", new Item.Properties().stacksTo(1));
	public static final Item LILY_PAD = register("lily_pad", new Item.Properties());
	public static final Item MANGROVE_PROPAGULE = register("mangrove_propagule", new Item.Properties());
	public static final Item MELON_SEEDS = register("melon_seeds", new Item.Properties());
	public static final Item MELON_SLICE = register("melon_slice", new Item.Properties());
	public static final Item MUSHROOM_STEW = register("mushroom_stew", new Item.Properties().stacksTo(1));
	public static final Item NAME_TAG = register("name_tag", new Item.Properties());
	public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item.Properties());
	public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item.Properties());
	public static final Item NETHER_STAR = register("nether_star", new Item.Properties());
	public static final Item OBSIDIAN = register("obsidian", new Item.Properties());
	public static final Item OCHRE_FROGLIGHT = register("ochre_froglight", new Item.Properties());
	public static final Item OMINOUS_TRIAL_KEY = register("ominous_trial_key", new Item.Properties());
	public static final Item PACKED_ICE = register("packed_ice", new Item.Properties());
	public static final Item PET = register("pet", new Item.Properties());
	public static final Item PITCHER_POD = register("pitcher_pod", new Item.Properties());
	public static final Item POTATO = register("potato", new Item.Properties());
	public static final Item POTION = register("potion", new Item.Properties().stacksTo(1));
	public static final Item POWDER_SNOW_BUCKET = register("powder_snow_bucket", new Item.Properties().stacksTo(1));
	public static final Item PRISMARINE_CRYSTALS = register("prismarine_crystals", new Item.Properties());
	public static final Item PUFFERFISH = register("pufferfish", new Item.Properties());
	public static final Item PUMPKIN = register("pumpkin", new Item.Properties());
	public static final Item PUMPKIN_SEEDS = register("pumpkin_seeds", new Item.Properties());
	public static final Item QUARTZ = register("quartz", new Item.Properties());
	public static final Item RABBIT_FOOT = register("rabbit_foot", new Item.Properties());
	public static final Item RABBIT_HIDE = register("rabbit_hide", new Item.Properties());
	public static final Item RABBIT_STEW = register("rabbit_stew", new Item.Properties().stacksTo(1));
	public static final Item RAW_COPPER = register("raw_copper", new Item.Properties());
	public static final Item RAW_GOLD = register("raw_gold", new Item.Properties());
	public static final Item RAW_IRON = register("raw_iron", new Item.Properties());
	public static final Item RECOVERY_COMPASS = register("recovery_compass", new Item.Properties());
	public static final Item REDSTONE = register("redstone", new Item.Properties());
	public static final Item RED_MUSHROOM = register("red_mushroom", new Item.Properties());
	public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item.Properties());
	public static final Item SADDLE = register("saddle", new Item.Properties().stacksTo(1));
	public static final Item SALMON = register("salmon", new Item.Properties());
	public static final Item SAND = register("sand", new Item.Properties());
	public static final Item SANDSTONE = register("sandstone", new Item.Properties());
	public static final Item SEAGRASS = register("seagrass", new Item.Properties());
	public static final Item SHEARS = register("shears", new Item.Properties().stacksTo(1));
	public static final Item SHULKER_SHELL = register("shulker_shell", new Item.Properties());
	public static final Item SLIME_BALL = register("slime_ball", new Item.Properties());
	public static final Item SLIME_BLOCK = register("slime_block", new Item.Properties());
	public static final Item SNOW_BLOCK = register("snow_block", new Item.Properties());
	public static final Item SPONGE = register("sponge", new Item.Properties());
	public static final Item SPRUCE_LOG = register("spruce_log", new Item.Properties());
	public static final Item SPRUCE_SAPLING = register("spruce_sapling", new Item.Properties());
	public static final Item SPYGLASS = register("spyglass", new Item.Properties().stacksTo(1));
	public static final Item STONE_BRICKS = register("stone_bricks", new Item.Properties());
	public static final Item SUSPICIOUS_STEW = register("suspicious_stew", new Item.Properties().stacksTo(1));
	public static final Item SWEET_BERRIES = register("sweet_berries", new Item.Properties());
	public static final Item TALENT_CRYSTAL = register("talent_crystal", new Item.Properties());
	public static final Item TIPPED_ARROW = register("tipped_arrow", new Item.Properties());
	public static final Item TNT = register("tnt", new Item.Properties());
	public static final Item TORCH = register("torch", new Item.Properties());
	public static final Item TORCHFLOWER_SEEDS = register("torchflower_seeds", new Item.Properties());
	public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item.Properties().stacksTo(1));
	public static final Item TROPICAL_FISH_BUCKET = register("tropical_fish_bucket", new Item.Properties().stacksTo(1));
	public static final Item WHEAT = register("wheat", new Item.Properties());
	public static final Item WHEAT_SEEDS = register("wheat_seeds", new Item.Properties());
	public static final Item WILD_ARMOR_TRIM_SMITHING_TEMPLATE = register("wild_armor_trim_smithing_template", new Item.Properties());
	public static final Item WITHER_ROSE = register("wither_rose", new Item.Properties());
	public static final Item WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new Item.Properties());
	public static final Colored WOOL = new Colored(register("white_wool", new Item.Properties()));

	static {
		// Only these four items are in the tag here. The game's minecraft:fishes tag also holds
		// cooked cod and tropical fish, so is(ItemTags.FISHES) gives false for those in this stub.
		BuiltInRegistries.ITEM.tag(ItemTags.FISHES, COD, SALMON, COOKED_SALMON, PUFFERFISH);
	}

	/** An item that comes in colours; the mod uses the white one. */
	public record Colored(Item white) {
	}

	private static Item register(String name, Item.Properties properties) {
		ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
		return Registry.register(BuiltInRegistries.ITEM, key, new Item(properties.setId(key)));
	}
}
