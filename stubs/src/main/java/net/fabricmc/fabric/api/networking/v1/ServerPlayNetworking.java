// Stand-in for Fabric API (not served here): only the members this mod calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Server side of the play channels. The one client of this process is the player linked with
 * {@link ClientPlayNetworking#setPlayer}; it declares the channels it has receivers for.
 */
public final class ServerPlayNetworking {
	private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

	private ServerPlayNetworking() {
	}

	public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
			PlayPayloadHandler<T> handler) {
		return RECEIVERS.putIfAbsent(type.id(), handler) == null;
	}

	/** The channels the server accepts, as declared to the client. */
	public static Set<Identifier> getGlobalReceivers() {
		return Set.copyOf(RECEIVERS.keySet());
	}

	/** Whether the player's client is connected and declared a receiver for this type. */
	public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
		return player != null && player == ClientPlayNetworking.getPlayer()
				&& ClientPlayNetworking.getGlobalReceivers().contains(type.id());
	}

	public static boolean canSend(ServerGamePacketListenerImpl handler, CustomPacketPayload.Type<?> type) {
		return canSend(handler.player, type);
	}

	/**
	 * Sends through the payload's registered clientbound codec: the decoded copy goes on the
	 * player's received log and, for the linked client player, to the client receiver.
	 */
	public static void send(ServerPlayer player, CustomPacketPayload payload) {
		CustomPacketPayload copy = PayloadTypeRegistry.clientboundPlay().transmit(payload);
		player.receivedPayloads.add(copy);
		if (player == ClientPlayNetworking.getPlayer()) ClientPlayNetworking.receive(copy);
	}

	/** A sender for one player's connection (for the JOIN event). */
	public static PacketSender getSender(ServerPlayer player) {
		return payload -> send(player, payload);
	}

	/** Host side: hands a payload that arrived from {@code player}'s client to its receiver; false if none. */
	@SuppressWarnings("unchecked")
	public static boolean receive(ServerPlayer player, CustomPacketPayload payload) {
		PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
		if (handler == null) return false;
		handler.receive(payload, () -> player);
		return true;
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends CustomPacketPayload> {
		void receive(T payload, Context context);
	}

	@FunctionalInterface
	public interface Context {
		ServerPlayer player();
	}
}
