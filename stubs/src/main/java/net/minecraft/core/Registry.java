// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A registry: entries by id, each with its holder (key, value, tags). */
public class Registry<T> {
	private final ResourceKey<? extends Registry<T>> key;
	private final Identifier defaultId;
	private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
	private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

	public Registry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
		this.key = key;
		this.defaultId = defaultId;
	}

	public ResourceKey<? extends Registry<T>> key() {
		return key;
	}

	public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
		registry.add(id, value);
		return value;
	}

	public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
		return register(registry, key.identifier(), value);
	}

	public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
		return registry.add(id, value);
	}

	private Holder.Reference<T> add(Identifier id, T value) {
		if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.identifier());
		Holder.Reference<T> h = new Holder.Reference<>(ResourceKey.create(key, id), value);
		byId.put(id, h);
		byValue.put(value, h);
		return h;
	}

	/** Adds the values to the tag (membership is kept on each holder). */
	@SafeVarargs
	public final void tag(TagKey<T> tag, T... values) {
		// In Minecraft, tags are bound in bulk from data packs rather than added per value like
		// this.
		for (T v : values) {
			Holder.Reference<T> h = byValue.get(v);
			if (h == null) throw new IllegalArgumentException("Not registered in " + key.identifier() + ": " + v);
			h.tags().add(tag);
		}
	}

	public Identifier getKey(T value) {
		Holder.Reference<T> h = byValue.get(value);
		return h == null ? null : h.key().identifier();
	}

	public T getValue(Identifier id) {
		Holder.Reference<T> h = byId.get(id);
		if (h == null && defaultId != null) h = byId.get(defaultId);
		return h == null ? null : h.value();
	}

	public Optional<T> getOptional(Identifier id) {
		Holder.Reference<T> h = byId.get(id);
		return h == null ? Optional.empty() : Optional.of(h.value());
	}

	public boolean containsKey(Identifier id) {
		return byId.containsKey(id);
	}

	public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
		return Optional.ofNullable(byId.get(key.identifier()));
	}

	public Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
		Holder.Reference<T> h = byId.get(key.identifier());
		if (h == null) throw new IllegalStateException("Missing key in " + this.key.identifier() + ": " + key.identifier());
		return h;
	}

	/** The holders carrying the tag; empty when no entry carries it. */
	public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
		// A tag with no members gives empty here, whereas Minecraft returns a present but empty
		// set for a tag that is bound.
		List<Holder<T>> members = byId.values().stream().filter(h -> h.is(tag)).<Holder<T>>map(h -> h).toList();
		return members.isEmpty() ? Optional.empty() : Optional.of(new HolderSet.Named<>(tag, members));
	}

	public Holder<T> wrapAsHolder(T value) {
		Holder.Reference<T> h = byValue.get(value);
		return h != null ? h : new Holder.Direct<>(value);
	}
}
