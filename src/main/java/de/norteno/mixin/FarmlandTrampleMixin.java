/*
 * Cancels the farmland-to-dirt conversion when the trampling entity is a pet, so the block stays
 * farmland.
 */
package de.norteno.mixin;

import de.norteno.pet.PetManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keep pets from trampling farmland. */
@Mixin(FarmlandBlock.class)
public class FarmlandTrampleMixin {
    @Inject(method = "turnToDirt", at = @At("HEAD"), cancellable = true)
    private static void mcpets$noCompanionTrample(Entity entity, BlockState state, Level level, BlockPos pos, CallbackInfo ci) {
        // turnToDirt is static and can be called with a null entity; such calls are left to
        // vanilla.
        if (entity == null) return;
        // Cancelling at HEAD skips the whole conversion.
        if (PetManager.isPet(entity)) ci.cancel();
    }
}
