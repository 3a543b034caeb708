// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.util;

public final class Mth {
	private Mth() {
	}

	public static double atan2(double y, double x) {
		return Math.atan2(y, x);
	}

	/** Turns current towards target by at most step degrees, the short way round. */
	public static float approachDegrees(float current, float target, float step) {
		float diff = (target - current) % 360.0f;
		if (diff >= 180.0f) diff -= 360.0f;
		if (diff < -180.0f) diff += 360.0f;
		return current + Math.max(-step, Math.min(step, diff));
	}
}
