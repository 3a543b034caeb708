/*
 * Turns each loot-table advancement trigger for a player into PetGates events, and counts buried
 * treasure toward PetUnlocks.
 */
package de.norteno.mixin;

import de.norteno.pet.PetGates;
import de.norteno.pet.PetUnlocks;

import net.minecraft.advancements.triggers.LootTableTrigger;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LootTableTrigger.class)
public class LootTableTriggerMixin {

    @Inject(method = "trigger", at = @At("HEAD"))
    private void mcpets$loot(ServerPlayer player,
                             ResourceKey<LootTable> t,
                             CallbackInfo ci) {
        String path = t.identifier().getPath();
        // Uses the last path segment, so "chests/bastion_treasure" becomes
        // "loot:bastion_treasure"; a path with no slash is used whole.
        PetGates.event(player, "loot:" + path.substring(path.lastIndexOf('/') + 1), 1);
        // These are substring checks, so any table path containing the word matches, and one table
        // can fire several events.
        if (path.contains("bastion")) PetGates.event(player, "loot_any_bastion", 1);
        if (path.contains("stronghold")) PetGates.event(player, "loot_any_stronghold", 1);
        if (path.contains("ancient_city")) PetGates.event(player, "loot_any_ancient_city", 1);
        if (path.endsWith("buried_treasure")) PetUnlocks.count(player, "loot_buried_treasure");
    }
}
