// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.math;

/** A rotation axis: turns an angle into a rotation about it. */
@FunctionalInterface
public interface Axis {
	Axis XP = degrees -> {
		double half = Math.toRadians(degrees) / 2;
		return new Quaternion((float) Math.sin(half), 0, 0, (float) Math.cos(half));
	};

	Quaternion rotationDegrees(float degrees);
}
