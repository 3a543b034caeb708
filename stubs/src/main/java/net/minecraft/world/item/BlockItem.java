// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** An item that places its block. */
public class BlockItem extends Item {
	private final Block block;

	public BlockItem(Block block, Properties properties) {
		super(properties);
		this.block = block;
	}

	public Block getBlock() {
		return block;
	}

	/**
	 * Places the block's placement state (with the stack's BLOCK_STATE properties applied) at the
	 * clicked position and uses up one item.
	 */
	public InteractionResult place(BlockPlaceContext ctx) {
		BlockState state = block.getStateForPlacement(ctx);
		if (state == null) return InteractionResult.FAIL;
		BlockItemStateProperties props = ctx.getItemInHand().get(DataComponents.BLOCK_STATE);
		if (props != null) state = props.apply(state);
		if (!ctx.getLevel().setBlock(ctx.getClickedPos(), state, Block.UPDATE_ALL)) return InteractionResult.FAIL;
		ctx.getItemInHand().consume(1, ctx.getPlayer());
		return InteractionResult.SUCCESS;
	}
}
