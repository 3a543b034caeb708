// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Ghast extends Mob implements Enemy {
	private boolean charging;

	public Ghast(EntityType<? extends Ghast> type, Level level) {
		super(type, level);
	}

	public void setCharging(boolean charging) {
		this.charging = charging;
	}

	/** Turns the body towards where it flies: a look matter, nothing to do here. */
	public static void faceMovementDirection(Mob mob) {
	}
}
