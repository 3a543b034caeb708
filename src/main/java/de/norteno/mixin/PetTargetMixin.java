/*
 * Makes canAttack return false when the target is a pet and the attacker does not implement Enemy.
 * In every other case the original check runs.
 */
package de.norteno.mixin;

import de.norteno.pet.PetManager;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Only enemies may attack a pet.
 */
@Mixin(LivingEntity.class)
public class PetTargetMixin {

    @Inject(method = "canAttack", at = @At("HEAD"), cancellable = true)
    private void mcpets$onlyEnemiesAttackPets(LivingEntity target,
                                              CallbackInfoReturnable<Boolean> cir) {
        // Players and other non-Enemy entities fall into the blocked group; hostile attackers
        // still reach the normal check.
        if (!((Object) this instanceof Enemy)
                && PetManager.isPet(target)) {
            cir.setReturnValue(false);
        }
    }
}
