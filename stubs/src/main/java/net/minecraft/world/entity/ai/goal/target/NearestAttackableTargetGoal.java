// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.EnumSet;

import de.norteno.mixin.NearestAttackableTargetGoalAccess;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

/** Targets the nearest living entity of a type within 16 blocks that passes the selector. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal implements NearestAttackableTargetGoalAccess {
	protected final Class<T> targetType;
	private final TargetingConditions.Selector selector;
	protected LivingEntity target;

	public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
		this(mob, targetType, mustSee, null);
	}

	public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, TargetingConditions.Selector selector) {
		super(mob, mustSee);
		this.targetType = targetType;
		this.selector = selector;
		setFlags(EnumSet.of(Flag.TARGET));
	}

	@Override
	public Class<?> mcpets$targetType() {
		return targetType;
	}

	@Override
	public boolean canUse() {
		if (!(mob.level() instanceof ServerLevel level)) return false;
		// This searches a fixed 16 blocks on every call; Minecraft uses the mob's follow range
		// attribute and, by default, searches only on a random share of calls.
		target = level.getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(16.0), e -> e != mob && e.isAlive()
						&& (selector == null || selector.test(e, level)) && (!mustSee || mob.getSensing().hasLineOfSight(e)))
				.stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
		return target != null;
	}

	@Override
	public void start() {
		mob.setTarget(target);
	}
}
