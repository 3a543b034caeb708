// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.animal.golem;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class SnowGolem extends PathfinderMob {
	public SnowGolem(EntityType<? extends SnowGolem> type, Level level) {
		super(type, level);
	}
}
