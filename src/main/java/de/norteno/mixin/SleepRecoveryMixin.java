/*
 * Hooks the level's wake-up of all players so PetManager is told about each player who is still
 * asleep at that moment.
 */
package de.norteno.mixin;

import de.norteno.pet.PetManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Meldet beim Aufwecken alle noch schlafenden Spieler als "Nacht durchgeschlafen". */
@Mixin(ServerLevel.class)
public class SleepRecoveryMixin {

    @Inject(method = "wakeUpAllPlayers", at = @At("HEAD"))
    private void mcpets$sleptThroughNight(CallbackInfo ci) {
        // Injected at HEAD, before the method's own body runs, so isSleeping is still true for
        // everyone about to be woken.
        for (ServerPlayer p : ((ServerLevel) (Object) this).players()) if (p.isSleeping()) PetManager.onSleptThroughNight(p);
    }
}
