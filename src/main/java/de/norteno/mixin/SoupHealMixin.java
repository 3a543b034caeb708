/*
 * Hooks both ends of LivingEntity.completeUsingItem: the head injection records whether the item
 * being finished is one of four stews, and the tail injection reads and clears that flag, then
 * heals a server-side player who has the Mooshroom pet buff.
 */
package de.norteno.mixin;

import de.norteno.pet.Perks;
import de.norteno.pet.PetBuffs;
import de.norteno.pet.PetType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mooshroom perk: finishing a mushroom stew, beetroot soup, rabbit stew or suspicious stew heals
 * the player, on top of the normal food effect. The amount scales with the pet level.
 */
@Mixin(LivingEntity.class)
public abstract class SoupHealMixin {

    @Shadow
    protected ItemStack useItem;

    /**
     * Per-thread flag that carries the head result to the tail hook, so the stack is checked
     * before completeUsingItem runs its own logic.
     */
    @Unique
    private static final ThreadLocal<Boolean> MCPETS$SOUP = ThreadLocal.withInitial(() -> false);

    @Inject(method = "completeUsingItem", at = @At("HEAD"))
    private void mcpets$rememberSoup(CallbackInfo ci) {
        MCPETS$SOUP.set(useItem.is(Items.MUSHROOM_STEW) || useItem.is(Items.BEETROOT_SOUP)
                || useItem.is(Items.RABBIT_STEW) || useItem.is(Items.SUSPICIOUS_STEW));
    }

    @Inject(method = "completeUsingItem", at = @At("TAIL"))
    private void mcpets$soupHeals(CallbackInfo ci) {
        boolean soup = MCPETS$SOUP.get();
        // Cleared before any early return, so a true value never carries over into the next call
        // on this thread.
        MCPETS$SOUP.set(false);
        if (!soup || !((Object) this instanceof ServerPlayer p)) return;
        if (PetBuffs.is(p, PetType.MOOSHROOM)) {
            p.heal(Perks.soupHeal(PetBuffs.level(p)));
        }
    }
}
