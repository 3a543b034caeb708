/*
 * Exposes two steering methods of the cube mob move control so outside code can set its facing and
 * its wanted movement speed directly.
 */
package de.norteno.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Würfel-Bewegung ansteuern — Zugriff auf die Steuermethoden der
 *  CubeMobMoveControl. */
@Mixin(targets = "net.minecraft.world.entity.monster.cubemob.AbstractCubeMob$CubeMobMoveControl")
public interface CubeMobMoveControlAccess {
    @Invoker("setDirection")
    void mcpets$setDirection(float yRot, boolean bodyRot);

    @Invoker("setWantedMovement")
    void mcpets$setWantedMovement(double speed);
}
