/*
 * Generates an accessor for the private mustSee flag of TargetGoal, so mod code can read whether a
 * target goal needs line of sight by casting the goal to this interface.
 */
package de.norteno.mixin;

import net.minecraft.world.entity.ai.goal.target.TargetGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes vanilla's private `TargetGoal.mustSee` flag.
 */
@Mixin(TargetGoal.class)
public interface TargetGoalAccess {
    @Accessor("mustSee") boolean mcpets$mustSee();
}
