// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** Not abstract here: it also stands for monsters without a class of their own (blazes, silverfish, ...). */
public class Monster extends PathfinderMob implements Enemy {
	public Monster(EntityType<? extends Monster> type, Level level) {
		super(type, level);
		this.xpReward = 5;
	}
}
