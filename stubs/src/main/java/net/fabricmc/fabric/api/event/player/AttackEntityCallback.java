// Stand-in for Fabric API (not served here): only the members this mod calls.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

/** Stops at the first listener whose result is not PASS. */
@FunctionalInterface
public interface AttackEntityCallback {
	Event<AttackEntityCallback> EVENT = EventFactory.createArrayBacked(AttackEntityCallback.class, listeners -> (player, level, hand, entity, hit) -> {
		for (AttackEntityCallback l : listeners) {
			InteractionResult r = l.interact(player, level, hand, entity, hit);
			if (r != InteractionResult.PASS) return r;
		}
		return InteractionResult.PASS;
	});

	InteractionResult interact(Player player, Level level, InteractionHand hand, Entity entity, EntityHitResult hitResult);
}
