/*
 * Cancels every death drop of a living entity when the damage that killed it was caused by a
 * GuildNpc.
 */
package de.norteno.mixin;

import de.norteno.GuildNpc;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Entities killed by a guild NPC drop no death loot.
 */
@Mixin(LivingEntity.class)
public class GuardKillLootMixin {
    @Inject(method = "dropAllDeathLoot", at = @At("HEAD"), cancellable = true)
    private void mcpets$noLootFromGuards(ServerLevel level, DamageSource source, CallbackInfo ci) {
        // getEntity is the causing entity, so a projectile counts too when a guild NPC is its
        // owner.
        if (source.getEntity() instanceof GuildNpc) ci.cancel();
    }
}
