/*
 * Cancels the speed adjustment in the turtle's own move control for pet turtles, so vanilla does
 * not change their speed while they move.
 */
package de.norteno.mixin;

import de.norteno.pet.PetManager;

import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.animal.turtle.Turtle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Pet-Schildkröten überspringen die Vanilla-Geschwindigkeitsanpassung in
 *  {@code Turtle.TurtleMoveControl.updateSpeed()}. */
@Mixin(targets = "net.minecraft.world.entity.animal.turtle.Turtle$TurtleMoveControl")
public abstract class TurtleMoveControlMixin extends MoveControl<Turtle> {

    /**
     * This constructor only satisfies the superclass signature; a mixin class's constructor is not
     * merged into the target.
     */
    private TurtleMoveControlMixin(Turtle turtle) { super(turtle); }

    @Inject(method = "updateSpeed", at = @At("HEAD"), cancellable = true)
    private void mcpets$noBrakeForPets(CallbackInfo ci) {
        // mob is the turtle held by the inherited MoveControl field.
        if (PetManager.isPet(mob)) ci.cancel();
    }
}
