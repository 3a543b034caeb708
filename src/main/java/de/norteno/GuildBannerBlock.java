/*
 * Defines a wall-hung block whose state holds a horizontal facing and a rank from 0 to 5.
 * Placement accepts only side faces, and rotation and mirroring change the facing alone. Breaking
 * the block drops one item built by stack from the block's rank. stack writes the rank into the
 * item's block-state component, rankOf reads it back with 0 as the fallback, and the nested
 * BlockItem uses rankOf to name the rank in its tooltip.
 */
package de.norteno;

import de.norteno.pet.Guild;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * **Guild Banner** — a wall-mounted block carrying a guild rank. One block holds ALL ranks: the rank rides in
 * its {@code rank} blockstate (0‥5), and the dropped item keeps it.
 */
public class GuildBannerBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** The banner's guild rank index as a blockstate ({@code 0} … {@code 5}). */
    public static final IntegerProperty RANK = IntegerProperty.create("rank", 0, 5);

    /**
     * Each shape is a 2-pixel-thick slab against the cell side opposite the facing, where the
     * supporting block sits. For example, NORTH covers z 14 to 16: clicking a block's north face
     * places the banner north of it, so the support lies to the south.
     */
    private static final VoxelShape NORTH = Block.box(1, 0, 14, 15, 16, 16);
    private static final VoxelShape SOUTH = Block.box(1, 0, 0, 15, 16, 2);
    private static final VoxelShape WEST = Block.box(14, 0, 1, 16, 16, 15);
    private static final VoxelShape EAST = Block.box(0, 0, 1, 2, 16, 15);

    public GuildBannerBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(RANK, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be added here, or the setValue calls in the constructor fail on an
        // unknown property.
        builder.add(FACING, RANK);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction face = ctx.getClickedFace();
        // Clicking a top or bottom face returns null, which refuses placement. A side click turns
        // the banner to face away from the clicked block.
        return face.getAxis().isVertical() ? null : defaultBlockState().setValue(FACING, face);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        return switch (state.getValue(FACING)) {
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
            // NORTH falls to the default branch; FACING holds only horizontal directions, so no
            // vertical case can arrive.
            default -> NORTH;
        };
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // The drop ignores the loot parameters, such as the tool used, and is always a single item
        // carrying this block's rank.
        return List.of(stack(state.getValue(RANK)));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror becomes a rotation relative to the current facing, and state.rotate then
        // routes back through rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    /** A banner item at the given rank, clamped to 0‥5. */
    public static ItemStack stack(int rank) {
        ItemStack s = new ItemStack(ModBlocks.GUILD_BANNER_ITEM);
        // Clamping keeps the value inside RANK's range: stack(7) stores 5 and stack(-2) stores 0.
        s.set(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY
                .with(RANK, Math.max(0, Math.min(5, rank))));
        return s;
    }

    /** The rank a banner item carries ({@code 0} if none is set). */
    public static int rankOf(ItemStack s) {
        BlockItemStateProperties p = s.get(DataComponents.BLOCK_STATE);
        // A missing component and a component without a rank entry both fall through to 0.
        Integer r = p == null ? null : p.get(RANK);
        return r == null ? 0 : r;
    }

    /** The banner's BlockItem — shows its rank and a usage hint. */
    public static class Item extends BlockItem {
        public Item(Block block, net.minecraft.world.item.Item.Properties props) {
            super(block, props);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                    Consumer<Component> builder, TooltipFlag flag) {
            // An item with no stored rank reads as 0 through rankOf, so its tooltip shows the name
            // of rank index 0.
            builder.accept(Component.translatable("item.mcpets.guild_banner.rank",
                    Guild.Rank.byIndex(rankOf(stack)).displayName()).withStyle(ChatFormatting.GOLD));
            builder.accept(Component.translatable("item.mcpets.guild_banner.hint").withStyle(ChatFormatting.GRAY));
        }
    }
}
