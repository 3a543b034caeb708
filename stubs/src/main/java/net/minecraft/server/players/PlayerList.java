// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;

/** The players online, in join order. */
public class PlayerList {
	private final MinecraftServer server;
	private final List<ServerPlayer> players = new ArrayList<>();

	public PlayerList(MinecraftServer server) {
		this.server = server;
	}

	public List<ServerPlayer> getPlayers() {
		return players;
	}

	public ServerPlayer getPlayer(UUID id) {
		for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
		return null;
	}

	public ServerPlayer getPlayerByName(String name) {
		for (ServerPlayer p : players) if (p.getGameProfileName().equalsIgnoreCase(name)) return p;
		return null;
	}

	/**
	 * Joins a player to the overworld as the one client of this process: loads its saved
	 * attachments, links the client, adds it to its level and fires JOIN.
	 */
	public ServerPlayer placeNewPlayer(String name, UUID id, PermissionSet permissions) {
		ServerLevel level = server.overworld();
		ServerPlayer player = new ServerPlayer(server, level, name, id);
		player.permissions = permissions;
		ServerGamePacketListenerImpl handler = new ServerGamePacketListenerImpl(server, player);
		server.getSaveData().loadPlayer(player);
		players.add(player);
		ClientPlayNetworking.setPlayer(player);
		level.addNewPlayer(player);
		for (Entity e : level.getAllEntities()) if (e != player) EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(e, player);
		ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, ServerPlayNetworking.getSender(player), server);
		return player;
	}

	/** Closes a player's connection: DISCONNECT, save, gone from its level and from the list. */
	public void remove(ServerPlayer player) {
		if (!players.contains(player)) return;
		ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
		server.getSaveData().savePlayer(player);
		player.level().removePlayer(player);
		players.remove(player);
		if (ClientPlayNetworking.getPlayer() == player) ClientPlayNetworking.setPlayer(null);
	}

	public void removeAll() {
		for (ServerPlayer p : List.copyOf(players)) p.connection.disconnect(net.minecraft.network.chat.Component.literal("Server closed"));
	}

	/** Replaces a dead (or returning) player by a fresh one with the same id, then fires AFTER_RESPAWN. */
	public ServerPlayer respawn(ServerPlayer old, boolean alive) {
		ServerLevel level = server.overworld();
		old.level().removePlayer(old);
		ServerPlayer fresh = new ServerPlayer(server, level, old.getGameProfileName(), old.getUUID());
		fresh.connection = old.connection;
		fresh.connection.player = fresh;
		fresh.restoreFrom(old, alive);
		players.set(players.indexOf(old), fresh);
		if (ClientPlayNetworking.getPlayer() == old) ClientPlayNetworking.setPlayer(fresh);
		level.addNewPlayer(fresh);
		ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, fresh, alive);
		return fresh;
	}
}
