/*
 * Wraps the hurt call made when a small fireball hits an entity. Fireballs carrying
 * PetManager.PET_FIREBALL_TAG take their damage from PetManager.fireballDamage, looked up from the
 * shooter and the target; all others hit as usual.
 */
package de.norteno.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.norteno.pet.PetManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A fireball shot by a pet hits with the pet's own damage. */
@Mixin(SmallFireball.class)
public class PetFireballMixin {
    @WrapOperation(method = "onHitEntity", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/"
            + "Entity;hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z"))
    private boolean mcpets$petDamage(Entity target, ServerLevel level, DamageSource source, float amount,
                                     Operation<Boolean> original) {
        // Untagged fireballs skip the lookup and keep their own damage.
        if (((Entity) (Object) this).entityTags().contains(PetManager.PET_FIREBALL_TAG)) {
            // -1 keeps the fireball's own damage.
            float pet = PetManager.fireballDamage(source.getEntity(), target);
            // Any value from 0 up replaces the amount, so a returned 0 makes the hit deal no
            // damage.
            if (pet >= 0) amount = pet;
        }
        // The call is always delegated, so only the amount differs from the game's hit.
        return original.call(target, level, source, amount);
    }
}
