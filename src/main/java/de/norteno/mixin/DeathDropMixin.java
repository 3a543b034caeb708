/*
 * Marks a server player's death drops for AllayCollect right after dropEquipment has run.
 */
package de.norteno.mixin;

import de.norteno.pet.AllayCollect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Markiert nach dem Fallenlassen der Ausrüstung die Todes-Drops des Spielers für AllayCollect. */
@Mixin(Player.class)
public class DeathDropMixin {
    /**
     * Injected at TAIL so the equipment has already been dropped when it is marked.
     */
    @Inject(method = "dropEquipment", at = @At("TAIL"))
    private void mcpets$markDeathDrops(ServerLevel level, CallbackInfo ci) {
        // Player also exists on the client, so only server players are marked.
        if (((Object) this) instanceof ServerPlayer p) {
            AllayCollect.markDeathDrops(p);
        }
    }
}
