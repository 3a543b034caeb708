// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A player placing the block of the stack in hand at a clicked position. */
public class BlockPlaceContext {
	private final Level level;
	private final Player player;
	private final InteractionHand hand;
	private final ItemStack itemInHand;
	private final BlockPos clickedPos;
	private final Direction clickedFace;

	public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack itemInHand,
			BlockPos clickedPos, Direction clickedFace) {
		this.level = level;
		this.player = player;
		this.hand = hand;
		this.itemInHand = itemInHand;
		this.clickedPos = clickedPos;
		this.clickedFace = clickedFace;
	}

	public Level getLevel() {
		return level;
	}

	public Player getPlayer() {
		return player;
	}

	public ItemStack getItemInHand() {
		return itemInHand;
	}

	public BlockPos getClickedPos() {
		return clickedPos;
	}

	public Direction getClickedFace() {
		return clickedFace;
	}

	/** The horizontal direction the player looks (north when there is no player). */
	public Direction getHorizontalDirection() {
		return player == null ? Direction.NORTH : Direction.fromYRot(player.getYRot());
	}
}
