// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.alchemy;

/** A potion kind, named by its registry id. */
public final class Potion {
	private final String name;

	public Potion(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
