// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Piglin extends AbstractPiglin {
	public Piglin(EntityType<? extends Piglin> type, Level level) {
		super(type, level);
	}

	public boolean isAdult() {
		return !isBaby();
	}

	@Override
	protected InteractionResult mobInteract(Player player, InteractionHand hand) {
		// Clients always get PASS here, while Minecraft can answer SUCCESS there for an item the
		// piglin would admire.
		if (level() instanceof ServerLevel level) return PiglinAi.mobInteract(level, this, player, hand);
		return InteractionResult.PASS;
	}
}
