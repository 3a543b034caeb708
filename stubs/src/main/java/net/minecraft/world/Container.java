// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world;

/** Something holding item slots (a block entity's inventory, for example). */
public interface Container {
}
