// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Data kept at a block position; the level holds it by position. */
public class BlockEntity {
	private final BlockPos pos;
	private BlockState state;
	private Level level;

	public BlockEntity(BlockPos pos, BlockState state) {
		this.pos = pos.immutable();
		this.state = state;
	}

	public BlockPos getBlockPos() {
		return pos;
	}

	public BlockState getBlockState() {
		return state;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}
}
