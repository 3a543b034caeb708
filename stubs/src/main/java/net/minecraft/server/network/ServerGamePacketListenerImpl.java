// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection: vanilla packets sent to it are kept in a list; disconnect removes the player. */
public class ServerGamePacketListenerImpl {
	private final MinecraftServer server;
	public ServerPlayer player;
	public final List<Packet> sentPackets = new ArrayList<>();
	private Component disconnectReason;

	public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
		this.server = server;
		this.player = player;
		player.connection = this;
	}

	public void send(Packet packet) {
		if (disconnectReason == null) sentPackets.add(packet);
	}

	public void disconnect(Component reason) {
		if (disconnectReason != null) return;
		disconnectReason = reason;
		server.getPlayerList().remove(player);
	}

	/** Why the connection was closed, or null while it is open. */
	public Component getDisconnectReason() {
		return disconnectReason;
	}
}
