// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
	private int swellDir = -1;
	private boolean ignited;

	public Creeper(EntityType<? extends Creeper> type, Level level) {
		super(type, level);
	}

	public int getSwellDir() {
		return swellDir;
	}

	public void setSwellDir(int swellDir) {
		this.swellDir = swellDir;
	}

	public boolean isIgnited() {
		return ignited;
	}
}
