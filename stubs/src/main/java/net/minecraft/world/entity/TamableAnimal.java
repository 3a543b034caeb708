// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** Not abstract here: it also stands for tamable animals without a class of their own (wolves, cats). */
public class TamableAnimal extends Animal implements OwnableEntity {
	private EntityReference<LivingEntity> owner;
	private boolean tame;
	private boolean orderedToSit;
	private boolean inSittingPose;

	public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
		super(type, level);
	}

	@Override
	public LivingEntity getOwner() {
		return EntityReference.getLivingEntity(owner, level());
	}

	public void setOwner(LivingEntity owner) {
		this.owner = owner == null ? null : new EntityReference<>(owner);
		if (owner != null) tame = true;
	}

	public void setTame(boolean tame, boolean applyTamingSideEffects) {
		this.tame = tame;
	}

	public boolean isOrderedToSit() {
		return orderedToSit;
	}

	public void setOrderedToSit(boolean orderedToSit) {
		this.orderedToSit = orderedToSit;
	}

	public void setInSittingPose(boolean inSittingPose) {
		this.inSittingPose = inSittingPose;
	}
}
