// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** The game's built-in registries; REGISTRY holds them all by their registry id. */
public final class BuiltInRegistries {
	private BuiltInRegistries() {}

	public static final Registry<Registry<?>> REGISTRY =
			new Registry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")), null);

	public static final Registry<Item> ITEM = create(Registries.ITEM, "air");
	public static final Registry<Block> BLOCK = create(Registries.BLOCK, "air");
	public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, "pig");
	public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB, null);
	public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE, null);
	public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT, null);
	public static final Registry<StructureType<?>> STRUCTURE_TYPE = create(Registries.STRUCTURE_TYPE, null);
	public static final Registry<VillagerProfession> VILLAGER_PROFESSION = create(Registries.VILLAGER_PROFESSION, null);
	public static final Registry<Potion> POTION = create(Registries.POTION, null);
	public static final Registry<net.minecraft.world.entity.ai.village.poi.PoiType> POINT_OF_INTEREST_TYPE = create(Registries.POINT_OF_INTEREST_TYPE, null);

	static {
		// The vanilla content registers itself when its holder class loads: load those now, so a
		// lookup by id finds them even before the mod touches the constants.
		for (String c : new String[] {"net.minecraft.world.item.Items", "net.minecraft.world.level.block.Blocks",
				"net.minecraft.world.entity.EntityTypes", "net.minecraft.sounds.SoundEvents",
				"net.minecraft.world.item.alchemy.Potions", "net.minecraft.core.component.DataComponents"}) {
			// Minecraft loads its content holders in its bootstrap step; here initialising this
			// class does that loading, and a holder class that cannot be found makes the class
			// initialisation fail.
			try {
				Class.forName(c, true, BuiltInRegistries.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key, String defaultPath) {
		Registry<T> r = new Registry<>(key, defaultPath == null ? null : Identifier.withDefaultNamespace(defaultPath));
		Registry.register(REGISTRY, key.identifier(), r);
		return r;
	}
}
