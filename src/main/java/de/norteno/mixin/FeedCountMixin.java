/*
 * Counts a "feed_dolphin" unlock when a player on the server feeds fish to a dolphin that is not a
 * pet. A HEAD hook on mobInteract stores the held stack's count in a thread-local, but only when
 * the stack is fish. A RETURN hook then checks the same hand, and a stack that shrank or emptied
 * means the fish was eaten. The two hooks work as a pair on one thread: the RETURN hook reads and
 * resets the value the HEAD hook left.
 */
package de.norteno.mixin;

import de.norteno.pet.PetManager;
import de.norteno.pet.PetUnlocks;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.dolphin.Dolphin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Dolphin.class)
public class FeedCountMixin {

    /**
     * Holds -1 when there is nothing to check, and is reset to -1 after each read so a later
     * interaction never sees an old count.
     */
    @Unique
    private static final ThreadLocal<Integer> MCPETS$BEFORE = ThreadLocal.withInitial(() -> -1);

    @Inject(method = "mobInteract", at = @At("HEAD"))
    private void mcpets$rememberFish(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
        ItemStack stack = player.getItemInHand(hand);
        boolean fish = stack.is(ItemTags.FISHES);
        // Only fish interactions on the server store a count: holding 5 cod stores 5, while any
        // other item, or a client-side call, stores -1.
        MCPETS$BEFORE.set(fish && !player.level().isClientSide() ? stack.getCount() : -1);
    }

    @Inject(method = "mobInteract", at = @At("RETURN"))
    private void mcpets$countEaten(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
        int before = MCPETS$BEFORE.get();
        // Reset before any early return, so every path leaves the thread-local clear.
        MCPETS$BEFORE.set(-1);
        Entity self = (Entity) (Object) this;
        if (before < 0 || !(player instanceof ServerPlayer sp) || PetManager.isPet(self)) return;
        ItemStack after = player.getItemInHand(hand);
        // With 5 fish before, 4 after counts as eaten; an empty hand covers the last fish being
        // used.
        if (after.isEmpty() || after.getCount() < before) {
            // Counting happens only when PetUnlocks.fresh accepts this player, this dolphin, the
            // key and 600.
            if (PetUnlocks.fresh(sp, self, "feed_dolphin", 600)) {
                PetUnlocks.count(sp, "feed_dolphin");
            }
        }
    }
}
