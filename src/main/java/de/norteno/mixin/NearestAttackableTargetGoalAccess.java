package de.norteno.mixin;

import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the private target type of a `NearestAttackableTargetGoal`.
 */
@Mixin(NearestAttackableTargetGoal.class)
public interface NearestAttackableTargetGoalAccess {
    /**
     * The name must match the vanilla field, and callers cast the goal to this interface.
     */
    @Accessor("targetType") Class<?> mcpets$targetType();
}
