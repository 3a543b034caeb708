/*
 * Intercepts the game's helper that gives an effect to players within a radius. When the effect
 * source is a pet, the helper returns an empty list, so no player is affected.
 */
package de.norteno.mixin;

import de.norteno.pet.PetManager;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pets never apply area effects to the players around them; effects from other sources are
 * untouched.
 */
@Mixin(MobEffectUtil.class)
public class PetEffectAroundMixin {
    /**
     * Injected at HEAD, so when the source is a pet the effect is never applied, not just left out
     * of the returned list.
     */
    @Inject(method = "addEffectToPlayersAround", at = @At("HEAD"), cancellable = true)
    private static void mcpets$noPetEffects(ServerLevel level, Entity source, Vec3 around,
                                            double radius, MobEffectInstance effect,
                                            int duration, CallbackInfoReturnable<List<ServerPlayer>> cir) {
        // A null source is allowed and goes to vanilla; the empty list tells callers that no
        // player received the effect.
        if (source != null && PetManager.isPet(source)) cir.setReturnValue(List.of());
    }
}
