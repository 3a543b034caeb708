// Stand-in for Fabric API (not served here): only the members this mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** The HUD elements by id, drawn in the order they were added. */
public final class HudElementRegistry {
	private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

	private HudElementRegistry() {
	}

	public static void addLast(Identifier id, HudElement element) {
		ELEMENTS.put(id, element);
	}

	/** The host draws every element (see Minecraft.renderHud). */
	public static void renderAll(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		for (HudElement e : ELEMENTS.values()) e.render(graphics, delta);
	}
}
