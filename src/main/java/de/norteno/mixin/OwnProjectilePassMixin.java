package de.norteno.mixin;

import de.norteno.pet.PetManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A pet never takes a hit from its own owner's projectiles; projectiles shot by anyone else
 * still hit it.
 */
@Mixin(Projectile.class)
public class OwnProjectilePassMixin {
    @Inject(method = "canHitEntity", at = @At("HEAD"), cancellable = true)
    private void mcpets$passOwnCompanions(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        Entity projOwner = ((Projectile) (Object) this).getOwner();
        // Ownerless projectiles and entities that aren't pets follow vanilla rules.
        if (projOwner == null || !PetManager.isKnownPet(entity)) return;
        // Owners are compared by identity, and false lets the projectile pass through the pet.
        if (PetManager.ownerOf(entity) == projOwner) cir.setReturnValue(false);
    }
}
