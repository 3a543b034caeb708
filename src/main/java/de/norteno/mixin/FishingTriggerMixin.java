/*
 * Before the fishing advancement trigger runs, tallies the fish in each catch and passes the
 * totals to PetUnlocks under two keys.
 */
package de.norteno.mixin;

import de.norteno.pet.PetUnlocks;

import java.util.Collection;

import net.minecraft.advancements.triggers.FishingRodHookedTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Pufferfish and fish caught by fishing count toward pet unlocks. */
@Mixin(FishingRodHookedTrigger.class)
public class FishingTriggerMixin {

    @Inject(method = "trigger", at = @At("HEAD"))
    private void mcpets$fished(ServerPlayer player, ItemStack rod, FishingHook hook,
                               Collection<ItemStack> items, CallbackInfo ci) {
        int n = 0;
        int fish = 0;
        // Stack counts are summed, not stacks, so one stack of 2 pufferfish adds 2. The two checks
        // are independent, so a pufferfish that also carries the fishes tag adds to both totals.
        for (ItemStack s : items) {
            if (s.is(Items.PUFFERFISH)) n += s.getCount();
            if (s.is(ItemTags.FISHES)) fish += s.getCount();
        }
        // A zero total makes no call for that key.
        if (n > 0) PetUnlocks.count(player, "fished_pufferfish", n);
        if (fish > 0) PetUnlocks.count(player, "fished_fish", fish);
    }
}
