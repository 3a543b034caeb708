// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.advancements.triggers;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;

/** Fired when a player cures a zombie villager. Vanilla criteria listening here are not modelled: the call itself is the event. */
public class CuredZombieVillagerTrigger {
	public void trigger(ServerPlayer player, Zombie zombie, Villager villager) {
	}
}
