/*
 * Hooks the allay's vibration listener, an inner class targeted by its binary name. The listener
 * reaches its allay through the shadowed outer-instance field and refuses every vibration when
 * that allay is a pet.
 */
package de.norteno.mixin;

import de.norteno.pet.PetManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.level.gameevent.GameEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pet allays ignore all vibrations, so note blocks don't lure them away.
 */
@Mixin(targets = "net.minecraft.world.entity.animal.allay.Allay$VibrationUser")
public class AllayVibrationMixin {
    // Synthetic outer-instance field of the inner class; looked up by name.
    @Shadow @Final Allay this$0;

    /**
     * Injected at HEAD so a pet is rejected before any vanilla vibration check runs.
     */
    @Inject(method = "canReceiveVibration", at = @At("HEAD"), cancellable = true)
    private void mcpets$petIgnoresNoteBlocks(ServerLevel level, BlockPos source,
                                             Holder<GameEvent> event, GameEvent.Context ctx,
                                             CallbackInfoReturnable<Boolean> cir) {
        // Non-pets fall through to the vanilla logic unchanged.
        if (PetManager.isPet(this.this$0)) cir.setReturnValue(false);
    }
}
