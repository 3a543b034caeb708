// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

public final class FluidTags {
	private FluidTags() {}

	public static final TagKey<Fluid> LAVA = create("lava");
	public static final TagKey<Fluid> WATER = create("water");

	private static TagKey<Fluid> create(String path) {
		return TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace(path));
	}
}
