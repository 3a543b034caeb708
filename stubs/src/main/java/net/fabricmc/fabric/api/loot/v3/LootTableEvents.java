// Stand-in for Fabric API (not served here): only the members this mod calls.
package net.fabricmc.fabric.api.loot.v3;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

public final class LootTableEvents {
	private LootTableEvents() {
	}

	/** Fired with the drops a loot table rolled; listeners may change the list in place. */
	public static final Event<ModifyDrops> MODIFY_DROPS = EventFactory.createArrayBacked(ModifyDrops.class, listeners -> (table, context, drops) -> {
		for (ModifyDrops l : listeners) l.modifyLootTableDrops(table, context, drops);
	});

	@FunctionalInterface
	public interface ModifyDrops {
		void modifyLootTableDrops(Holder<LootTable> table, LootContext context, List<ItemStack> drops);
	}
}
