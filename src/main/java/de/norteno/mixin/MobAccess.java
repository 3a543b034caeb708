/*
 * Lets code that casts a Mob to this interface read its target goal selector and call its
 * protected getAmbientSound.
 */
package de.norteno.mixin;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Mob.class)
public interface MobAccess {

    @Accessor("targetSelector")
    GoalSelector mcpets$targetSelector();

    @Invoker("getAmbientSound")
    SoundEvent mcpets$ambientSound();
}
