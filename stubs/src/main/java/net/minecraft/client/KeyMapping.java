// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.resources.Identifier;

/**
 * A named key binding (name = translation key) on a keyboard key (GLFW key code) or a mouse button. Every mapping made
 * is kept by name, so the host can press one by its translation key: a press sets it down and counts
 * a click for {@link #consumeClick()}, a release sets it up again.
 */
public class KeyMapping {
	/** The group a mapping is listed under in the controls screen. */
	public record Category(Identifier id) {
		public static final Category INVENTORY = new Category(Identifier.withDefaultNamespace("inventory"));

		public static Category register(Identifier id) {
			return new Category(id);
		}
	}

	private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

	private final String name;
	private final InputConstants.Type type;
	final int key;
	private final Category category;
	private boolean down;
	private int clickCount;

	public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
		this.name = name;
		this.type = type;
		this.key = key;
		this.category = category;
		ALL.put(name, this);
	}

	/** The mapping with this translation key, or null. */
	public static KeyMapping byName(String name) {
		return ALL.get(name);
	}

	/** The translation keys of all mappings, in the order they were made. */
	public static java.util.Set<String> names() {
		return ALL.keySet();
	}

	public String getName() {
		return name;
	}

	public boolean isDown() {
		return down;
	}

	/** True once per press made since the last call. */
	public boolean consumeClick() {
		if (clickCount == 0) return false;
		clickCount--;
		return true;
	}

	public boolean matches(KeyEvent event) {
		return type == InputConstants.Type.KEYSYM && event.key() == key;
	}

	public boolean matchesMouse(MouseButtonEvent event) {
		return type == InputConstants.Type.MOUSE && event.button() == key;
	}

	/** The host presses the key: down, and one more click. */
	public void press() {
		down = true;
		clickCount++;
	}

	/** The host releases the key. */
	public void release() {
		down = false;
	}
}
