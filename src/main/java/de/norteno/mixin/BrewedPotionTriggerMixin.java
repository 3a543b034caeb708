package de.norteno.mixin;

import de.norteno.pet.BrewTracker;
import de.norteno.pet.PetGates;

import net.minecraft.advancements.triggers.BrewedPotionTrigger;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.alchemy.Potion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Zählt gebraute Tränke je Sorte. */
@Mixin(BrewedPotionTrigger.class)
public class BrewedPotionTriggerMixin {
    @Inject(method = "trigger", at = @At("HEAD"))
    private void mcpets$brew(ServerPlayer player, Holder<Potion> potion, CallbackInfo ci) {
        // Potions without a registry key are never counted.
        potion.unwrapKey().ifPresent(k -> {
            // take receives the full path including a long_ or strong_ prefix. Only the event key
            // is reduced.
            if (!BrewTracker.take(player, k.identifier().getPath())) {
                return; // nur Tränke zählen, die BrewTracker für den Spieler erfasst hat
            }
            // Langform ("long_healing") und Vollstufe ("strong_healing") zählen
            // zur selben Sorte
            String id = k.identifier().getPath().replaceFirst("^(long|strong)_", "");
            // The event key looks like "brew:healing", for plain, long and strong forms alike.
            PetGates.event(player, "brew:" + id, 1);
        });
    }
}
