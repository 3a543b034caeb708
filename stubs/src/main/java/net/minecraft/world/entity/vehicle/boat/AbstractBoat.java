// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractBoat extends Entity {
	private boolean inputUp;

	protected AbstractBoat(EntityType<? extends AbstractBoat> type, Level level) {
		super(type, level);
	}

	/** Paddling physics are not modelled; the mod hooks its boost here. */
	private void controlBoat() {
	}
}
