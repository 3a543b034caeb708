// Stand-in for Fabric API (not served here): only the members this mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Something drawn on the in-game HUD each frame. */
@FunctionalInterface
public interface HudElement {
	void render(GuiGraphicsExtractor graphics, DeltaTracker delta);
}
