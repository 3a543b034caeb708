// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
	public FishingHook(EntityType<? extends FishingHook> type, Level level) {
		super(type, level);
	}
}
