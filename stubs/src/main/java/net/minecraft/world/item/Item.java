// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** An item kind: its id, name key, stack size, rarity and default components. */
public class Item {
	private final ResourceKey<Item> key;
	private final String descriptionId;
	private final int maxStackSize;
	private final Rarity rarity;
	private final Map<DataComponentType<?>, Object> components;

	public Item(Properties properties) {
		if (properties.key == null) throw new IllegalStateException("Item id not set");
		this.key = properties.key;
		this.descriptionId = (properties.blockPrefix ? "block." : "item.")
				+ key.identifier().getNamespace() + "." + key.identifier().getPath().replace('/', '.');
		this.maxStackSize = properties.maxStackSize;
		this.rarity = properties.rarity;
		this.components = Map.copyOf(properties.components);
	}

	public String getDescriptionId() {
		return descriptionId;
	}

	public Component getName(ItemStack stack) {
		return Component.translatable(descriptionId);
	}

	/**
	 * Always false in this stub, whereas the game's Item.isFoil returns true for an enchanted
	 * stack, so enchanted stacks get no glint here.
	 */
	public boolean isFoil(ItemStack stack) {
		return false;
	}

	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> tooltip, TooltipFlag flag) {
	}

	/**
	 * Always PASS in this stub and the stack's components are ignored, whereas the game's Item.use
	 * starts eating or drinking an item that has a consumable component.
	 */
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		return InteractionResult.PASS;
	}

	public int getDefaultMaxStackSize() {
		return maxStackSize;
	}

	/** The default value of a component on stacks of this item, or null. */
	@SuppressWarnings("unchecked")
	<T> T defaultComponent(DataComponentType<T> type) {
		return (T) components.get(type);
	}

	@Override
	public String toString() {
		return key.identifier().toString();
	}

	/** What a tooltip is built for; the stand-in passes nothing in it. */
	public interface TooltipContext {
	}

	public static class Properties {
		private ResourceKey<Item> key;
		private boolean blockPrefix;
		private int maxStackSize = 64;
		private Rarity rarity = Rarity.COMMON;
		private final Map<DataComponentType<?>, Object> components = new HashMap<>();

		public Properties setId(ResourceKey<Item> key) {
			this.key = key;
			return this;
		}

		public Properties stacksTo(int size) {
			this.maxStackSize = size;
			return this;
		}

		public Properties rarity(Rarity rarity) {
			this.rarity = rarity;
			return this;
		}

		public <T> Properties component(DataComponentType<T> type, T value) {
			components.put(type, value);
			return this;
		}

		public Properties useBlockDescriptionPrefix() {
			this.blockPrefix = true;
			return this;
		}
	}
}
