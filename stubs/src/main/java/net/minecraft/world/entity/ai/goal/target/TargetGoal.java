// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import de.norteno.mixin.TargetGoalAccess;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/** A goal that picks the mob's attack target. */
public abstract class TargetGoal extends Goal implements TargetGoalAccess {
	protected final Mob mob;
	protected final boolean mustSee;

	public TargetGoal(Mob mob, boolean mustSee) {
		this.mob = mob;
		this.mustSee = mustSee;
	}

	@Override
	public boolean mcpets$mustSee() {
		return mustSee;
	}

	@Override
	public void stop() {
		mob.setTarget(null);
	}
}
