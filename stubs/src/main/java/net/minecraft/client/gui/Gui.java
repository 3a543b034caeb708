// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** The in-game GUI layer: it shows the open screen, if any. */
public class Gui {
	private final Minecraft minecraft;

	public Gui(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public Screen screen() {
		return minecraft.screen;
	}

	public void setScreen(Screen screen) {
		minecraft.setScreen(screen);
	}
}
