// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

public final class BiomeTags {
	private BiomeTags() {}

	public static final TagKey<Biome> IS_BEACH = create("is_beach");
	public static final TagKey<Biome> IS_FOREST = create("is_forest");
	public static final TagKey<Biome> IS_JUNGLE = create("is_jungle");
	public static final TagKey<Biome> IS_OCEAN = create("is_ocean");
	public static final TagKey<Biome> IS_RIVER = create("is_river");
	public static final TagKey<Biome> IS_TAIGA = create("is_taiga");

	private static TagKey<Biome> create(String path) {
		return TagKey.create(Registries.BIOME, Identifier.withDefaultNamespace(path));
	}
}
