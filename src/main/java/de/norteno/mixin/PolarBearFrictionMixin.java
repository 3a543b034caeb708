/*
 * Passes the friction that travelInAir reads from a block through Perks.polarBearFriction, which
 * may replace it for this living entity.
 */
package de.norteno.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.norteno.pet.Perks;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Polar bear perk: the ground under the owner grips like plain ground. */
@Mixin(LivingEntity.class)
public class PolarBearFrictionMixin {
    @WrapOperation(method = "travelInAir", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/Block;getFriction()F"))
    private float mcpets$grip(Block block, Operation<Float> original) {
        // The game's friction is read first and handed to the perk. In the tests, 0.98 becomes 0.6
        // for a player with an active polar bear and stays 0.98 otherwise.
        return Perks.polarBearFriction((LivingEntity) (Object) this, original.call(block));
    }
}
