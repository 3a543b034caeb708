// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;

/** A point-of-interest kind: the block states that are one, and how many may claim it. */
public record PoiType(Set<BlockState> matchingStates, int maxTickets, int validRange) {
}
