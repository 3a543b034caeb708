// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Records where the mob wants to move and how fast; nothing moves it. */
public class MoveControl<T extends Mob> {
	protected final T mob;
	protected double wantedX;
	protected double wantedY;
	protected double wantedZ;
	protected double speedModifier;
	private boolean hasWanted;

	public MoveControl(T mob) {
		this.mob = mob;
	}

	public void setWantedPosition(double x, double y, double z, double speed) {
		this.wantedX = x;
		this.wantedY = y;
		this.wantedZ = z;
		this.speedModifier = speed;
		this.hasWanted = true;
	}

	public boolean hasWanted() {
		return hasWanted;
	}

	public void setWait() {
		this.hasWanted = false;
	}
}
