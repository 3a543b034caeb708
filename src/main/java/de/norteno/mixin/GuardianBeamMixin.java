/*
 * Doubles the beam charge time that getAttackDuration returns for guardians and elder guardians
 * whose target is a server player with the Elder Guardian pet buff.
 */
package de.norteno.mixin;

import de.norteno.pet.PetBuffs;
import de.norteno.pet.PetType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Guardian;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({Guardian.class, ElderGuardian.class})
public class GuardianBeamMixin {

    /** Guardians aiming at a player with the Elder Guardian buff charge their beam twice as long. */
    @Inject(method = "getAttackDuration", at = @At("RETURN"), cancellable = true)
    private void mcpets$slowBeam(CallbackInfoReturnable<Integer> cir) {
        // The cast holds because Mixin merges this code into Guardian and ElderGuardian, both of
        // which are Guardians.
        Guardian self = (Guardian) (Object) this;
        if (!self.level().isClientSide()
                && self.getTargetUnchecked() instanceof ServerPlayer p
                && PetBuffs.is(p, PetType.ELDER_GUARDIAN)) {
            // A base duration of 80 becomes 160; only the server-side value is changed.
            cir.setReturnValue(cir.getReturnValue() * 2);
        }
    }
}
