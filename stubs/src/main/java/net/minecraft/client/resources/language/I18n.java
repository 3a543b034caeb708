// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

/** The client's translations: the same table Component.translatable reads. */
public class I18n {
	public static String get(String key, Object... args) {
		return Component.translatable(key, args).getString();
	}
}
