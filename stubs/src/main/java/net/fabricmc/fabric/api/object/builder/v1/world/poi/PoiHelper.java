// Stand-in for Fabric API (not served here): only the members this mod calls.
package net.fabricmc.fabric.api.object.builder.v1.world.poi;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class PoiHelper {
	private PoiHelper() {
	}

	/** Registers a point of interest matched by the blocks' states. */
	public static PoiType register(Identifier id, int ticketCount, int searchDistance, Block... blocks) {
		Set<BlockState> states = new LinkedHashSet<>();
		for (Block b : blocks) states.add(b.defaultBlockState());
		return Registry.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, id, new PoiType(Set.copyOf(states), ticketCount, searchDistance));
	}
}
