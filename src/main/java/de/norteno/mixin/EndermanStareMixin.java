/*
 * Makes endermen treat a player with an active enderman pet buff as never staring, so looking at
 * an enderman does not count as a stare.
 */
package de.norteno.mixin;

import de.norteno.pet.PetBuffs;
import de.norteno.pet.PetType;

import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Spieler mit Enderman-Begleiter gelten beim Anstarren nicht als starrend. */
@Mixin(EnderMan.class)
public class EndermanStareMixin {
    @Inject(method = "isBeingStaredBy", at = @At("HEAD"), cancellable = true)
    private void mcpets$ignoreStare(Player player, CallbackInfoReturnable<Boolean> cir) {
        if (PetBuffs.is(player, PetType.ENDERMAN)) {
            // All other players fall through to the vanilla gaze check.
            cir.setReturnValue(false);
        }
    }
}
