// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.gamerule.v1.GameRuleEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/** The value of each rule; a rule never set reads as its default. */
public class GameRules {
	public static final GameRule<Boolean> ADVANCE_TIME =
			new GameRule<>(Identifier.withDefaultNamespace("advance_time"), GameRuleCategory.UPDATES, true);

	private final Map<GameRule<?>, Object> values = new HashMap<>();

	@SuppressWarnings("unchecked")
	public <T> T get(GameRule<T> rule) {
		return values.containsKey(rule) ? (T) values.get(rule) : rule.defaultValue();
	}

	public <T> void set(GameRule<T> rule, T value, MinecraftServer server) {
		T old = get(rule);
		values.put(rule, value);
		if (!old.equals(value)) GameRuleEvents.changeCallback(rule).invoker().onChange(value, server);
	}
}
