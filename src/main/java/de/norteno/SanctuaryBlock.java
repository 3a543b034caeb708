/*
 * Defines a block with a horizontal facing and an upgraded flag, whose outline is a low box lying
 * across its facing, plus a block item that asks Sanctuaries whether a server player may place it.
 * When placement is refused the player gets a red message and nothing is placed; when it succeeds
 * and the block really stands at the clicked position, Sanctuaries records it. Placements without
 * a server player go straight to normal block-item placement.
 */
package de.norteno;

import de.norteno.pet.Guild;
import de.norteno.pet.PetManager;
import de.norteno.pet.Sanctuaries;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Sanctuary — a horizontally facing block; {@code UPGRADED} marks an upgraded sanctuary.
 * Placement rules and registration are handled in {@link Sanctuaries}.
 */
public class SanctuaryBlock extends Block {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Starts false; nothing in this class sets it.
     */
    public static final BooleanProperty UPGRADED = BooleanProperty.create("upgraded");

    /**
     * Full width in X, 3 to 13 in Z and 7 pixels high.
     */
    private static final VoxelShape ALONG_X =
            Block.box(0, 0, 3, 16, 7, 13); // shell axis runs east-west
    private static final VoxelShape ALONG_Z =
            Block.box(3, 0, 0, 13, 7, 16); // shell axis runs north-south

    public SanctuaryBlock(BlockBehaviour.Properties props) {
        super(props);
        // Both properties must have values here because they are declared in
        // createBlockStateDefinition.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(UPGRADED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, UPGRADED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Faces back toward the placing player; a player looking north places a block facing
        // south.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Turns the mirror into a rotation for the current facing and reuses rotate, which only
        // changes FACING.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // A block facing north or south gets the box lying along X, one facing east or west the
        // box along Z, so the long side always lies across the facing.
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? ALONG_X : ALONG_Z;
    }

    /** Places the sanctuary only where {@link Sanctuaries} allows it, then registers it. */
    public static class Item extends BlockItem {
        public Item(Block block, net.minecraft.world.item.Item.Properties props) {
            super(block, props);
        }

        @Override
        public InteractionResult place(BlockPlaceContext ctx) {
            // Client-side calls and placements with no player skip the sanctuary rules entirely.
            if (!(ctx.getPlayer() instanceof ServerPlayer sp)) return super.place(ctx);
            BlockPos pos = ctx.getClickedPos();
            // A non-null result is a translation key naming the refusal reason.
            String why = Sanctuaries.canPlace(sp, ctx.getLevel(), pos);
            if (why != null) {
                // The overworld's maximum-sanctuaries game rule is passed as the message argument,
                // whichever dimension the player is in.
                PetManager.msg(sp, Component.translatable(why,
                        sp.level().getServer().overworld().getGameRules().get(Guild.MAX_SANCTUARIES))
                        .withStyle(ChatFormatting.RED));
                return InteractionResult.FAIL;
            }
            InteractionResult r = super.place(ctx);
            // Registers only if placement went through and the block now at pos is this one, so a
            // failed or replaced placement is never recorded.
            if (r.consumesAction() && ctx.getLevel().getBlockState(pos).is(getBlock())) {
                Sanctuaries.register(sp, ctx.getLevel(), pos);
            }
            return r;
        }
    }
}
