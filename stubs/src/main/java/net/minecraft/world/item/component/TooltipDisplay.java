// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.component;

/** Which tooltip parts are shown; the stand-in hides nothing. */
public final class TooltipDisplay {
}
