// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

/** A loot roll in progress: its parameters. */
public class LootContext {
	private final LootParams params;

	public LootContext(LootParams params) {
		this.params = params;
	}

	public boolean hasParameter(LootContextParam<?> param) {
		return params.hasParameter(param);
	}

	public <T> T getParameter(LootContextParam<T> param) {
		return params.getParameter(param);
	}

	public <T> T getOptionalParameter(LootContextParam<T> param) {
		return params.getOptionalParameter(param);
	}
}
