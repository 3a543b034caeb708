// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.pools;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import de.norteno.mixin.StructureTemplatePoolAccess;

/** A pool of structure elements (a weighted element appears as many times as its weight). */
public class StructureTemplatePool implements StructureTemplatePoolAccess {
	public enum Projection { RIGID, TERRAIN_MATCHING }

	private final ObjectArrayList<StructurePoolElement> templates = new ObjectArrayList<>();

	@Override
	public ObjectArrayList<StructurePoolElement> mcpets$templates() {
		return templates;
	}
}
