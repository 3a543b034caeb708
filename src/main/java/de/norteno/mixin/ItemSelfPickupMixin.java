/*
 * Wraps the stat award inside ItemEntity.playerTouch. The stat is always recorded as usual first.
 * Then, if the picking-up player is the same server player who threw the item, the item and count
 * are reported to PetGates.
 */
package de.norteno.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.norteno.pet.PetGates;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reports items a player picks up again after having thrown them
 * themselves.
 */
@Mixin(ItemEntity.class)
public class ItemSelfPickupMixin {

    /**
     * Shadowed so the hook can read the thrower; it is null when no thrower is recorded.
     */
    @Shadow private EntityReference<Entity> thrower;

    @WrapOperation(method = "playerTouch",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Player;awardStat(Lnet/minecraft/stats/Stat;I)V"))
    private void mcpets$selfPickup(Player player, Stat<?> stat, int count,
                                   Operation<Void> original) {
        // The original award runs before any check, so the normal stat is kept whatever follows.
        original.call(player, stat, count);
        if (thrower == null || !(player instanceof ServerPlayer sp)) return;
        // Compares UUIDs because thrower is a reference, not a loaded entity.
        if (!thrower.getUUID().equals(sp.getUUID())) return;
        // Only item stats carry an Item value; count is the amount awarded for this pickup.
        if (stat.getValue() instanceof Item item) PetGates.onSelfPickup(sp, item, count);
    }
}
