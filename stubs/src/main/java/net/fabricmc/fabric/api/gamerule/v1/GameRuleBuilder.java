// Stand-in for Fabric API (not served here): only the members this mod calls.
package net.fabricmc.fabric.api.gamerule.v1;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;

/** Builds a mod game rule: default value, category and (for integers) the allowed range. */
public final class GameRuleBuilder<T> {
	private final T defaultValue;
	private GameRuleCategory category = GameRuleCategory.MISC;
	private int min = Integer.MIN_VALUE;
	private int max = Integer.MAX_VALUE;

	private GameRuleBuilder(T defaultValue) {
		this.defaultValue = defaultValue;
	}

	public static GameRuleBuilder<Boolean> forBoolean(boolean defaultValue) {
		return new GameRuleBuilder<>(defaultValue);
	}

	public static GameRuleBuilder<Integer> forInteger(int defaultValue) {
		return new GameRuleBuilder<>(defaultValue);
	}

	public GameRuleBuilder<T> range(int min, int max) {
		this.min = min;
		this.max = max;
		return this;
	}

	public GameRuleBuilder<T> category(GameRuleCategory category) {
		this.category = category;
		return this;
	}

	public GameRule<T> buildAndRegister(Identifier id) {
		if (defaultValue instanceof Integer i && (i < min || i > max))
			throw new IllegalArgumentException("Default of game rule " + id + " is outside " + min + ".." + max);
		return new GameRule<>(id, category, defaultValue);
	}
}
