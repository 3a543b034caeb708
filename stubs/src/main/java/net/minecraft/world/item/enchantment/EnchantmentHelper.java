// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Reads and writes the enchantment components of stacks. */
public final class EnchantmentHelper {
	private EnchantmentHelper() {}

	public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
		ItemEnchantments e = stack.get(DataComponents.ENCHANTMENTS);
		return e == null ? 0 : e.getLevel(enchantment);
	}

	/** An enchanted book storing the one enchantment. */
	public static ItemStack createBook(EnchantmentInstance instance) {
		ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
		book.set(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY.with(instance.enchantment(), instance.level()));
		return book;
	}
}
