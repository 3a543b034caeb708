// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

/** The parameters a loot roll is made with, kept by key. */
public class LootParams {
	private final ServerLevel level;
	private final Map<LootContextParam<?>, Object> params;

	private LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params) {
		this.level = level;
		this.params = Map.copyOf(params);
	}

	public boolean hasParameter(LootContextParam<?> param) {
		return params.containsKey(param);
	}

	@SuppressWarnings("unchecked")
	public <T> T getParameter(LootContextParam<T> param) {
		T v = (T) params.get(param);
		if (v == null) throw new java.util.NoSuchElementException(param.toString());
		return v;
	}

	@SuppressWarnings("unchecked")
	public <T> T getOptionalParameter(LootContextParam<T> param) {
		return (T) params.get(param);
	}

	public static class Builder {
		private final ServerLevel level;
		private final Map<LootContextParam<?>, Object> params = new HashMap<>();

		public Builder(ServerLevel level) {
			this.level = level;
		}

		public <T> Builder withParameter(LootContextParam<T> param, T value) {
			params.put(param, value);
			return this;
		}

		/**
		 * Takes no parameter set and checks nothing, unlike Minecraft, whose create validates
		 * required and allowed parameters against a given set.
		 */
		public LootParams create() {
			return new LootParams(level, params);
		}
	}
}
