// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Arrays;

/** A fixed-size list whose empty slots hold a default value instead of null. */
public class NonNullList<E> extends ArrayList<E> {
	private NonNullList(java.util.Collection<E> items) {
		super(items);
	}

	@SuppressWarnings("unchecked")
	public static <E> NonNullList<E> withSize(int size, E defaultValue) {
		Object[] a = new Object[size];
		Arrays.fill(a, defaultValue);
		return new NonNullList<>(Arrays.asList((E[]) a));
	}
}
