package de.norteno.mixin;

import de.norteno.pet.Perks;
import de.norteno.pet.PetBuffs;
import de.norteno.pet.PetManager;
import de.norteno.pet.PetType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Villager-Pets im Handel: Besitzer-Rabatt auf Angebote, eigene Preise für den Pet-Villager,
 *  keine Handels-XP für den Pet-Villager und zusätzliche Handels-XP für andere Villager. */
@Mixin(Villager.class)
public abstract class VillagerElderMixin {

    /**
     * Must match the vanilla field name; the extra-XP injection writes it directly.
     */
    @Shadow private int villagerXp;

    /** Verhindert den doppelten Rabatt, wenn sowohl der Punkt vor dem Senden als auch TAIL greifen. */
    @Unique
    private static final ThreadLocal<Boolean> MCPETS$APPLIED = ThreadLocal.withInitial(() -> false);

    /** Rabatt anwenden, bevor die Angebote an den Spieler gehen; optional (require = 0), TAIL fängt den Rest ab. */
    @Inject(method = "updateSpecialPrices", require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;sendMerchantOffers(ILnet/minecraft/world/item/trading/MerchantOffers;IIZZ)V"))
    private void mcpets$elderDiscountBeforeSend(Player player, CallbackInfo ci) {
        // Runs just before the offers are sent, so the player receives the discounted prices.
        mcpets$applyDiscount(player);
        // Tells the TAIL handler in this same call that the discount is already applied.
        MCPETS$APPLIED.set(true);
    }

    @Inject(method = "updateSpecialPrices", at = @At("TAIL"))
    private void mcpets$elderDiscount(Player player, CallbackInfo ci) {
        // Covers the case where the before-send point did not match or was not reached.
        if (!MCPETS$APPLIED.get()) mcpets$applyDiscount(player);
        // Reset every time, so the next call on this thread starts without the flag.
        MCPETS$APPLIED.set(false);
    }

    @Unique private void mcpets$applyDiscount(Player player) {
        // Non-server players get no discount.
        if (player instanceof ServerPlayer sp)
            de.norteno.pet.Perks.applyVillagerDiscount(sp, ((Villager) (Object) this).getOffers());
    }

    /** Pet-Villager: Sonderpreise zurücksetzen, nur den Besitzer-Rabatt anwenden und die
     *  Vanilla-Preisberechnung überspringen. */
    @Inject(method = "updateSpecialPrices", at = @At("HEAD"), cancellable = true)
    private void mcpets$petShopOwnPrices(Player player, CallbackInfo ci) {
        Villager self = (Villager) (Object) this;
        // Only pet villagers are handled here; for other villagers vanilla pricing and the later
        // injections run as usual.
        if (!de.norteno.pet.PetManager.isPet(self)) return;
        for (net.minecraft.world.item.trading.MerchantOffer o : self.getOffers())
            o.resetSpecialPriceDiff();
        if (player instanceof ServerPlayer sp) Perks.applyVillagerDiscount(sp, self.getOffers());
        // Cancelling at HEAD also skips the before-send and TAIL handlers, so the owner discount
        // is applied exactly once, here.
        ci.cancel();
    }

    /** Pet-Villager bekommen keine Handels-XP. */
    @Inject(method = "rewardTradeXp", at = @At("HEAD"), cancellable = true)
    private void mcpets$noPetTradeXp(MerchantOffer offer, CallbackInfo ci) {
        if (de.norteno.pet.PetManager.isPet((Villager) (Object) this)) ci.cancel();
    }

    /** Handelt ein Spieler mit aktivem Villager-Buff, erhält der Villager die Offer-XP ein zweites Mal. */
    @Inject(method = "rewardTradeXp", at = @At("TAIL"))
    private void mcpets$elderXp(MerchantOffer offer, CallbackInfo ci) {
        Villager self = (Villager) (Object) this;
        if (!(self.getTradingPlayer() instanceof ServerPlayer sp)) return;
        // Runs after vanilla has already added the offer XP, so the villager ends up with double
        // XP.
        if (PetBuffs.is(sp, PetType.VILLAGER)
                /* not the pet himself — gets no XP */
                && !de.norteno.pet.PetManager.isPet(self))
            this.villagerXp += offer.getXp();
    }
}
