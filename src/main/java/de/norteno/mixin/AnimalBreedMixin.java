/*
 * Counts each breeding per parent entity type when the breeding advancement trigger fires. Brown
 * panda offspring are also reported as a separate gate event.
 */
package de.norteno.mixin;

import de.norteno.pet.PetGates;
import de.norteno.pet.PetUnlocks;

import net.minecraft.advancements.triggers.BredAnimalsTrigger;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.panda.Panda;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Zählt Züchtungen je Tierart; braune Panda-Jungen werden zusätzlich gemeldet. */
@Mixin(BredAnimalsTrigger.class)
public class AnimalBreedMixin {
    @Inject(method = "trigger", at = @At("HEAD"))
    private void mcpets$countBreeding(ServerPlayer player, Animal parent, Animal partner,
                                      AgeableMob offspring, CallbackInfo ci) {
        // Returns early when the player or parent is missing. A null offspring simply fails the
        // panda check.
        if (player == null || parent == null) {
            return;
        }
        // The key is the registry path, so breeding two cows counts under "bred_cow".
        PetUnlocks.count(player, "bred_" + BuiltInRegistries.ENTITY_TYPE
                .getKey(parent.getType()).getPath());
        if (offspring instanceof Panda panda && panda.isBrown()) {
            // Reported in addition to the per-type count, with one event per brown cub.
            PetGates.event(player, "bred_brown_panda", 1);
        }
    }
}
