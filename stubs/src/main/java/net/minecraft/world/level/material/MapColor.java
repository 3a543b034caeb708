// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.material;

public class MapColor {
	public static final MapColor NONE = new MapColor(0);
	public static final MapColor WOOD = new MapColor(1);
	public static final MapColor METAL = new MapColor(2);
	public static final MapColor COLOR_BROWN = new MapColor(3);
	public static final MapColor COLOR_BLUE = new MapColor(4);
	public static final MapColor COLOR_PURPLE = new MapColor(5);
	public static final MapColor COLOR_RED = new MapColor(6);

	public enum Brightness {
		LOW(0), NORMAL(1), HIGH(2), LOWEST(3);

		final int id;

		Brightness(int id) {
			this.id = id;
		}
	}

	public final int id;

	private MapColor(int id) {
		this.id = id;
	}

	/** The map pixel byte: four brightness shades per colour. */
	public byte getPackedId(Brightness brightness) {
		return (byte) (id << 2 | brightness.id);
	}
}
