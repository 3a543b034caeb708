// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SmallFireball extends Projectile {
	public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
		super(type, level);
	}

	/** Shot by the owner from its position, flying along the given direction. */
	public SmallFireball(Level level, LivingEntity owner, Vec3 direction) {
		this(EntityTypes.SMALL_FIREBALL, level);
		setOwner(owner);
		setPos(owner.getX(), owner.getY(), owner.getZ());
		setDeltaMovement(direction);
	}
}
