// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.phys.Vec3;

/** Something a mob can walk to: a fixed point or an entity. */
public interface PositionTracker {
	Vec3 currentPosition();
}
