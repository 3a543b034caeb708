// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.component;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Block state property values a block item applies to the block it places. */
public final class BlockItemStateProperties {
	public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());

	private final Map<Property<?>, Comparable<?>> values;

	private BlockItemStateProperties(Map<Property<?>, Comparable<?>> values) {
		this.values = values;
	}

	public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, T value) {
		Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
		next.put(property, value);
		return new BlockItemStateProperties(Map.copyOf(next));
	}

	@SuppressWarnings("unchecked")
	public <T extends Comparable<T>> T get(Property<T> property) {
		return (T) values.get(property);
	}

	/** The state with these property values set. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public BlockState apply(BlockState state) {
		for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
			state = state.setValue((Property) e.getKey(), (Comparable) e.getValue());
		}
		return state;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BlockItemStateProperties p && p.values.equals(values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}
}
