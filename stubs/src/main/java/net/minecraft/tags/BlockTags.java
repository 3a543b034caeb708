// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

public final class BlockTags {
	private BlockTags() {}

	public static final TagKey<Block> CAMPFIRES = create("campfires");
	public static final TagKey<Block> CROPS = create("crops");
	public static final TagKey<Block> FIRE = create("fire");
	public static final TagKey<Block> ICE = create("ice");
	public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe");
	public static final TagKey<Block> SNOW = create("snow");

	private static TagKey<Block> create(String path) {
		return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(path));
	}
}
