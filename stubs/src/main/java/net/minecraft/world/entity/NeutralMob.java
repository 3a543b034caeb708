// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity;

/** A mob that gets angry at whoever attacks it; {@link Mob} keeps the anger target. */
public interface NeutralMob {
	EntityReference<LivingEntity> getPersistentAngerTarget();

	void setPersistentAngerTarget(EntityReference<LivingEntity> target);

	void setTarget(LivingEntity target);

	default void stopBeingAngry() {
		setPersistentAngerTarget(null);
		setTarget(null);
	}
}
