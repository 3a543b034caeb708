// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.advancements.triggers;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.alchemy.Potion;

/** Fired when a player takes a brewed potion out of a brewing stand. Vanilla criteria listening here are not modelled: the call itself is the event. */
public class BrewedPotionTrigger {
	public void trigger(ServerPlayer player, Holder<Potion> potion) {
	}
}
