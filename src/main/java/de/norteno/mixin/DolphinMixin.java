/*
 * Lets pet dolphins attack any target whose canBeSeenAsEnemy returns true, replacing the vanilla
 * canAttack check.
 */
package de.norteno.mixin;

import de.norteno.pet.PetManager;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.dolphin.Dolphin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Delfin-Begleiter dürfen jedes Ziel angreifen, das als Feind gelten kann. */
@Mixin(Dolphin.class)
public class DolphinMixin {
    /**
     * Cancelling at HEAD means the vanilla rules are never consulted for pets.
     */
    @Inject(method = "canAttack", at = @At("HEAD"), cancellable = true)
    private void mcpets$petCanAttack(LivingEntity target, CallbackInfoReturnable<Boolean> cir) {
        if (PetManager.isPet((Dolphin) (Object) this)) {
            // Non-pet dolphins skip this and keep the vanilla result.
            cir.setReturnValue(target.canBeSeenAsEnemy());
        }
    }
}
