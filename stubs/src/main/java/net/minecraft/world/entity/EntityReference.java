// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

/** A reference to an entity by UUID, remembering the entity it was made from. */
public class EntityReference<T extends Entity> {
	private final UUID uuid;
	private final T entity;

	public EntityReference(T entity) {
		this.uuid = entity.getUUID();
		this.entity = entity;
	}

	public UUID getUUID() {
		return uuid;
	}

	/** The referenced entity if it is a living one: the remembered entity while not removed, else looked up in the level. */
	public static LivingEntity getLivingEntity(EntityReference<?> ref, Level level) {
		if (ref == null) return null;
		Entity e = ref.entity != null && !ref.entity.isRemoved() ? ref.entity : level == null ? null : level.getEntity(ref.uuid);
		return e instanceof LivingEntity l ? l : null;
	}

	public static Entity getEntity(EntityReference<?> ref, Level level) {
		if (ref == null) return null;
		return ref.entity != null && !ref.entity.isRemoved() ? ref.entity : level == null ? null : level.getEntity(ref.uuid);
	}
}
