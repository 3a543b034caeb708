// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityTracker implements PositionTracker {
	private final Entity entity;
	private final boolean trackEyeHeight;

	public EntityTracker(Entity entity, boolean trackEyeHeight) {
		this.entity = entity;
		this.trackEyeHeight = trackEyeHeight;
	}

	public Entity getEntity() {
		return entity;
	}

	@Override
	public Vec3 currentPosition() {
		return trackEyeHeight ? entity.getEyePosition() : entity.position();
	}
}
