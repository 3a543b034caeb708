/*
 * Forces showProgressBar to false for pet villagers, so their trading screen shows no XP bar,
 * matching that pet villagers never gain trade XP.
 */
package de.norteno.mixin;

import de.norteno.pet.PetManager;

import net.minecraft.world.entity.npc.villager.AbstractVillager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Kein Handels-Fortschrittsbalken für Pet-Villager. */
@Mixin(AbstractVillager.class)
public class VillagerProgressBarMixin {
    @Inject(method = "showProgressBar", at = @At("HEAD"), cancellable = true)
    private void mcpets$noProgressBar(CallbackInfoReturnable<Boolean> cir) {
        // Non-pet villagers fall through to the vanilla result.
        if (de.norteno.pet.PetManager.isPet((AbstractVillager) (Object) this)) cir.setReturnValue(false);
    }
}
