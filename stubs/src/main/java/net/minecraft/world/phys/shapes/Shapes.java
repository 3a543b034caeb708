// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
	private Shapes() {}

	public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
		return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
	}

	public static VoxelShape or(VoxelShape first, VoxelShape... others) {
		List<AABB> all = new ArrayList<>(first.toAabbs());
		for (VoxelShape s : others) all.addAll(s.toAabbs());
		return new VoxelShape(all);
	}
}
