/*
 * Registers a string-valued data component that names a pet type, four items and a creative tab,
 * all through static field initializers that run when the class is first loaded; init() then
 * builds the tab and adds entries to vanilla tabs. All pet eggs are one item, told apart only by
 * the PET component, so egg(type) is the single path by which every egg entry is made. PET is
 * declared before the items so the component exists before any egg stack can be tagged with it.
 */
package de.norteno;

import com.mojang.serialization.Codec;

import de.norteno.item.PetEggItem;
import de.norteno.pet.PetType;

import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemLore;

/**
 * The mod's items, the {@code mcpets:pet} data component and the "Pet Companions" creative tab.
 */
public final class ModItems {

    /**
     * Holds only static registrations and helpers, so no instance is ever needed.
     */
    private ModItems() {}

    /** Id of the pet type an egg holds — e.g. "wolf". */
    public static final DataComponentType<String> PET = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            NorteNo.id("pet"),
            DataComponentType.<String>builder().persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8).build());

    /**
     * Builds the registry key from the name, stamps it onto the properties before the factory
     * constructs the item, then registers the item under that same key, so its stored id and its
     * registry entry always match.
     */
    private static Item register(String name, Function<Item.Properties, Item> f, Item.Properties props) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, NorteNo.id(name));
        return Registry.register(BuiltInRegistries.ITEM, key, f.apply(props.setId(key)));
    }

    /**
     * Every pet type shares this one item; the PET value set by egg() tells the eggs apart, and
     * each stack holds a single egg.
     */
    public static final Item PET_EGG = register("pet_egg", PetEggItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

    public static final Item BOND_MEDALLION = register("bond_medallion", Item::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

    /** Consumed at the Talent Altar. */
    public static final Item TALENT_CRYSTAL = register("talent_crystal", Item::new,
            new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)
                    .component(DataComponents.LORE, new ItemLore(List.of(Component.translatable("item.mcpets.talent_crystal.hint")))));

    /**
     * No stacksTo call, so the default stack size applies; the lore line is a default component
     * present on every stack.
     */
    public static final Item EXPEDITION_MARK = register("expedition_mark", Item::new,
            new Item.Properties().rarity(Rarity.UNCOMMON)
                    .component(DataComponents.LORE, new ItemLore(List.of(Component.translatable("item.mcpets.expedition_mark.hint")))));

    /**
     * Returns a fresh one-egg stack whose PET value is type.id, so a type with id "wolf" gives an
     * egg stack carrying "wolf". Each call builds a new stack, so callers may change it without
     * affecting others.
     */
    public static ItemStack egg(PetType type) {
        ItemStack s = new ItemStack(PET_EGG);
        s.set(PET, type.id);
        return s;
    }

    /**
     * Key for the mod's own tab; registered under this key in init().
     */
    public static final ResourceKey<CreativeModeTab> TAB_KEY = ResourceKey.create(
            Registries.CREATIVE_MODE_TAB, NorteNo.id("companions"));

    /**
     * Registers the "Pet Companions" creative tab and adds the mod's items to vanilla tabs.
     */
    public static void init() {
        // The icon and display-item lambdas are stored and run later by the tab, not during this
        // call, so egg() is only invoked once the tab is built.
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, TAB_KEY,
                FabricCreativeModeTab.builder()
                        .title(Component.translatable("itemGroup.mcpets.companions"))
                        .icon(() -> egg(PetType.WOLF))
                        .displayItems((params, out) -> {
                            out.accept(ModBlocks.EXPEDITION_CAMP_ITEM);
                            out.accept(ModBlocks.ORDER_BOARD_ITEM);
                            out.accept(ModVillagers.TALENT_ALTAR_ITEM);
                            out.accept(ModBlocks.SANCTUARY_ITEM);
                            // Adds six banner stacks, one for each g from 0 to 5 inclusive.
                            for (int g = 0; g <= 5; g++) out.accept(GuildBannerBlock.stack(g));
                            out.accept(EXPEDITION_MARK);
                            out.accept(ModVillagers.TALENT_SHARD);
                            out.accept(TALENT_CRYSTAL);
                            // Adds one egg per pet type, in the order of PetType.ALL.
                            for (PetType t : PetType.ALL) out.accept(egg(t));
                        })
                        .build());

        // Pet eggs also go in the spawn-egg tab; crystals and marks in the Ingredients tab.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.SPAWN_EGGS)
                .register(out -> { for (PetType t : PetType.ALL) out.accept(egg(t)); });
        // Each listener appends its items after the vanilla contents of that tab.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.INGREDIENTS).register(out -> {
            out.accept(TALENT_CRYSTAL);
            out.accept(EXPEDITION_MARK);
        });
    }
}
