/*
 * Defines a board block whose state holds a horizontal facing and a mount (floor, wall or
 * ceiling). Placement picks the mount from the face that was clicked and sets the facing. The
 * outline shape is then looked up from those two values. Rotation and mirroring change only the
 * facing, so the mount and the shape choice follow from it.
 */
package de.norteno;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An order board that can stand on the floor, hang on a wall or hang from
 * the ceiling, depending on the face it is placed against.
 */
public class OrderBoardBlock extends Block {
    /** Where the board hangs: on the floor top, on a wall, from the ceiling. */
    public enum Mount implements StringRepresentable {
        FLOOR("floor"), WALL("wall"), CEILING("ceiling");
        private final String name;
        Mount(String name) { this.name = name; }
        @Override
        public String getSerializedName() { return name; }
    }

    /** Horizontal facing: for floor/ceiling the posted side; for wall the way it
     *  faces (out of its support). */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Together with FACING this gives 3 × 4 = 12 block states.
     */
    public static final EnumProperty<Mount> MOUNT = EnumProperty.create("mount", Mount.class);

    // Standing board: a 3/16-thick panel on two full-height posts.
    // Wall board: a 3/16 slab against the chosen face. Ceiling board: a
    // panel hanging from two short rods.
    private static final VoxelShape SHAPE_NS = Shapes.or(
            Block.box(0, 5, 6.5, 16, 15, 9.5),
            Block.box(1, 0, 7, 3, 16, 9),
            Block.box(13, 0, 7, 15, 16, 9));
    /**
     * The same board as SHAPE_NS with x and z swapped, used when the facing lies on the X axis.
     */
    private static final VoxelShape SHAPE_EW = Shapes.or(
            Block.box(6.5, 5, 0, 9.5, 15, 16),
            Block.box(7, 0, 1, 9, 16, 3),
            Block.box(7, 0, 13, 9, 16, 15));
    /**
     * Each wall box sits on the side opposite its facing. A south-facing board fills z 0 to 3, the
     * north edge of the cell, where its support is.
     */
    private static final VoxelShape WALL_SOUTH = Block.box(0, 3, 0, 16, 13, 3);
    private static final VoxelShape WALL_NORTH = Block.box(0, 3, 13, 16, 13, 16);
    private static final VoxelShape WALL_EAST = Block.box(0, 3, 0, 3, 13, 16);
    private static final VoxelShape WALL_WEST = Block.box(13, 3, 0, 16, 13, 16);
    private static final VoxelShape CEILING_NS = Shapes.or(
            Block.box(0, 1, 6.5, 16, 11, 9.5),
            Block.box(2.5, 11, 7.5, 4.5, 16, 8.5),
            Block.box(11.5, 11, 7.5, 13.5, 16, 8.5));
    private static final VoxelShape CEILING_EW = Shapes.or(
            Block.box(6.5, 1, 0, 9.5, 11, 16),
            Block.box(7.5, 11, 2.5, 8.5, 16, 4.5),
            Block.box(7.5, 11, 11.5, 8.5, 16, 13.5));

    public OrderBoardBlock(BlockBehaviour.Properties props) {
        super(props);
        // Both values are overwritten in getStateForPlacement, so this default only matters where
        // no placement context sets them.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.SOUTH).setValue(MOUNT, Mount.FLOOR));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, MOUNT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction face = ctx.getClickedFace();
        if (face.getAxis().isHorizontal()) {
            // Clicking a side face puts the board next to that face, facing away from its support.
            // For example, clicking the east face gives FACING EAST and the WALL_EAST box at x 0
            // to 3.
            return defaultBlockState().setValue(FACING, face).setValue(MOUNT, Mount.WALL);
        }
        // Floor/ceiling board faces the builder.
        Direction toward = ctx.getHorizontalDirection().getOpposite();
        // Clicking the underside of a block (DOWN) hangs the board from it. Clicking the top (UP)
        // stands it on the floor.
        return defaultBlockState().setValue(FACING, toward)
                .setValue(MOUNT, face == Direction.DOWN ? Mount.CEILING : Mount.FLOOR);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext ctx) {
        Direction facing = state.getValue(FACING);
        // True only for NORTH and SOUTH.
        boolean ns = facing.getAxis() == Direction.Axis.Z;
        return switch (state.getValue(MOUNT)) {
            case WALL -> switch (facing) {
                case NORTH -> WALL_NORTH;
                case EAST -> WALL_EAST;
                case WEST -> WALL_WEST;
                // HORIZONTAL_FACING never holds UP or DOWN, so this arm is reached only for SOUTH.
                default -> WALL_SOUTH;
            };
            case CEILING -> ns ? CEILING_NS : CEILING_EW;
            // Covers FLOOR.
            default -> ns ? SHAPE_NS : SHAPE_EW;
        };
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation is about the vertical axis, so MOUNT stays as it is.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror becomes a half turn when it flips the facing's axis, and no turn otherwise.
        // For example, a mirror across the z axis turns NORTH to SOUTH but leaves EAST unchanged.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
