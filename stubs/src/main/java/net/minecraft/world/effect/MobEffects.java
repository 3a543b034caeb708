// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffects {
	public static final Holder<MobEffect> SPEED = register("speed", true);
	public static final Holder<MobEffect> SLOWNESS = register("slowness", false);
	public static final Holder<MobEffect> MINING_FATIGUE = register("mining_fatigue", false);
	public static final Holder<MobEffect> STRENGTH = register("strength", true);
	public static final Holder<MobEffect> NAUSEA = register("nausea", false);
	public static final Holder<MobEffect> REGENERATION = register("regeneration", true);
	public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", true);
	public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", true);
	public static final Holder<MobEffect> WEAKNESS = register("weakness", false);
	public static final Holder<MobEffect> POISON = register("poison", false);
	public static final Holder<MobEffect> WITHER = register("wither", false);
	public static final Holder<MobEffect> ABSORPTION = register("absorption", true);
	public static final Holder<MobEffect> SATURATION = register("saturation", true);
	public static final Holder<MobEffect> GLOWING = register("glowing", false);
	public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", true);
	public static final Holder<MobEffect> DOLPHINS_GRACE = register("dolphins_grace", true);
	public static final Holder<MobEffect> HERO_OF_THE_VILLAGE = register("hero_of_the_village", true);
	public static final Holder<MobEffect> DARKNESS = register("darkness", false);

	private static Holder<MobEffect> register(String name, boolean beneficial) {
		// Effects are wrapped with Holder.direct and never entered in a registry in this stub,
		// unlike Minecraft, which registers each one in BuiltInRegistries.MOB_EFFECT and hands out
		// reference holders.
		return Holder.direct(new MobEffect("effect.minecraft." + name, beneficial));
	}
}
