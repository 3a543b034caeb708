// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Turns the mob's head towards where it is told to look (at once, no easing). */
public class LookControl {
	protected final Mob mob;

	public LookControl(Mob mob) {
		this.mob = mob;
	}

	public void setLookAt(Entity entity) {
		setLookAt(entity.getX(), entity.getEyeY(), entity.getZ());
	}

	public void setLookAt(Entity entity, float yMax, float xMax) {
		setLookAt(entity);
	}

	public void setLookAt(double x, double y, double z) {
		double dx = x - mob.getX(), dy = y - mob.getEyeY(), dz = z - mob.getZ();
		double h = Math.sqrt(dx * dx + dz * dz);
		mob.setYHeadRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
		mob.setXRot((float) -Math.toDegrees(Math.atan2(dy, h)));
	}
}
