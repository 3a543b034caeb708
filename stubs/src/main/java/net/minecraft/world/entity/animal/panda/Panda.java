// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.animal.panda;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Panda extends Animal {
	private Gene mainGene = Gene.NORMAL;
	private Gene hiddenGene = Gene.NORMAL;

	public Panda(EntityType<? extends Panda> type, Level level) {
		super(type, level);
	}

	public void setMainGene(Gene gene) {
		this.mainGene = gene;
	}

	public void setHiddenGene(Gene gene) {
		this.hiddenGene = gene;
	}

	/** Brown is recessive: it shows only when both genes are brown. */
	public boolean isBrown() {
		return mainGene == Gene.BROWN && hiddenGene == Gene.BROWN;
	}

	public enum Gene implements StringRepresentable {
		NORMAL("normal"), LAZY("lazy"), WORRIED("worried"), PLAYFUL("playful"), BROWN("brown"), WEAK("weak"),
		AGGRESSIVE("aggressive");

		private final String name;

		Gene(String name) {
			this.name = name;
		}

		@Override
		public String getSerializedName() {
			return name;
		}
	}
}
