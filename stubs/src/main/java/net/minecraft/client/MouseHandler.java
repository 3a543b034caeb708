// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

/** The cursor position in window pixels (the host moves it when it clicks). */
public class MouseHandler {
	double xpos;
	double ypos;

	public double getScaledXPos(Window window) {
		return xpos / window.getGuiScale();
	}

	public double getScaledYPos(Window window) {
		return ypos / window.getGuiScale();
	}
}
