// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** What an entity interaction hit; handed to the Fabric attack/use-entity callbacks. */
public class EntityHitResult extends HitResult {
	private final Entity entity;

	public EntityHitResult(Entity entity, Vec3 location) {
		super(location);
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}

	@Override
	public Type getType() {
		return Type.ENTITY;
	}
}
