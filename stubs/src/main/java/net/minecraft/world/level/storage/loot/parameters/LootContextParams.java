// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public final class LootContextParams {
	private LootContextParams() {}

	public static final LootContextParam<Entity> THIS_ENTITY = new LootContextParam<>("this_entity");
	public static final LootContextParam<BlockState> BLOCK_STATE = new LootContextParam<>("block_state");
}
