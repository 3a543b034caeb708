// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A slider holding a value 0..1; a click (or drag) at some x sets the value there. */
public abstract class AbstractSliderButton extends AbstractWidget {
	protected double value;

	protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
		super(x, y, width, height, message);
		this.value = value;
	}

	protected abstract void updateMessage();

	protected abstract void applyValue();

	@Override
	public void onClick(MouseButtonEvent event, boolean doubleClick) {
		setValueFromMouse(event.x());
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		if (!active) return false;
		setValueFromMouse(event.x());
		return true;
	}

	private void setValueFromMouse(double mouseX) {
		// The 8 px handle is centred on the value, so the track runs from x + 4 to x + width - 4.
		double v = Math.max(0, Math.min(1, (mouseX - (getX() + 4)) / (double) (width - 8)));
		double old = value;
		value = v;
		if (old != v) applyValue();
		updateMessage();
	}

	@Override
	protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		g.centeredText(Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2,
				getY() + (getHeight() - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
	}
}
