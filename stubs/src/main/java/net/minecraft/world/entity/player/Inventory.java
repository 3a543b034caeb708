// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A player's slots: 0-8 hotbar, 9-35 main, 36-39 armour, 40 offhand. */
public class Inventory {
	public static final int SIZE = 41;
	public static final int MAIN = 36;
	public static final int OFFHAND = 40;

	public final Player player;
	private final List<ItemStack> items = new ArrayList<>();
	private int selected;

	public Inventory(Player player) {
		this.player = player;
		for (int i = 0; i < SIZE; i++) items.add(ItemStack.EMPTY);
	}

	public int getContainerSize() {
		return SIZE;
	}

	public ItemStack getItem(int slot) {
		return items.get(slot);
	}

	public void setItem(int slot, ItemStack stack) {
		items.set(slot, stack);
	}

	public ItemStack getSelectedItem() {
		return items.get(selected);
	}

	public int getSelectedSlot() {
		return selected;
	}

	/**
	 * Does nothing here; Minecraft increments the inventory's change counter.
	 */
	public void setChanged() {
	}

	public int countItem(Item item) {
		int n = 0;
		for (ItemStack s : items) if (!s.isEmpty() && s.is(item)) n += s.getCount();
		return n;
	}

	public int findSlotMatchingItem(ItemStack stack) {
		for (int i = 0; i < MAIN; i++) {
			ItemStack s = items.get(i);
			if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return i;
		}
		return -1;
	}

	public ItemStack removeItem(int slot, int count) {
		ItemStack s = items.get(slot);
		if (s.isEmpty()) return ItemStack.EMPTY;
		ItemStack taken = s.copyWithCount(Math.min(count, s.getCount()));
		s.shrink(taken.getCount());
		if (s.isEmpty()) items.set(slot, ItemStack.EMPTY);
		return taken;
	}

	/** Merges into matching stacks of the main slots, then into empty ones; false if some is left. */
	public boolean add(ItemStack stack) {
		// Minecraft first fills the selected and offhand stacks and returns true once any items
		// were taken; this stub fills main slots only.
		if (stack.isEmpty()) return false;
		for (int i = 0; i < MAIN && !stack.isEmpty(); i++) {
			ItemStack s = items.get(i);
			if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < s.getMaxStackSize()) {
				int move = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
				s.grow(move);
				stack.shrink(move);
			}
		}
		for (int i = 0; i < MAIN && !stack.isEmpty(); i++) {
			if (items.get(i).isEmpty()) {
				int move = Math.min(stack.getCount(), stack.getMaxStackSize());
				items.set(i, stack.copyWithCount(move));
				stack.shrink(move);
			}
		}
		return stack.isEmpty();
	}
}
