/*
 * Lets code that casts a Guardian to this interface call setActiveAttackTarget with an entity id.
 */
package de.norteno.mixin;

import net.minecraft.world.entity.monster.Guardian;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the guardian's beam target setter. */
@Mixin(Guardian.class)
public interface GuardianAccess {

    @Invoker("setActiveAttackTarget")
    void mcpets$setBeamTarget(int entityId);
}
