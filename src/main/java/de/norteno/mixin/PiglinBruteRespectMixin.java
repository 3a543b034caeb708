/*
 * Filters the target a piglin brute picks. When the chosen target has the Piglin Brute buff, the
 * result becomes empty unless the brute's ANGRY_AT memory holds that target's UUID. Other targets
 * and empty results pass through unchanged.
 */
package de.norteno.mixin;

import de.norteno.pet.PetBuffs;
import de.norteno.pet.PetType;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.piglin.PiglinBruteAi;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Piglin brutes leave targets with the Piglin Brute buff alone unless angry at them. */
@Mixin(PiglinBruteAi.class)
public class PiglinBruteRespectMixin {
    @Inject(method = "findNearestValidAttackTarget", at = @At("RETURN"), cancellable = true)
    private static void mcpets$respect(ServerLevel level,
                                       AbstractPiglin brute,
                                       CallbackInfoReturnable<Optional<? extends LivingEntity>> cir) {
        Optional<? extends LivingEntity> t = cir.getReturnValue();
        // A null or empty result has no target to filter.
        if (t == null || t.isEmpty() || !PetBuffs.is(t.get(), PetType.PIGLIN_BRUTE)) return;
        // Without an ANGRY_AT memory this is null, and equals(null) is false, so a brute with no
        // anger drops the buffed target.
        UUID angryAt = brute.getBrain()
                .getMemory(MemoryModuleType.ANGRY_AT)
                .orElse(null);
        if (t.get().getUUID().equals(angryAt)) return; // angry at this target: attack allowed
        // An empty result means this search yields no target at all; the brute does not fall back
        // to another candidate here.
        cir.setReturnValue(Optional.empty());
    }
}
