// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

/** A path as its node positions; {@code reached} tells whether it ends at the target. */
public class Path {
	private final List<BlockPos> nodes;
	private final boolean reached;
	private int nextNodeIndex;

	public Path(List<BlockPos> nodes, boolean reached) {
		this.nodes = List.copyOf(nodes);
		this.reached = reached;
	}

	public int getNodeCount() {
		return nodes.size();
	}

	public BlockPos getNodePos(int index) {
		return nodes.get(index);
	}

	public int getNextNodeIndex() {
		return nextNodeIndex;
	}

	public boolean canReach() {
		return reached;
	}
}
