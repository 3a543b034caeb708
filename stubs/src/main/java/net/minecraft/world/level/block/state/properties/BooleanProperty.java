// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public final class BooleanProperty extends Property<Boolean> {
	private BooleanProperty(String name) {
		super(name);
	}

	public static BooleanProperty create(String name) {
		return new BooleanProperty(name);
	}

	@Override
	public List<Boolean> getPossibleValues() {
		return List.of(true, false);
	}
}
