// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item;

/** Whether a tooltip shows advanced details. */
public interface TooltipFlag {
}
