// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core;

import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
	DOWN(Axis.Y), UP(Axis.Y), NORTH(Axis.Z), SOUTH(Axis.Z), WEST(Axis.X), EAST(Axis.X);

	private final Axis axis;

	Direction(Axis axis) {
		this.axis = axis;
	}

	public Axis getAxis() {
		return axis;
	}

	public Direction getOpposite() {
		return switch (this) {
			case DOWN -> UP;
			case UP -> DOWN;
			case NORTH -> SOUTH;
			case SOUTH -> NORTH;
			case WEST -> EAST;
			case EAST -> WEST;
		};
	}

	/** The horizontal direction a yaw (degrees) faces: 0 south, 90 west, 180 north, 270 east. */
	public static Direction fromYRot(double yRot) {
		int i = Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4);
		return new Direction[] {SOUTH, WEST, NORTH, EAST}[i];
	}

	@Override
	public String getSerializedName() {
		return name().toLowerCase(java.util.Locale.ROOT);
	}

	public enum Axis {
		X, Y, Z;

		public boolean isVertical() {
			return this == Y;
		}

		public boolean isHorizontal() {
			return this != Y;
		}
	}
}
