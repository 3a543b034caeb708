// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A one-line text field: a click focuses it; it holds at most maxLength characters. */
public class EditBox extends AbstractWidget {
	private final Font font;
	private String value = "";
	private int maxLength = 32;
	private Component hint;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
		this.font = font;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		setValue(value);
	}

	public void setHint(Component hint) {
		this.hint = hint;
	}

	/** Typing into the focused box: appends the characters (within the length limit). */
	public void insertText(String text) {
		setValue(value + text);
	}

	@Override
	protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		int ty = getY() + (getHeight() - 8) / 2;
		if (!value.isEmpty()) g.text(font, value, getX() + 4, ty, 0xFFE0E0E0, true);
		else if (hint != null && !isFocused()) g.text(font, hint, getX() + 4, ty, 0xFF707070, false);
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
	}
}
