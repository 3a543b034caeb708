// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.advancements.triggers;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.ItemStack;

/** Fired when a player completes a trade. Vanilla criteria listening here are not modelled: the call itself is the event. */
public class TradeTrigger {
	public void trigger(ServerPlayer player, AbstractVillager villager, ItemStack stack) {
	}
}
