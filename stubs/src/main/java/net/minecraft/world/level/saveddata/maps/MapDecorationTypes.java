// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;

public final class MapDecorationTypes {
	private MapDecorationTypes() {}

	public static final Holder<MapDecorationType> RED_X = Holder.direct(new MapDecorationType("red_x"));
	public static final Holder<MapDecorationType> TARGET_X = Holder.direct(new MapDecorationType("target_x"));
}
