/*
 * Exposes the brewing stand container held by a BrewingStandMenu so other code can reach it from
 * the menu.
 */
package de.norteno.mixin;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.BrewingStandMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BrewingStandMenu.class)
public interface BrewingStandMenuAccess {
    @Accessor("brewingStand")
    Container mcpets$stand();
}
