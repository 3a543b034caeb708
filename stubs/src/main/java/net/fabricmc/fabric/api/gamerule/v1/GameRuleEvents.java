// Stand-in for Fabric API (not served here): only the members this mod calls.
package net.fabricmc.fabric.api.gamerule.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.gamerules.GameRule;

public final class GameRuleEvents {
	private static final Map<GameRule<?>, Event<?>> CHANGE = new HashMap<>();

	private GameRuleEvents() {
	}

	/** Fired by {@code GameRules.set} after the rule's value changed. */
	@SuppressWarnings("unchecked")
	public static <T> Event<ChangeCallback<T>> changeCallback(GameRule<T> rule) {
		return (Event<ChangeCallback<T>>) CHANGE.computeIfAbsent(rule, r -> GameRuleEvents.<T>create());
	}

	@SuppressWarnings("unchecked")
	private static <T> Event<ChangeCallback<T>> create() {
		Class<ChangeCallback<T>> type = (Class<ChangeCallback<T>>) (Class<?>) ChangeCallback.class;
		return EventFactory.createArrayBacked(type, listeners -> (value, server) -> {
			for (ChangeCallback<T> l : listeners) l.onChange(value, server);
		});
	}

	@FunctionalInterface
	public interface ChangeCallback<T> {
		void onChange(T value, MinecraftServer server);
	}
}
