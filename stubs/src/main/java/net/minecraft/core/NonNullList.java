// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core;

import java.util.ArrayList;

/** A fixed-size list whose empty slots hold a default value instead of null. */
public class NonNullList<E> extends ArrayList<E> {
	private NonNullList(java.util.Collection<E> items) {
		super(items);
	}

}
