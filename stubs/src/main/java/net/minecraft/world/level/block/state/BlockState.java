// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** A block with values for its properties. States are interned by their {@link StateDefinition}. */
public class BlockState {
	private final StateDefinition<Block, BlockState> definition;
	private final Map<Property<?>, Comparable<?>> values;

	public BlockState(StateDefinition<Block, BlockState> definition, Map<Property<?>, Comparable<?>> values) {
		this.definition = definition;
		this.values = values;
	}

	public Block getBlock() {
		return definition.getOwner();
	}

	public boolean is(Block block) {
		return getBlock() == block;
	}

	public boolean is(TagKey<Block> tag) {
		return getBlock().tags().contains(tag);
	}

	@SuppressWarnings("unchecked")
	public <T extends Comparable<T>> T getValue(Property<T> property) {
		Comparable<?> v = values.get(property);
		if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + getBlock());
		return (T) v;
	}

	public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
		if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + getBlock());
		if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + getBlock());
		Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
		next.put(property, value);
		return definition.state(next);
	}

	/**
	 * Only plain air counts here; Minecraft also treats cave air and void air as air.
	 */
	public boolean isAir() {
		return getBlock() == Blocks.AIR;
	}

	/** Water or lava as a block. */
	public boolean liquid() {
		return getBlock() == Blocks.WATER || getBlock() == Blocks.LAVA || getBlock() == Blocks.BUBBLE_COLUMN;
	}

	/** Solid for movement: not air, not liquid, and its block has collision. */
	public boolean blocksMotion() {
		return !isAir() && !liquid() && getBlock().properties().hasCollision();
	}

	/**
	 * Minecraft reads the block's replaceable flag instead, so blocks such as short grass count
	 * too.
	 */
	public boolean canBeReplaced() {
		return isAir() || liquid();
	}

	/**
	 * Level, position and face are ignored here; Minecraft tests that face against the block's
	 * support shape.
	 */
	public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
		return blocksMotion();
	}

	public float getDestroySpeed(BlockGetter level, BlockPos pos) {
		return getBlock().properties().destroyTime();
	}

	/**
	 * Always a source state here; in Minecraft a water or lava block with a level above zero gives
	 * a flowing state.
	 */
	public FluidState getFluidState() {
		if (getBlock() == Blocks.WATER || getBlock() == Blocks.BUBBLE_COLUMN) return Fluids.WATER.defaultFluidState();
		if (getBlock() == Blocks.LAVA) return Fluids.LAVA.defaultFluidState();
		if (Boolean.TRUE.equals(values.get(BlockStateProperties.WATERLOGGED))) return Fluids.WATER.defaultFluidState();
		return Fluids.EMPTY.defaultFluidState();
	}

	public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
		getBlock().randomTick(this, level, pos, random);
	}

	public BlockState rotate(Rotation rotation) {
		return getBlock().rotate(this, rotation);
	}

	public BlockState mirror(Mirror mirror) {
		return getBlock().mirror(this, mirror);
	}

	public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean moved) {
		getBlock().affectNeighborsAfterRemoval(this, level, pos, moved);
	}

	@Override
	public String toString() {
		return getBlock() + (values.isEmpty() ? "" : values.toString());
	}
}
