// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The vanilla blocks the mod names (plus air, water and lava), each registered under its id with its vanilla block tags. */
public final class Blocks {
	private Blocks() {}

	public static final Block AIR = register("air", Block::new, BlockBehaviour.Properties.of().strength(0f).noCollision().noLootTable());
	public static final Block WATER = register("water", Block::new, BlockBehaviour.Properties.of().strength(100f).noCollision().noLootTable());
	public static final Block LAVA = register("lava", Block::new, BlockBehaviour.Properties.of().strength(100f).noCollision().noLootTable());
	/**
	 * With a single strength value the explosion resistance equals hardness, so stone resists 1.5
	 * here, not Minecraft's 6. No block here requires the correct tool for drops.
	 */
	public static final Block STONE = register("stone", Block::new, BlockBehaviour.Properties.of().strength(1.5f), BlockTags.MINEABLE_WITH_PICKAXE);
	public static final Block GRANITE = register("granite", Block::new, BlockBehaviour.Properties.of().strength(1.5f), BlockTags.MINEABLE_WITH_PICKAXE);
	public static final Block DIORITE = register("diorite", Block::new, BlockBehaviour.Properties.of().strength(1.5f), BlockTags.MINEABLE_WITH_PICKAXE);
	public static final Block ANDESITE = register("andesite", Block::new, BlockBehaviour.Properties.of().strength(1.5f), BlockTags.MINEABLE_WITH_PICKAXE);
	public static final Block COBBLESTONE = register("cobblestone", Block::new, BlockBehaviour.Properties.of().strength(2.0f), BlockTags.MINEABLE_WITH_PICKAXE);
	public static final Block TUFF = register("tuff", Block::new, BlockBehaviour.Properties.of().strength(1.5f), BlockTags.MINEABLE_WITH_PICKAXE);
	public static final Block DEEPSLATE = register("deepslate", Block::new, BlockBehaviour.Properties.of().strength(3.0f), BlockTags.MINEABLE_WITH_PICKAXE);
	public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", Block::new, BlockBehaviour.Properties.of().strength(3.5f), BlockTags.MINEABLE_WITH_PICKAXE);
	public static final Block ANCIENT_DEBRIS = register("ancient_debris", Block::new, BlockBehaviour.Properties.of().strength(30.0f), BlockTags.MINEABLE_WITH_PICKAXE);
	public static final Block SPAWNER = register("spawner", Block::new, BlockBehaviour.Properties.of().strength(5.0f).noOcclusion(), BlockTags.MINEABLE_WITH_PICKAXE);
	public static final Block MAGMA_BLOCK = register("magma_block", Block::new, BlockBehaviour.Properties.of().strength(0.5f), BlockTags.MINEABLE_WITH_PICKAXE);
	public static final Block ICE = register("ice", Block::new, BlockBehaviour.Properties.of().strength(0.5f), BlockTags.ICE, BlockTags.MINEABLE_WITH_PICKAXE);
	public static final Block PACKED_ICE = register("packed_ice", Block::new, BlockBehaviour.Properties.of().strength(0.5f), BlockTags.ICE, BlockTags.MINEABLE_WITH_PICKAXE);
	public static final Block BLUE_ICE = register("blue_ice", Block::new, BlockBehaviour.Properties.of().strength(2.8f), BlockTags.ICE, BlockTags.MINEABLE_WITH_PICKAXE);
	public static final Block SNOW = register("snow", Block::new, BlockBehaviour.Properties.of().strength(0.1f), BlockTags.SNOW);
	public static final Block POWDER_SNOW = register("powder_snow", Block::new, BlockBehaviour.Properties.of().strength(0.25f).noCollision(), BlockTags.SNOW);
	public static final Block SCULK = register("sculk", Block::new, BlockBehaviour.Properties.of().strength(0.2f));
	public static final Block SCULK_VEIN = register("sculk_vein", Block::new, BlockBehaviour.Properties.of().strength(0.2f).noCollision());
	public static final Block SCULK_SENSOR = register("sculk_sensor", Block::new, BlockBehaviour.Properties.of().strength(1.5f));
	public static final Block SCULK_CATALYST = register("sculk_catalyst", Block::new, BlockBehaviour.Properties.of().strength(3.0f));
	public static final Block SCULK_SHRIEKER = register("sculk_shrieker", Block::new, BlockBehaviour.Properties.of().strength(3.0f));
	public static final Block BAMBOO = register("bamboo", Block::new, BlockBehaviour.Properties.of().strength(1.0f).noOcclusion());
	public static final Block SUGAR_CANE = register("sugar_cane", Block::new, BlockBehaviour.Properties.of().strength(0.0f).noCollision());
	public static final Block CACTUS = register("cactus", Block::new, BlockBehaviour.Properties.of().strength(0.4f));
	public static final Block BEE_NEST = register("bee_nest", BeehiveBlock::new, BlockBehaviour.Properties.of().strength(0.3f));
	public static final Block BEEHIVE = register("beehive", BeehiveBlock::new, BlockBehaviour.Properties.of().strength(0.6f));
	/**
	 * Except the nest and hive, every entry is a plain Block, so none of the behaviour of
	 * Minecraft's own classes exists, such as liquids, melting ice, cactus damage or growth.
	 */
	public static final Block BUBBLE_COLUMN = register("bubble_column", Block::new, BlockBehaviour.Properties.of().strength(0f).noCollision().noLootTable());

	@SafeVarargs
	private static Block register(String id, java.util.function.Function<BlockBehaviour.Properties, Block> factory,
			BlockBehaviour.Properties props, TagKey<Block>... tags) {
		ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(id));
		Block block = factory.apply(props.setId(key));
		for (TagKey<Block> t : tags) block.tags().add(t);
		return Registry.register(BuiltInRegistries.BLOCK, key, block);
	}
}
