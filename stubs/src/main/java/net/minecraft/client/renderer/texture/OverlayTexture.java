// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
	/** Packed overlay coordinates meaning "no hurt/white flash". */
	public static final int NO_OVERLAY = 0;
}
