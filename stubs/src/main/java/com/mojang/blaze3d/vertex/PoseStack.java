// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.math.Quaternion;

/** The transform stack of world rendering; nothing is drawn here, so the transforms are not applied. */
public class PoseStack {
	private final Deque<Pose> poses = new ArrayDeque<>();

	public PoseStack() {
		poses.push(new Pose());
	}

	public void pushPose() {
		poses.push(new Pose());
	}

	public void popPose() {
		poses.pop();
	}

	public Pose last() {
		return poses.peek();
	}

	public void translate(float x, float y, float z) {
	}

	public void scale(float x, float y, float z) {
	}

	public void rotateAround(Quaternion rotation, float x, float y, float z) {
	}

	/** The matrices of one stack entry. */
	public static final class Pose {
		private final Matrix pose = new Matrix();
		private final Matrix normal = new Matrix();

		public Matrix pose() {
			return pose;
		}

		public Matrix normal() {
			return normal;
		}
	}

	/** A transform matrix. */
	public static final class Matrix {
		public Matrix rotate(Quaternion rotation) {
			return this;
		}
	}
}
