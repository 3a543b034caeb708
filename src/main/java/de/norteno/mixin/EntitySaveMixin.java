/*
 * Keeps pet entities out of saved world data by cancelling both the normal save check and the
 * save-as-passenger path.
 */
package de.norteno.mixin;

import de.norteno.pet.PetManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Begleiter werden nicht mit der Welt gespeichert — weder für sich noch als
 * Passagier.
 */
@Mixin(Entity.class)
public class EntitySaveMixin {
    @Inject(method = "shouldBeSaved", at = @At("HEAD"), cancellable = true)
    private void mcpets$petsNotSaved(CallbackInfoReturnable<Boolean> cir) {
        // Returning false here drops the pet itself from saving.
        if (PetManager.isPet((Entity) (Object) this)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "saveAsPassenger", at = @At("HEAD"), cancellable = true)
    private void mcpets$petsNotSavedAsPassenger(ValueOutput output, CallbackInfoReturnable<Boolean> cir) {
        // Handled separately because a pet riding another entity would otherwise be written out
        // together with its vehicle.
        if (PetManager.isPet((Entity) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
