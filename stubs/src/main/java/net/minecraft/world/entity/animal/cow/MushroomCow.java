// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.animal.cow;

import net.minecraft.core.component.DataComponents;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class MushroomCow extends Animal {
	public MushroomCow(EntityType<? extends MushroomCow> type, Level level) {
		super(type, level);
	}

	/** The variant kept as the entity's mooshroom variant component; red when none is set. */
	public Variant getVariant() {
		Variant v = get(DataComponents.MOOSHROOM_VARIANT);
		return v == null ? Variant.RED : v;
	}

	public enum Variant implements StringRepresentable {
		RED("red"), BROWN("brown");

		private final String name;

		Variant(String name) {
			this.name = name;
		}

		@Override
		public String getSerializedName() {
			return name;
		}
	}
}
