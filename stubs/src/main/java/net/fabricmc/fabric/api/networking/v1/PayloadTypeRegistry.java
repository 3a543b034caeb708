// Stand-in for Fabric API (not served here): only the members this mod calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The codec of each registered payload id, one registry per direction. */
public final class PayloadTypeRegistry<B> {
	private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>();
	private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>();

	private final Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new HashMap<>();

	private PayloadTypeRegistry() {
	}

	public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
		return CLIENTBOUND_PLAY;
	}

	public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
		return SERVERBOUND_PLAY;
	}

	public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
		if (codecs.putIfAbsent(type.id(), codec) != null)
			throw new IllegalArgumentException("Payload " + type.id() + " is already registered");
	}

	/**
	 * What the other side receives: {@code payload} encoded into a fresh buffer with its registered
	 * codec and decoded again. Throws if the type is unregistered or the decoder leaves bytes unread.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public CustomPacketPayload transmit(CustomPacketPayload payload) {
		Identifier id = payload.type().id();
		StreamCodec codec = codecs.get(id);
		if (codec == null) throw new IllegalArgumentException("Payload " + id + " is not registered for this direction");
		RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
		try {
			codec.encode(buf, payload);
			CustomPacketPayload copy = (CustomPacketPayload) codec.decode(buf);
			if (buf.isReadable())
				throw new IllegalStateException("Payload " + id + " was larger than expected, found " + buf.readableBytes() + " bytes extra");
			return copy;
		} finally {
			buf.release();
		}
	}
}
