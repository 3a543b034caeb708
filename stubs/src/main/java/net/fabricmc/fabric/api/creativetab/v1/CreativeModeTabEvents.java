// Stand-in for Fabric API (not served here): only the members this mod calls.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;

public final class CreativeModeTabEvents {
	private static final Map<ResourceKey<CreativeModeTab>, Event<ModifyOutput>> MODIFY = new HashMap<>();

	private CreativeModeTabEvents() {
	}

	/** One event per tab; fired when that tab's contents are built, to add entries. */
	public static Event<ModifyOutput> modifyOutputEvent(ResourceKey<CreativeModeTab> tab) {
		return MODIFY.computeIfAbsent(tab, k -> EventFactory.createArrayBacked(ModifyOutput.class, listeners -> output -> {
			for (ModifyOutput l : listeners) l.modifyOutput(output);
		}));
	}

	@FunctionalInterface
	public interface ModifyOutput {
		void modifyOutput(CreativeModeTab.Output output);
	}
}
