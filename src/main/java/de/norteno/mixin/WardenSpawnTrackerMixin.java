package de.norteno.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.norteno.pet.PetManager;

import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.warden.WardenSpawnTracker;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the tracker's nearby-warden check: a warden within the 48-block box only suppresses
 * the warning if it is not a pet, or is a pet of the triggering player. Other players' pet
 * wardens are ignored.
 */
@Mixin(WardenSpawnTracker.class)
public class WardenSpawnTrackerMixin {
    /** The player whose warning is being checked, for the wrapped warden check. */
    @Unique
    private static final ThreadLocal<ServerPlayer> MCPETS$PLAYER = new ThreadLocal<>();

    @Inject(method = "tryWarn", at = @At("HEAD"))
    private static void mcpets$rememberPlayer(ServerLevel level, BlockPos pos, ServerPlayer player,
                                              CallbackInfoReturnable<OptionalInt> cir) {
        MCPETS$PLAYER.set(player);
    }

    @WrapOperation(method = "tryWarn", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/monster/"
            + "warden/WardenSpawnTracker;hasNearbyWarden(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;)Z"))
    private static boolean mcpets$nearbyWarden(ServerLevel level, BlockPos pos, Operation<Boolean> original) {
        ServerPlayer player = MCPETS$PLAYER.get();
        for (Warden w : level.getEntitiesOfClass(Warden.class, AABB.ofSize(Vec3.atCenterOf(pos), 48, 48, 48))) {
            if (!PetManager.isPet(w) || PetManager.ownerOf(w) == player) return true;
        }
        return false;
    }
}
