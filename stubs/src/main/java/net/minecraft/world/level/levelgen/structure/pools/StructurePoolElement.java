// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.function.Function;

/** One element of a template pool: a template location and how it is projected. */
public class StructurePoolElement {
	private final String location;
	private final StructureTemplatePool.Projection projection;

	protected StructurePoolElement(String location, StructureTemplatePool.Projection projection) {
		this.location = location;
		this.projection = projection;
	}

	public static Function<StructureTemplatePool.Projection, StructurePoolElement> legacy(String location) {
		return projection -> new StructurePoolElement(location, projection);
	}

	@Override
	public String toString() {
		return "LegacySingle[" + location + "]";
	}
}
