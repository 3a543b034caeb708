// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.inventory;

/** The menu a player has open when no other menu is open. */
public class InventoryMenu extends AbstractContainerMenu {
}
