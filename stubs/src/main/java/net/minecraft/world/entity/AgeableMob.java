// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A mob with an age: below zero it is a baby and grows up by one per tick unless its age is locked. */
public abstract class AgeableMob extends PathfinderMob implements de.norteno.mixin.AgeableMobAccess {
	private int age;
	private boolean ageLocked;

	protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
		super(type, level);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		if (!ageLocked && age < 0) age++;
		else if (!ageLocked && age > 0) age--;
	}

	public void setAge(int age) {
		this.age = age;
	}

	@Override
	public boolean isBaby() {
		return age < 0;
	}

	public void setBaby(boolean baby) {
		setAge(baby ? -24000 : 0);
	}

	public void setAgeLocked(boolean locked) {
		this.ageLocked = locked;
	}

	@Override
	public void mcpets$setAgeLocked(boolean locked) {
		setAgeLocked(locked);
	}
}
