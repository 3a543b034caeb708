// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

public final class Fluids {
	private Fluids() {}

	public static final Fluid EMPTY = new Fluid(true);
	public static final Fluid WATER = tagged(new Fluid(false), FluidTags.WATER);
	public static final Fluid LAVA = tagged(new Fluid(false), FluidTags.LAVA);

	private static Fluid tagged(Fluid fluid, net.minecraft.tags.TagKey<Fluid> tag) {
		fluid.tags().add(tag);
		return fluid;
	}
}
