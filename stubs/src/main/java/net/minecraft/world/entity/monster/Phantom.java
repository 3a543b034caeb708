// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Phantom extends Mob implements Enemy {
	public Phantom(EntityType<? extends Phantom> type, Level level) {
		super(type, level);
	}
}
