// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EnderMan extends Monster {
	public EnderMan(EntityType<? extends EnderMan> type, Level level) {
		super(type, level);
	}

	/** Looking and headgear are not modelled: nobody counts as staring. */
	boolean isBeingStaredBy(Player player) {
		return false;
	}
}
