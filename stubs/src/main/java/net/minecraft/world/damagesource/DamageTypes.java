// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

/** The damage type keys, their holders and the tags each type belongs to. */
public class DamageTypes {
	/**
	 * Holders and tag sets are fixed in code here; in Minecraft, damage types and their tags come
	 * from data packs through the registry, and DamageTypes holds only the keys.
	 */
	private static final Map<ResourceKey<DamageType>, Holder<DamageType>> HOLDERS = new HashMap<>();
	private static final Map<Holder<DamageType>, Set<TagKey<DamageType>>> TAGS = new HashMap<>();

	public static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill", "genericKill", DamageTypeTags.BYPASSES_INVULNERABILITY);
	public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack", "player");
	public static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack", "mob");
	public static final ResourceKey<DamageType> INDIRECT_MAGIC = register("indirect_magic", "indirectMagic");
	public static final ResourceKey<DamageType> THORNS = register("thorns", "thorns");
	public static final ResourceKey<DamageType> SONIC_BOOM = register("sonic_boom", "sonic_boom");
	public static final ResourceKey<DamageType> ENDER_PEARL = register("ender_pearl", "fall", DamageTypeTags.IS_FALL);
	public static final ResourceKey<DamageType> FALL = register("fall", "fall", DamageTypeTags.IS_FALL);
	public static final ResourceKey<DamageType> ON_FIRE = register("on_fire", "onFire", DamageTypeTags.IS_FIRE);
	public static final ResourceKey<DamageType> EXPLOSION = register("explosion", "explosion", DamageTypeTags.IS_EXPLOSION);
	public static final ResourceKey<DamageType> FREEZE = register("freeze", "freeze", DamageTypeTags.IS_FREEZING);
	public static final ResourceKey<DamageType> DROWN = register("drown", "drown");

	@SafeVarargs
	private static ResourceKey<DamageType> register(String name, String msgId, TagKey<DamageType>... tags) {
		ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
		Holder<DamageType> holder = Holder.direct(new DamageType(msgId));
		HOLDERS.put(key, holder);
		TAGS.put(holder, Set.of(tags));
		return key;
	}

	/** The holder of a damage type key. */
	public static Holder<DamageType> holder(ResourceKey<DamageType> key) {
		return HOLDERS.get(key);
	}

	/** The tags a damage type belongs to. */
	public static Set<TagKey<DamageType>> tags(Holder<DamageType> type) {
		return TAGS.getOrDefault(type, Set.of());
	}
}
