// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named block-state property with its possible values (the first one is the default in {@code any()}). */
public abstract class Property<T extends Comparable<T>> {
	private final String name;
	protected Property(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract List<T> getPossibleValues();

	@Override
	public String toString() {
		return name;
	}
}
