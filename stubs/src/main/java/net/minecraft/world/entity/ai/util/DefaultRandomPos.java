// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
	/** A random spot up to {@code horizontal} blocks away from {@code away}, seen from the mob; null when it would not lead away. */
	public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 away) {
		Vec3 dir = mob.position().subtract(away);
		double len = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
		if (len < 1.0E-4) return null;
		double dist = 1 + mob.getRandom().nextInt(horizontal);
		double dy = mob.getRandom().nextInt(2 * vertical + 1) - vertical;
		return new Vec3(mob.getX() + dir.x / len * dist, mob.getY() + dy, mob.getZ() + dir.z / len * dist);
	}
}
