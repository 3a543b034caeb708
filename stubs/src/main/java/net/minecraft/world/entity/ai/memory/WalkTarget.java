// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.phys.Vec3;

/** Where a brain-driven mob wants to walk, how fast, and how close is close enough. */
public record WalkTarget(PositionTracker target, float speedModifier, int closeEnoughDist) {
	public WalkTarget(Vec3 pos, float speedModifier, int closeEnoughDist) {
		this((PositionTracker) () -> pos, speedModifier, closeEnoughDist);
	}

	public WalkTarget(Entity entity, float speedModifier, int closeEnoughDist) {
		this(new EntityTracker(entity, false), speedModifier, closeEnoughDist);
	}

	public PositionTracker getTarget() {
		return target;
	}
}
