/*
 * Before Monster.isPreventingPlayerRest runs, answers false for monsters that PetManager marks as
 * pets; other monsters keep the normal check.
 */
package de.norteno.mixin;

import de.norteno.pet.PetManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Pet monsters don't stop you sleeping. */
@Mixin(Monster.class)
public class MonsterRestMixin {
    @Inject(method = "isPreventingPlayerRest", at = @At("HEAD"), cancellable = true)
    private void mcpets$petsLetYouSleep(ServerLevel level,
                                        Player player,
                                        CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value from a cancellable HEAD inject ends the method before its own
        // logic.
        if (PetManager.isPet((Monster) (Object) this)) cir.setReturnValue(false);
    }
}
