// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** Filled maps: a map stack points by MAP_ID at map data stored by the server. */
public final class MapItem {
	private MapItem() {}

	/** A filled map with fresh data centred on x/z, stored under a new id. */
	public static ItemStack create(ServerLevel level, int x, int z, byte scale, boolean trackingPosition,
			boolean unlimitedTracking) {
		MapId id = level.getFreeMapId();
		level.setMapData(id, new MapItemSavedData(x, z, scale, trackingPosition, unlimitedTracking, false,
				level.dimension()));
		ItemStack stack = new ItemStack(Items.FILLED_MAP);
		stack.set(DataComponents.MAP_ID, id);
		return stack;
	}

	/** Drawing the biome colours is rendering: nothing is drawn here. */
	public static void renderBiomePreviewMap(ServerLevel level, ItemStack stack) {
	}

	public static MapItemSavedData getSavedData(ItemStack stack, Level level) {
		MapId id = stack.get(DataComponents.MAP_ID);
		return id != null && level instanceof ServerLevel server ? server.getMapData(id) : null;
	}
}
