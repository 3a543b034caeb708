// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** The game's options: here only the vanilla key mappings the mod compares with. */
public class Options {
	/** E opens (and closes) the inventory. */
	public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYSYM,
			InputConstants.KEY_E, KeyMapping.Category.INVENTORY);
}
