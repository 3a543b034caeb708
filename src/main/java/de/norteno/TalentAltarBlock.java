package de.norteno;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The Talent Altar: the Talent Seer's job site. The interaction lives
 *  elsewhere; this block owns its shape and releases the job site of nearby
 *  villagers when it is removed. */
public class TalentAltarBlock extends Block {
    /**
     * Full footprint, 13/16 of a block tall.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 13, 16);

    public TalentAltarBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level,
                                               BlockPos pos, boolean moved) {
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
        // Runs after the vanilla removal handling has finished.
        releaseJobSite(level, pos);
    }

    /**
     * The box grows 64 blocks on every side, about a 129-block cube. A villager farther out keeps
     * its job-site memory.
     */
    private static final double SEARCH = 64;

    /** Job site removed: villagers around that remember this position as their
     *  job site forget it at once. */
    public static void releaseJobSite(ServerLevel level, BlockPos pos) {
        net.minecraft.core.GlobalPos site = net.minecraft.core.GlobalPos.of(level.dimension(), pos);
        for (net.minecraft.world.entity.npc.villager.Villager v :
                level.getEntitiesOfClass(net.minecraft.world.entity.npc.villager.Villager.class,
                        new net.minecraft.world.phys.AABB(pos).inflate(SEARCH))) {
            // Only villagers whose job site is exactly this dimension and position lose it; others
            // keep theirs.
            if (v.getBrain().getMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.JOB_SITE)
                    .filter(site::equals).isPresent()) {
                v.getBrain().eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.JOB_SITE);
            }
        }
    }
}
