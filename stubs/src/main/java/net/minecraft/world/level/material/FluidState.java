// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
	private final Fluid type;
	private final boolean source;
	private final boolean empty;

	FluidState(Fluid type, boolean source, boolean empty) {
		this.type = type;
		this.source = source;
		this.empty = empty;
	}

	public Fluid getType() {
		return type;
	}

	public boolean is(Fluid fluid) {
		return type == fluid;
	}

	public boolean is(TagKey<Fluid> tag) {
		return type.tags().contains(tag);
	}

	/**
	 * Fixed per fluid here; in Minecraft flowing fluid is no source.
	 */
	public boolean isSource() {
		return source;
	}

	public boolean isEmpty() {
		return empty;
	}
}
