// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.gameevent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public class GameEvent {
	public record Context(Entity sourceEntity, BlockState affectedState) {
	}
}
