// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.blaze3d.platform;

/** The game window: its size in pixels and the GUI scale; GUI coordinates are pixels / scale. */
public class Window {
	private final int width;
	private final int height;
	private final float guiScale;

	public Window(int width, int height, float guiScale) {
		this.width = width;
		this.height = height;
		this.guiScale = guiScale;
	}

	public float getGuiScale() {
		return guiScale;
	}

	public int getGuiScaledWidth() {
		return (int) Math.ceil(width / guiScale);
	}

	public int getGuiScaledHeight() {
		return (int) Math.ceil(height / guiScale);
	}
}
