// Stand-in for Fabric API (not served here): only the members this mod calls.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

/** Registers the mod's key mappings (they can then be pressed by name, see {@link KeyMapping#byName}). */
public final class KeyBindingHelper {
	private static final List<KeyMapping> REGISTERED = new ArrayList<>();

	private KeyBindingHelper() {
	}

	public static KeyMapping registerKeyBinding(KeyMapping mapping) {
		REGISTERED.add(mapping);
		return mapping;
	}
}
