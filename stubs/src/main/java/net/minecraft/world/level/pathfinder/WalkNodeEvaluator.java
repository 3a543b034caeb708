// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Classifies a position from the blocks stored in the level. */
public class WalkNodeEvaluator extends NodeEvaluator {
	/**
	 * Checks only these few blocks and never neighbours, so no *_IN_NEIGHBOR type ever comes back,
	 * unlike Minecraft, which also weighs nearby danger.
	 */
	public static PathType getPathTypeStatic(Mob mob, BlockPos pos) {
		Level level = mob.level();
		BlockState at = level.getBlockState(pos);
		if (at.getFluidState().is(FluidTags.LAVA)) return PathType.LAVA;
		if (at.is(BlockTags.FIRE)) return PathType.FIRE;
		if (at.is(Blocks.CACTUS)) return PathType.DAMAGING;
		if (at.is(Blocks.POWDER_SNOW)) return PathType.POWDER_SNOW;
		if (at.getFluidState().is(FluidTags.WATER)) return PathType.WATER;
		if (at.blocksMotion()) return PathType.BLOCKED;
		BlockState below = level.getBlockState(pos.below());
		if (below.is(Blocks.MAGMA_BLOCK)) return PathType.DAMAGING;
		if (below.is(Blocks.POWDER_SNOW)) return PathType.ON_TOP_OF_POWDER_SNOW;
		return below.blocksMotion() ? PathType.WALKABLE : PathType.OPEN;
	}
}
