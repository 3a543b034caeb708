// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.monster.piglin;

import java.util.Optional;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class PiglinBruteAi {
	/** Target search is AI: no target is picked here. */
	static Optional<? extends LivingEntity> findNearestValidAttackTarget(ServerLevel level, AbstractPiglin brute) {
		return Optional.empty();
	}
}
