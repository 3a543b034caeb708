package de.norteno.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.norteno.pet.PetGates;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.raid.Raid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** A won raid raises the seal event with the raid's omen level for each of its heroes. */
@Mixin(Raid.class)
public class RaidWinMixin {
    @Shadow private int raidOmenLevel;

    /** The raid-win stat is awarded to each hero once the raid is won. */
    @WrapOperation(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;awardStat(Lnet/minecraft/resources/Identifier;)V"))
    private void mcpets$raidWon(ServerPlayer player, Identifier stat, Operation<Void> original) {
        original.call(player, stat);
        PetGates.event(player, PetGates.RAID_OMEN + raidOmenLevel, 1);
    }
}
