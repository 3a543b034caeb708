/*
 * Registers the mod's blocks and items through static field initializers, which run in textual
 * order when the class is first loaded. Each block is registered under its resource key before the
 * item that wraps it, so the item factory never sees a null block. init() adds two items to the
 * functional-blocks creative tab and installs one use-block callback. That callback sends
 * main-hand, non-sneaking right-clicks on the camp, the order board or the sanctuary to the
 * server-side opener for that block.
 */
package de.norteno;

import de.norteno.compat.Compat;
import de.norteno.net.Network;
import de.norteno.pet.Sanctuaries;

import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * Zentrale Blöcke+Items der Mod:
 * - Expedition Camp
 * - Bestellbrett (Order Board)
 * - Rettungs-Käfig (Gitter und Dach)
 * - Sanctuary
 * - Guild Banner
 * Rechtsklick auf Camp, Bestellbrett oder Sanctuary öffnet serverseitig die jeweilige Ansicht.
 */
public final class ModBlocks {
    private ModBlocks() {}

    public static final ResourceKey<Block> CAMP_KEY =
            ResourceKey.create(Registries.BLOCK, NorteNo.id("expedition_camp"));
    /**
     * Every state emits light level 10, and noOcclusion stops the block from hiding the faces of
     * neighbouring blocks.
     */
    public static final Block EXPEDITION_CAMP = Registry.register(BuiltInRegistries.BLOCK, CAMP_KEY,
            new ExpeditionCampBlock(BlockBehaviour.Properties.of().setId(CAMP_KEY)
                    .mapColor(MapColor.WOOD).strength(2.5f).sound(SoundType.WOOD).noOcclusion()
                    .lightLevel(s -> 10)));

