// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** One player's progress, per advancement id. */
public class PlayerAdvancements {
	private final Map<Identifier, AdvancementProgress> progress = new HashMap<>();
	private ServerPlayer player;

	public PlayerAdvancements(ServerPlayer player) {
		this.player = player;
	}

	public void setPlayer(ServerPlayer player) {
		this.player = player;
	}

	public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
		return progress.computeIfAbsent(holder.id(), id -> new AdvancementProgress(holder.criteria()));
	}

	/** Grants one criterion; announces the advancement in the player's chat when that completes it. */
	public boolean award(AdvancementHolder holder, String criterion) {
		AdvancementProgress p = getOrStartProgress(holder);
		boolean wasDone = p.isDone();
		if (!p.grantProgress(criterion)) return false;
		if (!wasDone && p.isDone()) player.sendSystemMessage(Component.literal(player.getGameProfileName() + " has made the advancement [" + holder.id() + "]"));
		return true;
	}

	public boolean revoke(AdvancementHolder holder, String criterion) {
		return getOrStartProgress(holder).revokeProgress(criterion);
	}
}
