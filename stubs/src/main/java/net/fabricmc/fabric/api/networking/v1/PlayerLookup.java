// Stand-in for Fabric API (not served here): only the members this mod calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PlayerLookup {
	private PlayerLookup() {
	}

	/** The players that see {@code entity}: every other player in its level (no view distance here). */
	public static Collection<ServerPlayer> tracking(Entity entity) {
		List<ServerPlayer> out = new ArrayList<>();
		if (entity.level() instanceof ServerLevel level) {
			for (ServerPlayer p : level.players()) if (p != entity) out.add(p);
		}
		return out;
	}
}
