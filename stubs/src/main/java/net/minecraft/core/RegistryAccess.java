// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.chicken.ChickenVariant;
import net.minecraft.world.entity.animal.feline.CatVariant;
import net.minecraft.world.entity.animal.wolf.WolfVariant;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * Access to all registries by key: the built-in ones and the data-driven ones (enchantments,
 * variants, biomes, structures, template pools, ...), which live in the same root registry.
 */
public final class RegistryAccess {
	/** The one set of registries of this stand-in (server and client share it). */
	public static final RegistryAccess BUILTIN = new RegistryAccess();

	static {
		Registry<Enchantment> ench = data(Registries.ENCHANTMENT);
		for (ResourceKey<Enchantment> k : List.of(Enchantments.SILK_TOUCH, Enchantments.MENDING,
				Enchantments.FROST_WALKER, Enchantments.RESPIRATION, Enchantments.LUCK_OF_THE_SEA)) {
			Registry.register(ench, k, new Enchantment());
		}
		Registry<WolfVariant> wolf = data(Registries.WOLF_VARIANT);
		for (String id : List.of("pale", "ashen", "black", "chestnut", "rusty", "spotted", "snowy", "striped", "woods")) {
			Registry.register(wolf, Identifier.withDefaultNamespace(id), new WolfVariant());
		}
		Registry<CatVariant> cat = data(Registries.CAT_VARIANT);
		for (String id : List.of("tabby", "black", "red", "siamese", "british_shorthair", "calico", "persian",
				"ragdoll", "white", "jellie", "all_black")) {
			Registry.register(cat, Identifier.withDefaultNamespace(id), new CatVariant());
		}
		Registry<ChickenVariant> chicken = data(Registries.CHICKEN_VARIANT);
		for (String id : List.of("temperate", "warm", "cold")) {
			Registry.register(chicken, Identifier.withDefaultNamespace(id), new ChickenVariant());
		}
		Registry<VillagerType> villager = data(Registries.VILLAGER_TYPE);
		for (String id : List.of("plains", "desert", "jungle", "savanna", "snow", "swamp", "taiga")) {
			Registry.register(villager, Identifier.withDefaultNamespace(id), new VillagerType());
		}
		data(Registries.BIOME);
		data(Registries.STRUCTURE);
		data(Registries.TEMPLATE_POOL);
		data(Registries.DAMAGE_TYPE);
		data(Registries.FLUID);
	}

	private RegistryAccess() {}

	/** The data-driven registry with this key (created once, shared by all lookups). */
	@SuppressWarnings("unchecked")
	private static <T> Registry<T> data(ResourceKey<? extends Registry<T>> key) {
		Registry<?> existing = BuiltInRegistries.REGISTRY.getValue(key.identifier());
		if (existing != null) return (Registry<T>) existing;
		return Registry.register(BuiltInRegistries.REGISTRY, key.identifier(), new Registry<>(key, null));
	}

	@SuppressWarnings("unchecked")
	public <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
		Registry<?> r = BuiltInRegistries.REGISTRY.getValue(key.identifier());
		if (r == null) throw new IllegalStateException("Missing registry: " + key.identifier());
		return (Registry<E>) r;
	}
}
