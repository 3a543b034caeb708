package de.norteno;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** The Expedition Camp: the Expedition Leader's job site. Its right-click is
 *  handled in {@link ModBlocks}; this block releases the job site of nearby
 *  villagers when it is removed, like the Talent Altar. */
public class ExpeditionCampBlock extends Block {
    public ExpeditionCampBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level,
                                               BlockPos pos, boolean moved) {
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
        TalentAltarBlock.releaseJobSite(level, pos);
    }
}
