// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.animal.allay;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

public class Allay extends PathfinderMob {
	public Allay(EntityType<? extends Allay> type, Level level) {
		super(type, level);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Brain<Allay> getBrain() {
		return (Brain<Allay>) super.getBrain();
	}

	/** Listens for vibrations such as note blocks; game events are not sent here. */
	class VibrationUser {
		boolean canReceiveVibration(ServerLevel level, BlockPos source, Holder<GameEvent> event, GameEvent.Context context) {
			return true;
		}
	}
}
