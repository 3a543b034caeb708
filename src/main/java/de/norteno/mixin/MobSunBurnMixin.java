/*
 * Skips the daylight-burning routine for any mob that is a pet.
 */
package de.norteno.mixin;

import de.norteno.pet.PetManager;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Pets never burn in daylight. */
@Mixin(Mob.class)
public class MobSunBurnMixin {
    /**
     * require = 1 makes the mixin fail at load time if burnUndead cannot be found.
     */
    @Inject(method = "burnUndead", at = @At("HEAD"), cancellable = true, require = 1)
    private void mcpets$noSunBurn(CallbackInfo ci) {
        // Non-pets fall through to the vanilla burning rules.
        if (PetManager.isPet((Mob) (Object) this)) ci.cancel();
    }
}
