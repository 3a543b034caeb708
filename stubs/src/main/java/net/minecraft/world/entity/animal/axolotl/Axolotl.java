// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.animal.axolotl;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Axolotl extends Animal {
	public Axolotl(EntityType<? extends Axolotl> type, Level level) {
		super(type, level);
	}

	/**
	 * These hold names only; Minecraft's also carry numeric ids and a common flag.
	 */
	public enum Variant implements StringRepresentable {
		LUCY("lucy"), WILD("wild"), GOLD("gold"), CYAN("cyan"), BLUE("blue");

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
