// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A widget that is pressed by a click (or Enter/Space while focused). */
public abstract class AbstractButton extends AbstractWidget {
	protected AbstractButton(int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
	}

	public abstract void onPress(InputWithModifiers input);

	@Override
	public void onClick(MouseButtonEvent event, boolean doubleClick) {
		onPress(event);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Enter, keypad Enter and Space press a focused button.
		if (!active || !visible || !isFocused()) return false;
		if (event.key() != 257 && event.key() != 335 && event.key() != 32) return false;
		onPress(event);
		return true;
	}

	protected void defaultButtonNarrationText(NarrationElementOutput output) {
	}
}
