// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
	NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

	/** Turns a horizontal direction; vertical ones stay. */
	public Direction rotate(Direction d) {
		if (d == Direction.UP || d == Direction.DOWN) return d;
		return switch (this) {
			case NONE -> d;
			case CLOCKWISE_90 -> cw(d);
			case CLOCKWISE_180 -> cw(cw(d));
			case COUNTERCLOCKWISE_90 -> cw(cw(cw(d)));
		};
	}

	private static Direction cw(Direction d) {
		return switch (d) {
			case NORTH -> Direction.EAST;
			case EAST -> Direction.SOUTH;
			case SOUTH -> Direction.WEST;
			default -> Direction.NORTH;
		};
	}
}
