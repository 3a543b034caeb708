// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;

public class NodeEvaluator {
	public PathType getPathType(Mob mob, BlockPos pos) {
		return WalkNodeEvaluator.getPathTypeStatic(mob, pos);
	}
}
