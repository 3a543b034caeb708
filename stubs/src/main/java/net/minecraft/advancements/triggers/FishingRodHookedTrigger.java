// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.advancements.triggers;

import java.util.Collection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;

/** Fired when a player reels in a catch. Vanilla criteria listening here are not modelled: the call itself is the event. */
public class FishingRodHookedTrigger {
	public void trigger(ServerPlayer player, ItemStack rod, FishingHook hook, Collection<ItemStack> items) {
	}
}
