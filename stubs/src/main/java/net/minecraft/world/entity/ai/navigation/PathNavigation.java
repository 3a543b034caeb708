// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

/** Records where the mob was sent; no path is searched and nothing moves the mob. */
public class PathNavigation {
	protected final Mob mob;
	protected final Level level;
	private final NodeEvaluator nodeEvaluator = new WalkNodeEvaluator();
	private Vec3 target;
	private double speedModifier;

	public PathNavigation(Mob mob, Level level) {
		this.mob = mob;
		this.level = level;
	}

	public boolean moveTo(double x, double y, double z, double speed) {
		this.target = new Vec3(x, y, z);
		this.speedModifier = speed;
		return true;
	}

	public boolean moveTo(Entity entity, double speed) {
		return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
	}

	public void stop() {
		target = null;
	}

	/** Done when not sent anywhere, or once the mob stands within a block of the destination. */
	public boolean isDone() {
		return target == null || mob.position().distanceToSqr(target) < 1.0;
	}

	/** No pathfinding here: there is never a path. */
	public Path createPath(BlockPos pos, int accuracy) {
		return null;
	}

	public NodeEvaluator getNodeEvaluator() {
		return nodeEvaluator;
	}
}