    /**
     * Builds the item key from the name and sets it on the properties before calling the factory,
     * so the item is created already carrying the same key it is registered under.
     */
    private static Item register(String name, Function<Item.Properties, Item> factory,
                                 Item.Properties props) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, NorteNo.id(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(props.setId(key)));
    }

    /**
     * Must stay below EXPEDITION_CAMP, because static fields initialise top to bottom and an
     * earlier position would pass null into the BlockItem.
     */
    public static final Item EXPEDITION_CAMP_ITEM = register("expedition_camp",
            p -> new BlockItem(EXPEDITION_CAMP, p), new Item.Properties().useBlockDescriptionPrefix());
    /** Das Bestellbrett: öffnet per Rechtsklick die Aufträge. */
    public static final ResourceKey<Block> BOARD_KEY =
            ResourceKey.create(Registries.BLOCK, NorteNo.id("order_board"));
    /**
     * Same pattern as the camp but with slightly lower strength and no light emission.
     */
    public static final Block ORDER_BOARD = Registry.register(BuiltInRegistries.BLOCK, BOARD_KEY,
            new OrderBoardBlock(BlockBehaviour.Properties.of().setId(BOARD_KEY)
                    .mapColor(MapColor.WOOD).strength(2.0f).sound(SoundType.WOOD).noOcclusion()));
    public static final Item ORDER_BOARD_ITEM = register("order_board",
            p -> new BlockItem(ORDER_BOARD, p), new Item.Properties().useBlockDescriptionPrefix());

    /**
     * Grundeigenschaften der Rettungs-Käfig-Blöcke.
     */
    private static BlockBehaviour.Properties cage(ResourceKey<Block> key) {
        // Der Käfig ist kein Spieler-Bau: unzerbrechlich und ohne Drops.
        return BlockBehaviour.Properties.of().setId(key).strength(-1f, 3_600_000f).noLootTable();
    }

    public static final ResourceKey<Block> CAGE_BARS_KEY =
            ResourceKey.create(Registries.BLOCK, NorteNo.id("rescue_cage_bars"));
    /**
     * Gets the cage base properties plus metal colour, iron sound and noOcclusion, the last so the
     * gaps between the bars do not cull neighbouring faces.
     */
    public static final Block CAGE_BARS = Registry.register(BuiltInRegistries.BLOCK, CAGE_BARS_KEY,
            new IronBarsBlock(
                    cage(CAGE_BARS_KEY).mapColor(MapColor.METAL).sound(SoundType.IRON).noOcclusion()) {});

    public static final ResourceKey<Block> CAGE_ROOF_KEY =
            ResourceKey.create(Registries.BLOCK, NorteNo.id("rescue_cage_roof"));
    /**
     * The roof reuses the same unbreakable, drop-less base as the bars, only as a slab with wooden
     * sound and brown map colour.
     */
    public static final Block CAGE_ROOF = Registry.register(BuiltInRegistries.BLOCK, CAGE_ROOF_KEY,
            new SlabBlock(
                    cage(CAGE_ROOF_KEY).mapColor(MapColor.COLOR_BROWN).sound(SoundType.WOOD)));

    /**
     * Das Sanctuary: öffnet per Rechtsklick serverseitig seine Ansicht.
     */
    public static final ResourceKey<Block> SANCTUARY_KEY =
            ResourceKey.create(Registries.BLOCK, NorteNo.id("sanctuary"));
    /**
     * Its blast resistance of 1200 is far above the camp's, yet it can still be mined at strength
     * 2.5.
     */
    public static final Block SANCTUARY = Registry.register(BuiltInRegistries.BLOCK, SANCTUARY_KEY,
            new SanctuaryBlock(BlockBehaviour.Properties.of().setId(SANCTUARY_KEY)
                    .mapColor(MapColor.WOOD).strength(2.5f, 1200f).sound(SoundType.WOOD).noOcclusion()
                    // Kolben sollen den Block nicht verschieben können.
                    .pushReaction(Compat.immovable())));
    /**
     * Uses SanctuaryBlock.Item rather than a plain BlockItem, so placement goes through that
     * class.
     */
    public static final Item SANCTUARY_ITEM = register("sanctuary",
            p -> new SanctuaryBlock.Item(SANCTUARY, p), new Item.Properties().useBlockDescriptionPrefix());

    public static final ResourceKey<Block> GUILD_BANNER_KEY =
            ResourceKey.create(Registries.BLOCK, NorteNo.id("guild_banner"));
    /**
     * noCollision lets entities walk through the banner.
     */
    public static final Block GUILD_BANNER = Registry.register(BuiltInRegistries.BLOCK, GUILD_BANNER_KEY,
            new GuildBannerBlock(BlockBehaviour.Properties.of().setId(GUILD_BANNER_KEY)
                    .mapColor(MapColor.COLOR_BLUE).strength(1f).sound(SoundType.WOOL).noOcclusion().noCollision()));
    /**
     * Stacks to 16 instead of the default stack size.
     */
    public static final Item GUILD_BANNER_ITEM = register("guild_banner",
            p -> new GuildBannerBlock.Item(GUILD_BANNER, p),
            new Item.Properties().useBlockDescriptionPrefix().stacksTo(16));

    /**
     * Only the camp and order board items are added to the functional-blocks tab here; the
     * sanctuary and banner items are not placed in any tab by this method.
     */
    public static void init() {
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS).register(out -> {
            out.accept(EXPEDITION_CAMP_ITEM);
            out.accept(ORDER_BOARD_ITEM);
        });

        // Rechtsklick mit der Haupthand (ohne Schleichen): Camp, Bestellbrett oder Sanctuary auf dem Server öffnen.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Passing on the off hand keeps one click from being handled twice, and passing while
            // sneaking leaves the click to the normal use handling.
            if (hand != InteractionHand.MAIN_HAND || player.isShiftKeyDown()) return InteractionResult.PASS;
            BlockState st = level.getBlockState(hit.getBlockPos());
            if (st.is(EXPEDITION_CAMP)) {
                // The callback runs on both sides: only the server instance opens the view, while
                // both sides return SUCCESS so the click is consumed.
                if (player instanceof ServerPlayer sp) {
                    Network.openExpeditions(sp, hit.getBlockPos());
                }
                return InteractionResult.SUCCESS;
            }
            if (st.is(ORDER_BOARD)) {
                if (player instanceof ServerPlayer sp) {
                    Network.openOrders(sp, hit.getBlockPos());
                }
                return InteractionResult.SUCCESS;
            }
            if (st.is(SANCTUARY)) {
                if (player instanceof ServerPlayer sp) Sanctuaries.open(sp, hit.getBlockPos());
                return InteractionResult.SUCCESS;
            }
            // Any other block passes, so the remaining use handling runs as usual.
            return InteractionResult.PASS;
        });
    }
}
