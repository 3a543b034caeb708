/*
 * Wraps the player's experience gain during orb pickup so the same amount is also passed to
 * PetManager.onXpCollected.
 */
package de.norteno.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.norteno.pet.PetManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Shares the experience a player collects from orbs with the active pet. */
@Mixin(ExperienceOrb.class)
public class ExperienceCollectMixin {
    @WrapOperation(method = "playerTouch", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;giveExperiencePoints(I)V"))
    private void mcpets$collected(Player player, int amount, Operation<Void> original) {
        // The original call runs first with the amount unchanged, so the player still gets all of
        // it. The pet hook runs only for a ServerPlayer.
        original.call(player, amount);
        if (player instanceof ServerPlayer sp) PetManager.onXpCollected(sp, amount);
    }
}
