// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
	NONE, LEFT_RIGHT, FRONT_BACK;

	/** The rotation that mirrors a facing: a facing across the mirror axis turns around. */
	public Rotation getRotation(Direction d) {
		boolean zAxis = d == Direction.NORTH || d == Direction.SOUTH;
		boolean xAxis = d == Direction.EAST || d == Direction.WEST;
		return (this == LEFT_RIGHT && zAxis) || (this == FRONT_BACK && xAxis) ? Rotation.CLOCKWISE_180 : Rotation.NONE;
	}
}
