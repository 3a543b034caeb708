/*
 * Adjusts the damage a living entity takes before hurtServer uses it. The amount passes through
 * three stages in order. First comes pet resistance if the victim is a pet, then at most one
 * reduction chosen by the victim's own pet buff, then at most one bonus chosen by the attacking
 * player's buff. Each stage multiplies the running value, so the effects compound. For example, 10
 * damage with a 25% reduction and then a 20% bonus ends at 9. PetBuffs supplies the buff type and
 * level, and Perks turns the level into percentages.
 */
package de.norteno.mixin;

import de.norteno.pet.Perks;
import de.norteno.pet.PetBuffs;
import de.norteno.pet.PetManager;
import de.norteno.pet.PetResist;
import de.norteno.pet.PetType;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LivingEntity.class)
public class LivingEntityBuffMixin {

    /**
     * With argsOnly at HEAD, the returned float replaces the damage argument for the rest of
     * hurtServer.
     */
    @ModifyVariable(method = "hurtServer", at = @At("HEAD"), argsOnly = true)
    private float mcpets$petDamageBuffs(float damage, ServerLevel level, DamageSource source) {
        LivingEntity self = (LivingEntity) (Object) this;

        if (PetManager.isPet(self)) {
            damage = PetResist.modify(self, source, damage);
        }

        // --- own-buff reductions ---
        PetType own = PetBuffs.of(self);
        // Only the first matching branch applies. For the turtle buff, the projectile branch comes
        // first, so a projectile hit never also gets the melee reduction.
        if (own == PetType.GHAST && source.is(DamageTypeTags.IS_EXPLOSION)) {
            damage *= (float) (1.0 - Perks.halfPercent(PetBuffs.level(self)));
        } else if (own == PetType.BLAZE && source.is(DamageTypeTags.IS_FIRE)) {
            damage *= (float) (1.0 - Perks.blazeFireReduction(PetBuffs.level(self)));
        } else if (own == PetType.WARDEN
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            damage *= (float) (1.0 - Perks.deepArmor(PetBuffs.level(self)));
        } else if (own == PetType.TURTLE && source.getDirectEntity() instanceof Projectile) {
            damage *= (float) (1.0 - Perks.commonPercent(PetBuffs.level(self)));
        } else if (own == PetType.TURTLE
                && source.getDirectEntity() instanceof LivingEntity
                && source.getDirectEntity() == source.getEntity()) {
            damage *= (float) (1.0 - Perks.turtleMeleeReduction(PetBuffs.level(self)));
        } else if (own == PetType.SLIME && source.is(DamageTypeTags.IS_FALL)) {
            // Sneaking skips the bounce but still keeps the fall reduction below.
            if (!self.isShiftKeyDown()) {
                Vec3 v = self.getDeltaMovement();
                // Upward speed grows with fall damage and is capped at 1.0. For example, 5 damage
                // gives 0.3 + 0.3 = 0.6, and about 11.7 or more gives 1.0.
                self.setDeltaMovement(v.x, Math.min(1.0, 0.3 + damage * 0.06), v.z);
                if (self instanceof ServerPlayer sp) {
                    // The new motion is sent to the player's client so the bounce shows there.
                    sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
                    Perks.onBounce(sp);
                }
            }
            damage *= (float) (1.0 - Perks.slimeFallReduction(PetBuffs.level(self)));
        }

        // --- the attacker's buff ---
        Entity attacker = source.getEntity();
        // Bonuses go only to player attackers, and self-inflicted damage gets none.
        if (attacker instanceof Player p && attacker != self) {
            PetType buff = PetBuffs.of(p);
            // Thrown potions are projectiles but are kept out of the ghast projectile bonus.
            if (buff == PetType.GHAST && source.getDirectEntity() instanceof Projectile
                    && !(source.getDirectEntity() instanceof AbstractThrownPotion)) {
                damage *= (float) (1.0 + Perks.projectileBonus(PetBuffs.level(p)));
            } else if (buff == PetType.PIGLIN_BRUTE
                    && source.getDirectEntity() == p
                    && p.getMainHandItem().is(ItemTags.AXES)) {
                damage *= (float) (1.0 + Perks.axeBonus(PetBuffs.level(p)));
            } else if (buff == PetType.WITHER_SKELETON
                    && source.getDirectEntity() == p
                    && self.hasEffect(MobEffects.WITHER)) {
                damage *= (float) (1.0 + Perks.witherMelee(PetBuffs.level(p)));
            } else if (buff == PetType.CAT
                    && source.getDirectEntity() == p
                    && Perks.stalkHit(p, self)) {
                damage *= (float) (1.0 + Perks.stalkBonus(PetBuffs.level(p)));
            } else if (buff == PetType.ELDER_GUARDIAN && p.isEyeInFluid(FluidTags.WATER)) {
                damage *= (float) (1.0 + Perks.guardianWaterBonus(PetBuffs.level(p)));
            }
        }
        return damage;
    }
}
