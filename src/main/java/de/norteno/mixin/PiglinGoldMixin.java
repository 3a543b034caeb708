/*
 * Hooks two static piglin AI checks. Any entity with the Piglin Brute buff counts as wearing gold
 * armour, and for a player with that buff the nearby-piglin anger routine is skipped.
 */
package de.norteno.mixin;

import de.norteno.pet.PetBuffs;
import de.norteno.pet.PetType;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.piglin.PiglinAi;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Piglins treat an entity with the Piglin Brute pet buff as wearing gold, and don't get angry
 *  when such a player loots their chests. */
@Mixin(PiglinAi.class)
public class PiglinGoldMixin {
    @Inject(method = "isWearingSafeArmor", at = @At("HEAD"), cancellable = true)
    private static void mcpets$petCountsAsGold(LivingEntity target, CallbackInfoReturnable<Boolean> cir) {
        // Returning true at HEAD skips the armour scan, and entities without the buff fall through
        // to it.
        if (PetBuffs.is(target, PetType.PIGLIN_BRUTE)) cir.setReturnValue(true);
    }

    /**
     * Cancelling the whole method means no nearby piglin is angered by this player.
     */
    @Inject(method = "angerNearbyPiglins", at = @At("HEAD"), cancellable = true)
    private static void mcpets$respectLooting(ServerLevel level, Player player,
                                              boolean allowSmallAttackRadius, CallbackInfo ci) {
        if (PetBuffs.is(player, PetType.PIGLIN_BRUTE)) ci.cancel();
    }
}
