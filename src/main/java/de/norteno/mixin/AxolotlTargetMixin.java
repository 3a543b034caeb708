/*
 * Stops axolotls that are pets from picking their own attack targets by short-circuiting the AI's
 * nearest-target search.
 */
package de.norteno.mixin;

import de.norteno.pet.PetManager;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.axolotl.AxolotlAi;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Axolotl-Begleiter suchen sich keine eigenen Angriffsziele. */
@Mixin(AxolotlAi.class)
public class AxolotlTargetMixin {
    @Inject(method = "findNearestValidAttackTarget", at = @At("HEAD"), cancellable = true)
    private static void mcpets$noOwnTargets(ServerLevel level, Axolotl axolotl,
                                            CallbackInfoReturnable<Optional<? extends LivingEntity>> cir) {
        if (PetManager.isPet(axolotl)) {
            // An empty Optional means no target was found, so a pet axolotl never starts attacking
            // on its own. Non-pets fall through to the vanilla search.
            cir.setReturnValue(Optional.empty());
        }
    }
}
