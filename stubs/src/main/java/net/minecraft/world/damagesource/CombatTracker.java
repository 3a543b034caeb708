// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/** Remembers the last damage an entity took, for its death message. */
public class CombatTracker {
	private final LivingEntity mob;
	private DamageSource lastSource;

	public CombatTracker(LivingEntity mob) {
		this.mob = mob;
	}

	public void recordDamage(DamageSource source, float damage) {
		this.lastSource = source;
	}

	public Component getDeathMessage() {
		if (lastSource == null) return Component.translatable("death.attack.generic", mob.getDisplayName());
		return lastSource.getLocalizedDeathMessage(mob);
	}
}
