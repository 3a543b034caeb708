// Stand-in for DataFixerUpper serialization (not served here): only the members this mod calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

/** Reads and writes a value as some keys of a JSON object. */
public abstract class MapCodec<A> {
	public abstract DataResult<A> decode(JsonObject obj);

	/** Adds the value's keys to obj. */
	public abstract DataResult<JsonObject> encode(A value, JsonObject obj);

	public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
		return new RecordCodecBuilder<>(this, getter);
	}

	/** The value as a JSON object of its own. */
	public Codec<A> codec() {
		MapCodec<A> self = this;
		return new Codec<>() {
			@Override
			public DataResult<JsonElement> encodeJson(A value) {
				return self.encode(value, new JsonObject()).map(o -> o);
			}

			@Override
			public DataResult<A> decodeJson(JsonElement json) {
				if (!json.isJsonObject()) return DataResult.error(() -> "Not an object: " + json);
				return self.decode(json.getAsJsonObject());
			}
		};
	}
}
