// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

/** Free-form data on a stack; holds its own copy of the tag. */
public final class CustomData {
	private final CompoundTag tag;

	private CustomData(CompoundTag tag) {
		this.tag = tag;
	}

	public static CustomData of(CompoundTag tag) {
		return new CustomData(tag.copy());
	}

	public CompoundTag copyTag() {
		return tag.copy();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CustomData c && c.tag.equals(tag);
	}

	@Override
	public int hashCode() {
		return tag.hashCode();
	}
}
