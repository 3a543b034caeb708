// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.animal.fish;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Pufferfish extends PathfinderMob {
	private int puffState;

	public Pufferfish(EntityType<? extends Pufferfish> type, Level level) {
		super(type, level);
	}

	public void setPuffState(int puffState) {
		this.puffState = puffState;
	}
}
