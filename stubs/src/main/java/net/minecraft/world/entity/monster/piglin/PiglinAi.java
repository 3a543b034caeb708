// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.monster.piglin;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class PiglinAi {
	/** The piglin takes the item and holds it in its off hand. */
	protected static void pickUpItem(ServerLevel level, Piglin body, ItemEntity itemEntity) {
		ItemStack stack = itemEntity.getItem();
		itemEntity.discard();
		holdInOffhand(level, body, stack);
	}

	/** An adult piglin takes one gold ingot from the player. */
	protected static InteractionResult mobInteract(ServerLevel level, Piglin body, Player player, InteractionHand hand) {
		ItemStack held = player.getItemInHand(hand);
		if (body.isAdult() && held.is(Items.GOLD_INGOT)) {
			holdInOffhand(level, body, held.split(1));
			return InteractionResult.SUCCESS;
		}
		return InteractionResult.PASS;
	}

	private static void holdInOffhand(ServerLevel level, Piglin body, ItemStack stack) {
		body.setItemSlot(EquipmentSlot.OFFHAND, stack);
	}

	/** Barter loot comes from a loot table, which is not modelled: nothing is given. */
	private static List<ItemStack> getBarterResponseItems(Piglin body) {
		return new ArrayList<>();
	}

	/** Piglin aggression is AI: nobody counts as wearing gold. */
	public static boolean isWearingSafeArmor(LivingEntity target) {
		return false;
	}

	/** Piglin aggression is AI: nothing happens. */
	public static void angerNearbyPiglins(ServerLevel level, Player player, boolean allowSmallAttackRadius) {
	}
}
