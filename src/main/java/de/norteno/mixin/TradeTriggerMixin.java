/*
 * Hooks the trade advancement trigger. Trades with a pet villager go only to PetManager. Other
 * trades count as a trade event and, for a level-5 villager, also as a master trade for its
 * profession.
 */
package de.norteno.mixin;

import de.norteno.pet.PetGates;
import de.norteno.pet.PetManager;

import net.minecraft.advancements.triggers.TradeTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TradeTrigger.class)
public class TradeTriggerMixin {
    @Inject(method = "trigger", at = @At("HEAD"))
    private void mcpets$trade(ServerPlayer player, AbstractVillager villager, ItemStack stack, CallbackInfo ci) {
        // The early return keeps pet-villager trades out of the trade counter and the master-trade
        // gate.
        if (PetManager.isPet(villager)) { PetManager.onVillagerPetTrade(player, stack); return; }
        PetGates.event(player, "trade", 1);
        // Only a real Villager at level 5 or higher counts; its profession's registered name
        // selects the master-trade gate.
        if (villager instanceof Villager v && v.getVillagerData().level() >= 5)
            PetGates.onMasterTrade(player, v.getVillagerData().profession().getRegisteredName());
    }
}
