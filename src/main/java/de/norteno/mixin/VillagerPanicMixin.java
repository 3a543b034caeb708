/*
 * Stops pet villagers from panicking. Both checks the panic behavior uses, nearby hostiles and
 * being hurt, are forced to false for pets. Other villagers keep the vanilla result.
 */
package de.norteno.mixin;

import de.norteno.pet.PetManager;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.VillagerPanicTrigger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VillagerPanicTrigger.class)
public class VillagerPanicMixin {

    /** Pet-Villager geraten weder durch Feinde in der Nähe noch durch Schaden in Panik. */
    @Inject(method = "hasHostile", at = @At("HEAD"), cancellable = true)
    private static void mcpets$noPanicFromHostiles(LivingEntity villager,
            CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value at HEAD cancels the rest of the method, so the hostile check
        // never runs for pets.
        if (de.norteno.pet.PetManager.isPet(villager)) cir.setReturnValue(false);
    }

    @Inject(method = "isHurt", at = @At("HEAD"), cancellable = true)
    private static void mcpets$noPanicWhenHurt(LivingEntity villager,
            CallbackInfoReturnable<Boolean> cir) {
        // Same short-circuit for the hurt check; non-pets fall through to vanilla.
        if (de.norteno.pet.PetManager.isPet(villager)) cir.setReturnValue(false);
    }
}
