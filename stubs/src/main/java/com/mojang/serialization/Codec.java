// Stand-in for DataFixerUpper serialization (not served here): only the members this mod calls.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/** Encodes values of A to JSON and decodes them back. */
public interface Codec<A> {
	DataResult<JsonElement> encodeJson(A value);

	DataResult<A> decodeJson(JsonElement json);

	Codec<Integer> INT = number("int", JsonElement::getAsInt);
	Codec<Long> LONG = number("long", JsonElement::getAsLong);
	Codec<Float> FLOAT = number("float", JsonElement::getAsFloat);
	Codec<String> STRING = of(v -> DataResult.success(new JsonPrimitive(v)), j -> j.isJsonPrimitive() && j.getAsJsonPrimitive().isString()
			? DataResult.success(j.getAsString()) : DataResult.error(() -> "Not a string: " + j));
	Codec<Boolean> BOOL = of(v -> DataResult.success(new JsonPrimitive(v)), j -> {
		if (j.isJsonPrimitive() && j.getAsJsonPrimitive().isBoolean()) return DataResult.success(j.getAsBoolean());
		if (j.isJsonPrimitive() && j.getAsJsonPrimitive().isNumber()) return DataResult.success(j.getAsInt() != 0);
		return DataResult.error(() -> "Not a boolean: " + j);
	});

	@SuppressWarnings("unchecked")
	default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
		return (DataResult<T>) encodeJson(value);
	}

	/**
	 * Input is cast to JsonElement whatever ops is given, where DataFixerUpper reads it through
	 * the ops.
	 */
	default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
		return decodeJson((JsonElement) input);
	}

	default Codec<List<A>> listOf() {
		Codec<A> self = this;
		return of(list -> {
			JsonArray arr = new JsonArray();
			for (A a : list) {
				DataResult<JsonElement> r = self.encodeJson(a);
				if (r.isError()) return DataResult.error(() -> r.error().get());
				arr.add(r.getOrThrow());
			}
			return DataResult.<JsonElement>success(arr);
		}, j -> {
			if (!j.isJsonArray()) return DataResult.error(() -> "Not a list: " + j);
			List<A> out = new ArrayList<>();
			// The first element that fails turns the whole result into an error with no value,
			// while DataFixerUpper's list codec keeps the decoded elements as a partial result.
			for (JsonElement e : j.getAsJsonArray()) {
				DataResult<A> r = self.decodeJson(e);
				if (r.isError()) return DataResult.error(() -> r.error().get());
				out.add(r.getOrThrow());
			}
			return DataResult.success(Collections.unmodifiableList(out));
		});
	}

	default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
		Codec<A> self = this;
		return of(s -> self.encodeJson(from.apply(s)), j -> self.decodeJson(j).map(to));
	}

	default MapCodec<A> fieldOf(String name) {
		Codec<A> self = this;
		return new MapCodec<>() {
			@Override
			public DataResult<A> decode(JsonObject obj) {
				JsonElement e = obj.get(name);
				if (e == null || e.isJsonNull()) return DataResult.error(() -> "No key " + name + " in " + obj);
				return self.decodeJson(e);
			}

			@Override
			public DataResult<JsonObject> encode(A value, JsonObject obj) {
				return self.encodeJson(value).map(e -> {
					obj.add(name, e);
					return obj;
				});
			}
		};
	}

	/** Missing key decodes to the default; the default is not written. */
	default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
		Codec<A> self = this;
		return new MapCodec<>() {
			@Override
			public DataResult<A> decode(JsonObject obj) {
				JsonElement e = obj.get(name);
				if (e == null || e.isJsonNull()) return DataResult.success(defaultValue);
				return self.decodeJson(e);
			}

			@Override
			public DataResult<JsonObject> encode(A value, JsonObject obj) {
				if (Objects.equals(value, defaultValue)) return DataResult.success(obj);
				return self.encodeJson(value).map(e -> {
					obj.add(name, e);
					return obj;
				});
			}
		};
	}

	/** A JSON object; keys are encoded by keyCodec, which must produce strings. */
	static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
		return of(map -> {
			JsonObject obj = new JsonObject();
			for (Map.Entry<K, V> en : map.entrySet()) {
				DataResult<JsonElement> k = keyCodec.encodeJson(en.getKey());
				DataResult<JsonElement> v = valueCodec.encodeJson(en.getValue());
				if (k.isError()) return DataResult.error(() -> k.error().get());
				if (v.isError()) return DataResult.error(() -> v.error().get());
				obj.add(k.getOrThrow().getAsString(), v.getOrThrow());
			}
			return DataResult.<JsonElement>success(obj);
		}, j -> {
			if (!j.isJsonObject()) return DataResult.error(() -> "Not a map: " + j);
			Map<K, V> out = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> en : j.getAsJsonObject().entrySet()) {
				DataResult<K> k = keyCodec.decodeJson(new JsonPrimitive(en.getKey()));
				DataResult<V> v = valueCodec.decodeJson(en.getValue());
				if (k.isError()) return DataResult.error(() -> k.error().get());
				if (v.isError()) return DataResult.error(() -> v.error().get());
				out.put(k.getOrThrow(), v.getOrThrow());
			}
			return DataResult.success(Collections.unmodifiableMap(out));
		});
	}

	private static <N extends Number> Codec<N> number(String what, Function<JsonElement, N> get) {
		return of(v -> DataResult.success(new JsonPrimitive(v)), j -> j.isJsonPrimitive() && j.getAsJsonPrimitive().isNumber()
				? DataResult.success(get.apply(j)) : DataResult.error(() -> "Not a " + what + ": " + j));
	}

	private static <A> Codec<A> of(Function<A, DataResult<JsonElement>> enc, Function<JsonElement, DataResult<A>> dec) {
		return new Codec<>() {
			@Override
			public DataResult<JsonElement> encodeJson(A value) {
				return enc.apply(value);
			}

			@Override
			public DataResult<A> decodeJson(JsonElement json) {
				return dec.apply(json);
			}
		};
	}
}
