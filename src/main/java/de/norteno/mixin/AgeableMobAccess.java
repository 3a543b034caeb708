/*
 * Exposes AgeableMob's setAgeLocked method through an invoker so outside code can call it with a
 * boolean.
 */
package de.norteno.mixin;

import net.minecraft.world.entity.AgeableMob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AgeableMob.class)
public interface AgeableMobAccess {
    @Invoker("setAgeLocked")
    void mcpets$setAgeLocked(boolean locked);
}
