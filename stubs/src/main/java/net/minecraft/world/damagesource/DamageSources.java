// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Makes damage sources of the known types. */
public class DamageSources {
	private DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
		return new DamageSource(DamageTypes.holder(key), direct, causing);
	}

	public DamageSource mobAttack(LivingEntity mob) {
		return source(DamageTypes.MOB_ATTACK, mob, mob);
	}

	public DamageSource indirectMagic(Entity direct, Entity causing) {
		return source(DamageTypes.INDIRECT_MAGIC, direct, causing);
	}

	public DamageSource thorns(Entity causing) {
		return source(DamageTypes.THORNS, causing, causing);
	}

	public DamageSource sonicBoom(Entity causing) {
		return source(DamageTypes.SONIC_BOOM, causing, causing);
	}

}
