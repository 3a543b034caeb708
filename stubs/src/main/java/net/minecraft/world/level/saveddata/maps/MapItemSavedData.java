// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.saveddata.maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import de.norteno.mixin.MapItemSavedDataAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A map's data: centre, scale, dimension, lock and its 128x128 colour bytes. */
public class MapItemSavedData implements MapItemSavedDataAccess {
	/** A target marker written onto a map stack. */
	public record Decoration(BlockPos pos, String name, Holder<MapDecorationType> type) {
	}

	private static final Map<ItemStack, List<Decoration>> TARGETS = Collections.synchronizedMap(new WeakHashMap<>());

	public final int centerX;
	public final int centerZ;
	public final byte scale;
	public final boolean trackingPosition;
	public final boolean unlimitedTracking;
	public final boolean locked;
	public final ResourceKey<Level> dimension;
	public final byte[] colors = new byte[128 * 128];

	public MapItemSavedData(int centerX, int centerZ, byte scale, boolean trackingPosition, boolean unlimitedTracking,
			boolean locked, ResourceKey<Level> dimension) {
		this.centerX = centerX;
		this.centerZ = centerZ;
		this.scale = scale;
		this.trackingPosition = trackingPosition;
		this.unlimitedTracking = unlimitedTracking;
		this.locked = locked;
		this.dimension = dimension;
	}

	public void setColor(int x, int z, byte color) {
		updateColor(x, z, color);
	}

	/** Stores the pixel; true when it changed. */
	public boolean updateColor(int x, int z, byte color) {
		int i = x + z * 128;
		if (colors[i] == color) return false;
		colors[i] = color;
		return true;
	}

	public static void addTargetDecoration(ItemStack map, BlockPos pos, String name, Holder<MapDecorationType> type) {
		TARGETS.computeIfAbsent(map, k -> new ArrayList<>()).add(new Decoration(pos.immutable(), name, type));
	}

}
