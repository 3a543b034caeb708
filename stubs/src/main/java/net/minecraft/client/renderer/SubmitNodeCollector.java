// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

/** Collects what a frame draws in the world; nothing is drawn here. */
public class SubmitNodeCollector {
	public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
			Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor) {
	}

	/** @param sprite an atlas sprite to draw with, or null for the render type's texture */
	public void submitModelPart(ModelPart part, PoseStack pose, RenderType type, int light, int overlay, Object sprite) {
	}
}
