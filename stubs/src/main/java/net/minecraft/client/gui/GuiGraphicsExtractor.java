// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * One frame of GUI drawing. Nothing is painted: the text drawn is recorded with its on-screen
 * position (after the pose's translation and scale), and so is the tooltip set for the next frame.
 */
public class GuiGraphicsExtractor {
	/** One piece of text as drawn: its characters, on-screen position and colour. */
	public record Text(String text, int x, int y, int color) {
	}

	private final int width;
	private final int height;
	private final Pose pose = new Pose();
	private final List<Text> texts = new ArrayList<>();
	private List<String> tooltip = List.of();

	public GuiGraphicsExtractor(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** The text drawn so far in this frame, in drawing order. */
	public List<Text> texts() {
		return texts;
	}

	/** The tooltip lines set for the next frame (empty when none). */
	public List<String> tooltip() {
		return tooltip;
	}

	public int guiWidth() {
		return width;
	}

	public int guiHeight() {
		return height;
	}

	public Pose pose() {
		return pose;
	}

	public void text(Font font, String text, int x, int y, int color, boolean shadow) {
		texts.add(new Text(text, pose.x(x), pose.y(y), color));
	}

	public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
		text(font, text.getString(), x, y, color, shadow);
	}

	public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
		text(font, text.text(), x, y, color, shadow);
	}

	public void centeredText(Font font, Component text, int centerX, int y, int color) {
		text(font, text, centerX - font.width(text) / 2, y, color, true);
	}

	public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
		List<String> l = new ArrayList<>();
		for (FormattedCharSequence s : lines) l.add(s.text());
		tooltip = l;
	}

	public void fill(int x0, int y0, int x1, int y1, int color) {
	}

	public void outline(int x, int y, int width, int height, int color) {
	}

	public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
	}

	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
			int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
	}

	public void fakeItem(ItemStack stack, int x, int y) {
	}

	/** The 2D transform stack: translation and scale, enough to place recorded text. */
	public static class Pose {
		private final Deque<float[]> saved = new ArrayDeque<>();
		private float tx, ty, sx = 1, sy = 1;

		public Pose pushMatrix() {
			saved.push(new float[]{tx, ty, sx, sy});
			return this;
		}

		public Pose popMatrix() {
			float[] m = saved.pop();
			tx = m[0];
			ty = m[1];
			sx = m[2];
			sy = m[3];
			return this;
		}

		public Pose translate(float x, float y) {
			tx += sx * x;
			ty += sy * y;
			return this;
		}

		public Pose scale(float x, float y) {
			sx *= x;
			sy *= y;
			return this;
		}

		int x(float x) {
			return Math.round(tx + sx * x);
		}

		int y(float y) {
			return Math.round(ty + sy * y);
		}
	}
}
