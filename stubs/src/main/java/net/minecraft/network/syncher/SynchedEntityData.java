// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** An entity's synched values, kept in a map by accessor. */
public class SynchedEntityData {
	private static final AtomicInteger NEXT_ID = new AtomicInteger();

	private final Object entity;
	private final Map<EntityDataAccessor<?>, Object> values;

	private SynchedEntityData(Object entity, Map<EntityDataAccessor<?>, Object> values) {
		this.entity = entity;
		this.values = values;
	}

	/**
	 * The owner class is ignored in this stub and ids come from one global counter, unlike
	 * Minecraft, which numbers synched data ids per entity class, continuing after its
	 * superclass's ids.
	 */
	public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
		return serializer.createAccessor(NEXT_ID.getAndIncrement());
	}

	@SuppressWarnings("unchecked")
	public <T> T get(EntityDataAccessor<T> accessor) {
		if (!values.containsKey(accessor)) throw new IllegalArgumentException("Unknown data " + accessor + " for " + entity);
		return (T) values.get(accessor);
	}

	public <T> void set(EntityDataAccessor<T> accessor, T value) {
		if (!values.containsKey(accessor)) throw new IllegalArgumentException("Unknown data " + accessor + " for " + entity);
		values.put(accessor, value);
	}

	public static class Builder {
		private final Object entity;
		private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

		public Builder(Object entity) {
			this.entity = entity;
		}

		public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
			values.put(accessor, value);
			return this;
		}

		public SynchedEntityData build() {
			return new SynchedEntityData(entity, values);
		}
	}
}
