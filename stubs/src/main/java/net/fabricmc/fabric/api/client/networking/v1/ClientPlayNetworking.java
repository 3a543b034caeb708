// Stand-in for Fabric API (not served here): only the members this mod calls.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client side of the play channels. Registering a receiver declares its channel to the server.
 * The launcher links the client to its server player with {@link #setPlayer}.
 */
public final class ClientPlayNetworking {
	private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
	private static ServerPlayer player;

	private ClientPlayNetworking() {
	}

	/** Links the client to the server player it plays as (null when disconnected). */
	public static void setPlayer(ServerPlayer serverPlayer) {
		player = serverPlayer;
	}

	public static ServerPlayer getPlayer() {
		return player;
	}

	public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
			PlayPayloadHandler<T> handler) {
		return RECEIVERS.putIfAbsent(type.id(), handler) == null;
	}

	/** The channels this client declared. */
	public static Set<Identifier> getGlobalReceivers() {
		return Set.copyOf(RECEIVERS.keySet());
	}

	/** Whether the client is connected and the server declared a receiver for this type. */
	public static boolean canSend(CustomPacketPayload.Type<?> type) {
		return player != null && ServerPlayNetworking.getGlobalReceivers().contains(type.id());
	}

	/** Sends through the payload's registered serverbound codec to the server receiver. */
	public static void send(CustomPacketPayload payload) {
		if (player == null) throw new IllegalStateException("Cannot send packets when not in game!");
		ServerPlayNetworking.receive(player, PayloadTypeRegistry.serverboundPlay().transmit(payload));
	}

	/** Host side: hands a payload that arrived from the server to its client receiver; false if none. */
	@SuppressWarnings("unchecked")
	public static boolean receive(CustomPacketPayload payload) {
		PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
		if (handler == null) return false;
		handler.receive(payload, Minecraft::getInstance);
		return true;
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends CustomPacketPayload> {
		void receive(T payload, Context context);
	}

	@FunctionalInterface
	public interface Context {
		Minecraft client();
	}
}
