/*
 * Keeps pets from breaking turtle eggs by vetoing the egg's destroy check for any pet.
 */
package de.norteno.mixin;

import de.norteno.pet.PetManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.TurtleEggBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keep pets from trampling turtle eggs. */
@Mixin(TurtleEggBlock.class)
public class TurtleEggTrampleMixin {
    /**
     * The pet check runs before vanilla's own rules for who may break the egg.
     */
    @Inject(method = "canDestroyEgg", at = @At("HEAD"), cancellable = true)
    private void mcpets$noCompanionTrample(ServerLevel level, Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Returning false leaves the egg intact, and other entities fall through to vanilla.
        if (PetManager.isPet(entity)) cir.setReturnValue(false);
    }
}
