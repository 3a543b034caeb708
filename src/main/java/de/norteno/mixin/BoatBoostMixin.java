/*
 * Gives a boat an extra forward push on each control tick when a player drives it forward on
 * water, scaled by that player's BoatBoost bonus.
 */
package de.norteno.mixin;

import de.norteno.pet.BoatBoost;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Schiebt das Boot beim Vorwärtsfahren im Wasser um den Bonus des Fahrers zusätzlich an. */
@Mixin(AbstractBoat.class)
public abstract class BoatBoostMixin {
    @Shadow
    private boolean inputUp;

    @Inject(method = "controlBoat", at = @At("TAIL"))
    private void mcpets$dolphinBoost(CallbackInfo ci) {
        AbstractBoat boat = (AbstractBoat) (Object) this;
        if (!inputUp || boat.onGround() || !boat.isInWater()
                || !(boat.getControllingPassenger() instanceof Player p)) {
            return;
        }
        double bonus = BoatBoost.bonus(p);
        // A zero or negative bonus leaves the boat unchanged.
        if (bonus <= 0.0) {
            return;
        }
        double push = 0.04 * bonus;
        // Converts degrees to radians (π/180). With yaw 0 the push goes along +z, and a bonus of 1
        // adds 0.04 per tick.
        float yaw = boat.getYRot() * 0.017453292F;
        boat.setDeltaMovement(boat.getDeltaMovement()
                .add(-Math.sin(yaw) * push, 0.0, Math.cos(yaw) * push));
    }
}
