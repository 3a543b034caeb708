// Stand-in for Fabric API (not served here): only the members this mod calls.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

public final class AttachmentRegistry {
	private static final Map<Identifier, AttachmentType<?>> TYPES = new LinkedHashMap<>();

	private AttachmentRegistry() {
	}

	public static <A> Builder<A> builder() {
		return new Builder<>(null, null, false);
	}

	/** Every registered type, in registration order (for the host's persistence). */
	public static Collection<AttachmentType<?>> all() {
		return Collections.unmodifiableCollection(TYPES.values());
	}

	/** The type registered under id, or null. */
	public static AttachmentType<?> get(Identifier id) {
		return TYPES.get(id);
	}

	public static final class Builder<A> {
		private final Codec<A> codec;
		private final Supplier<A> initializer;
		private final boolean copyOnDeath;

		private Builder(Codec<A> codec, Supplier<A> initializer, boolean copyOnDeath) {
			this.codec = codec;
			this.initializer = initializer;
			this.copyOnDeath = copyOnDeath;
		}

		/** Saved with its target through {@code codec}; fixes the value type. */
		@SuppressWarnings("unchecked")
		public <B> Builder<B> persistent(Codec<B> codec) {
			return new Builder<>(codec, (Supplier<B>) initializer, copyOnDeath);
		}

		public Builder<A> initializer(Supplier<A> initializer) {
			return new Builder<>(codec, initializer, copyOnDeath);
		}

		public Builder<A> copyOnDeath() {
			return new Builder<>(codec, initializer, true);
		}

		public AttachmentType<A> buildAndRegister(Identifier id) {
			AttachmentType<A> type = new AttachmentType<>(id, codec, initializer, copyOnDeath);
			if (TYPES.putIfAbsent(id, type) != null) throw new IllegalArgumentException("Attachment type " + id + " is already registered");
			return type;
		}
	}
}
