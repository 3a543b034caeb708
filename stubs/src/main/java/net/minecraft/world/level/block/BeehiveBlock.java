// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class BeehiveBlock extends Block {
	public static final IntegerProperty HONEY_LEVEL = BlockStateProperties.LEVEL_HONEY;

	public BeehiveBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(HONEY_LEVEL, 0));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		// Only honey level is defined in this stub, unlike Minecraft, whose beehive also has a
		// horizontal facing property.
		builder.add(HONEY_LEVEL);
	}
}
