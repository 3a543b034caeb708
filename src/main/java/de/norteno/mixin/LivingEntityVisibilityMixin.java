/*
 * Lowers the visibility percent of any living entity with the cat pet buff. The value from the
 * normal computation for a given targeting entity is scaled down by a level-based share.
 */
package de.norteno.mixin;

import de.norteno.pet.Perks;
import de.norteno.pet.PetBuffs;
import de.norteno.pet.PetType;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public class LivingEntityVisibilityMixin {

    /** Sneaky Hunter: entities with the cat buff are harder to spot. */
    @Inject(method = "getVisibilityPercent", at = @At("RETURN"), cancellable = true)
    private void mcpets$sneakyHunter(Entity targetingEntity,
                                     CallbackInfoReturnable<Double> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        // If halfPercent gives 0.25 for the buff level, a visibility of 1.0 becomes 0.75; a lower
        // value means harder to spot.
        if (PetBuffs.is(self, PetType.CAT)) {
            cir.setReturnValue(cir.getReturnValue()
                    * (1.0 - Perks.halfPercent(PetBuffs.level(self))));
        }
    }
}
