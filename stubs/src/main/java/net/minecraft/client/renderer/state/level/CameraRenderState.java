// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.state.level;

import com.mojang.math.Quaternion;

/** The camera as extracted for one frame. */
public class CameraRenderState {
	public Quaternion orientation = new Quaternion(0, 0, 0, 1);
}
