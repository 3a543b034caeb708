// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

/** A block's sounds; nothing is played here, so only its name is kept. */
public class SoundType {
	public static final SoundType STONE = new SoundType("stone");
	public static final SoundType WOOD = new SoundType("wood");
	public static final SoundType IRON = new SoundType("iron");
	public static final SoundType WOOL = new SoundType("wool");
	public static final SoundType AMETHYST = new SoundType("amethyst");

	private final String name;

	private SoundType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
