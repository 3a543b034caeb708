// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;

public class MoveTowardsRestrictionGoal extends Goal {
	private final PathfinderMob mob;
	private final double speedModifier;

	public MoveTowardsRestrictionGoal(PathfinderMob mob, double speedModifier) {
		this.mob = mob;
		this.speedModifier = speedModifier;
		setFlags(EnumSet.of(Flag.MOVE));
	}

	@Override
	public boolean canUse() {
		if (!mob.hasHome()) return false;
		double r = mob.getHomeRadius();
		return mob.blockPosition().distSqr(mob.getHomePosition()) > r * r;
	}

	@Override
	public void start() {
		var home = mob.getHomePosition();
		// This heads straight for the home's centre; Minecraft walks to a random spot toward it.
		mob.getNavigation().moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, speedModifier);
	}
}
