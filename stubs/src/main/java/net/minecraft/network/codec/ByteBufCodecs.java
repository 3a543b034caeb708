// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

public final class ByteBufCodecs {
	private ByteBufCodecs() {
	}

	public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);

	public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);

	/** 7 bits per byte, high bit set while more bytes follow; a negative value takes five bytes. */
	public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((buf, v) -> {
		int value = v;
		while ((value & ~0x7F) != 0) {
			buf.writeByte((value & 0x7F) | 0x80);
			value >>>= 7;
		}
		buf.writeByte(value);
	}, buf -> {
		int value = 0;
		for (int shift = 0; ; shift += 7) {
			if (shift >= 35) throw new IllegalStateException("VarInt too big");
			byte b = buf.readByte();
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) return value;
		}
	});

	/** VAR_INT byte length, then the UTF-8 bytes; at most 32767 characters. */
	public static final StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of((buf, s) -> {
		if (s.length() > 32767) throw new IllegalStateException("String too big (" + s.length() + " > 32767)");
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		VAR_INT.encode(buf, bytes.length);
		buf.writeBytes(bytes);
	}, buf -> {
		// Reading here checks only that the length fits the readable bytes; Minecraft also rejects
		// a byte length above three times the 32767 limit, and a decoded string longer than that
		// limit.
		int length = VAR_INT.decode(buf);
		if (length < 0 || length > buf.readableBytes()) throw new IllegalStateException("Bad string length " + length);
		byte[] bytes = new byte[length];
		buf.readBytes(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	});

	/** VAR_INT size, then the elements. */
	public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
		return element -> StreamCodec.of((buf, list) -> {
			VAR_INT.encode(buf, list.size());
			for (V v : list) element.encode(buf, v);
		}, buf -> {
			int size = VAR_INT.decode(buf);
			List<V> list = new ArrayList<>(Math.min(size, 65536));
			for (int i = 0; i < size; i++) list.add(element.decode(buf));
			return list;
		});
	}

	/** VAR_INT size, then key and value of each entry. */
	public static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
			StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
		return StreamCodec.of((buf, map) -> {
			VAR_INT.encode(buf, map.size());
			map.forEach((k, v) -> {
				keyCodec.encode(buf, k);
				valueCodec.encode(buf, v);
			});
		}, buf -> {
			int size = VAR_INT.decode(buf);
			// The decoded size goes to the factory as it stands, whereas Minecraft caps the
			// capacity it asks for at 65536.
			M map = factory.apply(size);
			for (int i = 0; i < size; i++) {
				K k = keyCodec.decode(buf);
				map.put(k, valueCodec.decode(buf));
			}
			return map;
		});
	}
}
