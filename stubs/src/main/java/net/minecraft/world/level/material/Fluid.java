// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.material;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.tags.TagKey;

public class Fluid {
	private final Set<TagKey<Fluid>> tags = new HashSet<>();
	private final FluidState defaultState;

	Fluid(boolean empty) {
		this.defaultState = new FluidState(this, !empty, empty);
	}

	public FluidState defaultFluidState() {
		return defaultState;
	}

	/** The tags this fluid is in; {@link FluidState#is(TagKey)} reads them. */
	public Set<TagKey<Fluid>> tags() {
		return tags;
	}
}
