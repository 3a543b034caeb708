/*
 * Links each adult piglin's barter to the player who supplied the gold, counts it toward the
 * "barter" unlock, and may double the loot. Gold arrives in two ways. The piglin can pick up a
 * dropped ingot owned by a player. Or it can be handed one through mobInteract, where a
 * thread-local flag is set at HEAD and read just before holdInOffhand. Both paths store the
 * player's UUID in a weak map keyed by piglin. getBarterResponseItems then removes that entry and
 * rolls the Piglin Brute buff's chance to duplicate the result.
 */
package de.norteno.mixin;

import de.norteno.pet.Perks;
import de.norteno.pet.PetBuffs;
import de.norteno.pet.PetType;
import de.norteno.pet.PetUnlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinAi;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gold that adult piglins pick up or are handed counts as a barter for the
 * player who gave it, and the Piglin Brute buff may double the barter loot.
 */
@Mixin(PiglinAi.class)
public class PiglinBarterMixin {

    @Inject(method = "pickUpItem", at = @At("HEAD"))
    private static void mcpets$countBarter(ServerLevel level,
                                           Piglin body,
                                           ItemEntity itemEntity,
                                           CallbackInfo ci) {
        // Only ingots whose owner is a server player count, so gold with no owner, or owned by
        // anything else, is ignored.
        if (itemEntity.getItem().is(Items.GOLD_INGOT) && body.isAdult()
                && itemEntity.getOwner() instanceof ServerPlayer p) {
            PetUnlocks.count(p, "barter");
            // Overwrites any earlier unresolved owner, so the latest supplier decides whose buff
            // applies.
            MCPETS$BARTER_OWNER.put(body, p.getUUID());
        }
    }

    /**
     * Carries the gold-gift decision from the HEAD of mobInteract to the holdInOffhand call in the
     * same interaction.
     */
    @Unique
    private static final ThreadLocal<Boolean> MCPETS$GIVING_GOLD =
            ThreadLocal.withInitial(() -> false);

    @Inject(method = "mobInteract", at = @At("HEAD"))
    private static void mcpets$rememberGift(ServerLevel level,
                                            Piglin body,
                                            Player player,
                                            InteractionHand hand,
                                            CallbackInfoReturnable<InteractionResult> cir) {
        // Decided from the hand as it is before mobInteract's own code runs.
        MCPETS$GIVING_GOLD.set(body.isAdult() && player instanceof ServerPlayer
                && player.getItemInHand(hand).is(Items.GOLD_INGOT));
    }

    /**
     * Fires just before holdInOffhand, where the piglin takes the item. If mobInteract returns
     * without reaching that call, the flag stays until the next HEAD overwrites it.
     */
    @Inject(method = "mobInteract",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/monster/piglin/PiglinAi;holdInOffhand(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/monster/piglin/Piglin;Lnet/minecraft/world/item/ItemStack;)V"))
    private static void mcpets$countGift(ServerLevel level,
                                         Piglin body,
                                         Player player,
                                         InteractionHand hand,
                                         CallbackInfoReturnable<InteractionResult> cir) {
        if (MCPETS$GIVING_GOLD.get() && player instanceof ServerPlayer p) {
            PetUnlocks.count(p, "barter");
            MCPETS$BARTER_OWNER.put(body, p.getUUID());
        }
        // Cleared after use so a later call on this thread cannot reuse the same gift.
        MCPETS$GIVING_GOLD.set(false);
    }

    /**
     * Weak keys let a piglin that is gone be collected without removing its entry; the map is a
     * plain static WeakHashMap.
     */
    @Unique
    private static final Map<Piglin, UUID>
            MCPETS$BARTER_OWNER = new WeakHashMap<>();

    @Inject(method = "getBarterResponseItems", at = @At("RETURN"), cancellable = true)
    private static void mcpets$doubleBarter(Piglin body,
                                            CallbackInfoReturnable<List<ItemStack>> cir) {
        // Removing the entry means each recorded supply affects at most one barter result.
        UUID owner = MCPETS$BARTER_OWNER.remove(body);
        // The owner must be online on this server; otherwise p is null and nothing is doubled.
        ServerPlayer p = owner == null ? null
                : ((ServerLevel) body.level())
                        .getServer().getPlayerList().getPlayer(owner);
        if (p == null || !Perks.isActive(p)) return;
        if (!PetBuffs.is(p, PetType.PIGLIN_BRUTE)) return;
        // With a barterChance of 0.2, only rolls below 0.2 double the loot, so about one barter in
        // five.
        if (p.getRandom().nextDouble() >= Perks.barterChance(PetBuffs.level(p))) return;
        // The new list holds the original stacks followed by copies, so [3 string] becomes [3
        // string, 3 string]. The copies keep the halves from sharing stack objects.
        var doubled = new ArrayList<ItemStack>(cir.getReturnValue());
        for (var s : cir.getReturnValue()) doubled.add(s.copy());
        cir.setReturnValue(doubled);
        // Called after doubling, with key "barter", 1.0f and 600.
        Perks.giftWithCooldown(p, "barter", 1.0f, 600);
    }
}
