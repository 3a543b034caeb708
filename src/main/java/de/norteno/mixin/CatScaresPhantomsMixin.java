/*
 * Keeps phantoms and creepers from targeting any entity that Perks.catBlocksPhantom reports as
 * protected.
 */
package de.norteno.mixin;

import de.norteno.pet.Perks;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Phantom;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Phantome und Creeper nehmen kein Ziel an, das laut Perks.catBlocksPhantom
 *  durch eine Katze geschützt ist. */
@Mixin(Mob.class)
public class CatScaresPhantomsMixin {
    /**
     * Runs at the head of Mob.setTarget, so every target assignment for these mobs passes through
     * here.
     */
    @ModifyVariable(method = "setTarget", at = @At("HEAD"), argsOnly = true)
    private LivingEntity mcpets$catScaresPhantoms(LivingEntity target) {
        if ((((Object) this) instanceof Phantom || ((Object) this) instanceof Creeper)
                && Perks.catBlocksPhantom(target)) {
            // The argument is replaced with null, so setTarget proceeds as if clearing the target.
            // Other mobs and unprotected targets pass through unchanged.
            return null;
        }
        return target;
    }
}
