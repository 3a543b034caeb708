// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

public final class StructureTags {
	private StructureTags() {}

	public static final TagKey<Structure> OCEAN_RUIN = create("ocean_ruin");
	public static final TagKey<Structure> ON_TREASURE_MAPS = create("on_treasure_maps");
	public static final TagKey<Structure> SHIPWRECK = create("shipwreck");

	private static TagKey<Structure> create(String path) {
		return TagKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace(path));
	}
}
