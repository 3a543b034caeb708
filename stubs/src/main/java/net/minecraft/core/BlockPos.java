// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;

/** An immutable block position. */
public class BlockPos {
	/**
	 * A list shorter than three ints throws here and a longer one is silently cut to three,
	 * whereas Minecraft's codec rejects any other length with a decode error.
	 */
	public static final Codec<BlockPos> CODEC = Codec.INT.listOf().xmap(
			l -> new BlockPos(l.get(0), l.get(1), l.get(2)), p -> List.of(p.x, p.y, p.z));
	public static final StreamCodec<ByteBuf, BlockPos> STREAM_CODEC = StreamCodec.of(
			(buf, p) -> buf.writeLong(p.asLong()), buf -> BlockPos.of(buf.readLong()));

	public static final BlockPos ZERO = new BlockPos(0, 0, 0);

	private static final int XZ_BITS = 26;
	private static final int Y_BITS = 12;

	private final int x;
	private final int y;
	private final int z;

	public BlockPos(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static BlockPos containing(double x, double y, double z) {
		return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}

	public static BlockPos containing(Vec3 v) {
		return containing(v.x, v.y, v.z);
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	public BlockPos offset(int dx, int dy, int dz) {
		return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz);
	}

	public BlockPos above() {
		return above(1);
	}

	public BlockPos above(int n) {
		return offset(0, n, 0);
	}

	public BlockPos below() {
		return below(1);
	}

	public BlockPos below(int n) {
		return offset(0, -n, 0);
	}

	public boolean closerThan(BlockPos o, double distance) {
		return distSqr(o) < distance * distance;
	}

	public boolean closerToCenterThan(Vec3 pos, double distance) {
		double dx = x + 0.5 - pos.x, dy = y + 0.5 - pos.y, dz = z + 0.5 - pos.z;
		return dx * dx + dy * dy + dz * dz < distance * distance;
	}

	public double distSqr(BlockPos o) {
		double dx = x - o.x, dy = y - o.y, dz = z - o.z;
		return dx * dx + dy * dy + dz * dz;
	}

	public BlockPos immutable() {
		return this;
	}

	public long asLong() {
		return ((long) x & ((1L << XZ_BITS) - 1)) << (XZ_BITS + Y_BITS)
				| ((long) z & ((1L << XZ_BITS) - 1)) << Y_BITS
				| ((long) y & ((1L << Y_BITS) - 1));
	}

	public static BlockPos of(long packed) {
		int x = (int) (packed << 0 >> (XZ_BITS + Y_BITS));
		int z = (int) (packed << XZ_BITS >> (XZ_BITS + Y_BITS));
		int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
		return new BlockPos(x, y, z);
	}

	/** Every position in the box spanned by the two corners (inclusive). */
	public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
		int x0 = Math.min(a.x, b.x), y0 = Math.min(a.y, b.y), z0 = Math.min(a.z, b.z);
		int x1 = Math.max(a.x, b.x), y1 = Math.max(a.y, b.y), z1 = Math.max(a.z, b.z);
		// Builds every position up front as new objects, while Minecraft yields them lazily
		// through one reused mutable position, so code ported from here must copy each with
		// immutable().
		List<BlockPos> out = new ArrayList<>();
		for (int px = x0; px <= x1; px++)
			for (int py = y0; py <= y1; py++)
				for (int pz = z0; pz <= z1; pz++)
					out.add(new BlockPos(px, py, pz));
		return out;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
	}

	@Override
	public int hashCode() {
		return (y + z * 31) * 31 + x;
	}

	@Override
	public String toString() {
		return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
	}
}
