// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.advancements.triggers;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.LootTable;

/** Fired when a player opens a container with a loot table. Vanilla criteria listening here are not modelled: the call itself is the event. */
public class LootTableTrigger {
	public void trigger(ServerPlayer player, ResourceKey<LootTable> lootTable) {
	}
}
