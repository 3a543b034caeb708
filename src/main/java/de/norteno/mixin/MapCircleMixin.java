/*
 * Runs before each MapItemSavedData.updateColor. When RescueOrders.keepsCircle claims the pixel at
 * x, z, the hook returns false without painting, so the existing colour stays.
 */
package de.norteno.mixin;

import de.norteno.pet.RescueOrders;

import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps map pixels that RescueOrders protects from being painted over.
 */
@Mixin(MapItemSavedData.class)
public class MapCircleMixin {
    @Inject(method = "updateColor", at = @At("HEAD"), cancellable = true)
    private void mcpets$keepCircle(int x, int z, byte col,
                                   CallbackInfoReturnable<Boolean> cir) {
        if (RescueOrders.keepsCircle(
                (MapItemSavedData) (Object) this, x, z)) {
            // A false return reports no change, and the cancellable HEAD inject skips the original
            // body.
            cir.setReturnValue(false);
        }
    }
}
