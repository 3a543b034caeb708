// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The vanilla potions the mod names, registered in BuiltInRegistries.POTION. */
public final class Potions {
	private Potions() {}

	public static final Holder<Potion> FIRE_RESISTANCE = register("fire_resistance");
	public static final Holder<Potion> LONG_FIRE_RESISTANCE = register("long_fire_resistance");
	public static final Holder<Potion> LONG_WATER_BREATHING = register("long_water_breathing");
	public static final Holder<Potion> POISON = register("poison");
	public static final Holder<Potion> WATER_BREATHING = register("water_breathing");

	private static Holder<Potion> register(String name) {
		return Registry.registerForHolder(BuiltInRegistries.POTION, Identifier.withDefaultNamespace(name), new Potion(name));
	}
}
