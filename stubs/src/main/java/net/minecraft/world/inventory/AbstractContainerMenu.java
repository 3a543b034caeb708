// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** An open container screen on the server: holds the stack carried on the cursor. */
public abstract class AbstractContainerMenu {
	private ItemStack carried = ItemStack.EMPTY;

	public ItemStack getCarried() {
		return carried;
	}

	public void setCarried(ItemStack stack) {
		this.carried = stack;
	}

	/** Sends the menu's contents to the client; the stand-in client reads server state directly. */
	public void sendAllDataToRemote() {
	}

	/** Called when the player closes this menu. */
	public void removed(Player player) {
	}
}
