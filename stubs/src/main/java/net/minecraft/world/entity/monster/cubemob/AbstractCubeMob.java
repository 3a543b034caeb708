// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.monster.cubemob;

import de.norteno.mixin.CubeMobMoveControlAccess;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public abstract class AbstractCubeMob extends Mob implements Enemy {
	private int size = 1;

	protected AbstractCubeMob(EntityType<? extends AbstractCubeMob> type, Level level) {
		super(type, level);
		this.moveControl = new CubeMobMoveControl(this);
	}

	public int getSize() {
		return size;
	}

	/**
	 * Only stores the size and may heal here; Minecraft also clamps it and rescales max health,
	 * speed, damage and xp.
	 */
	public void setSize(int size, boolean heal) {
		this.size = size;
		if (heal) setHealth(getMaxHealth());
	}

	static class CubeMobMoveControl extends MoveControl<AbstractCubeMob> implements CubeMobMoveControlAccess {
		private float yRot;
		private boolean bodyRot;

		CubeMobMoveControl(AbstractCubeMob mob) {
			super(mob);
		}

		void setDirection(float yRot, boolean bodyRot) {
			this.yRot = yRot;
			this.bodyRot = bodyRot;
			mob.setYRot(yRot);
		}

		void setWantedMovement(double speed) {
			this.speedModifier = speed;
		}

		@Override
		public void mcpets$setDirection(float yRot, boolean bodyRot) {
			setDirection(yRot, bodyRot);
		}

		@Override
		public void mcpets$setWantedMovement(double speed) {
			setWantedMovement(speed);
		}
	}
}
