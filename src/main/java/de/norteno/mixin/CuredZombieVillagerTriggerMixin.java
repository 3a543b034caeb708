/*
 * Reports one "cure_zombie" event to PetGates each time the cured zombie villager advancement
 * trigger fires.
 */
package de.norteno.mixin;

import de.norteno.pet.PetGates;

import net.minecraft.advancements.triggers.CuredZombieVillagerTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Meldet jede Heilung eines Zombie-Dorfbewohners an PetGates. */
@Mixin(CuredZombieVillagerTrigger.class)
public class CuredZombieVillagerTriggerMixin {
    @Inject(method = "trigger", at = @At("HEAD"))
    private void mcpets$cure(ServerPlayer player, Zombie zombie, Villager villager, CallbackInfo ci) {
        // The zombie and villager are not inspected, so every cure counts the same regardless of
        // the entities involved.
        PetGates.event(player, "cure_zombie", 1);
    }
}
