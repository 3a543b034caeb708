// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ElderGuardian extends Guardian {
	public ElderGuardian(EntityType<? extends ElderGuardian> type, Level level) {
		super(type, level);
	}

	@Override
	public int getAttackDuration() {
		return 60;
	}
}
