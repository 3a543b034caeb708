// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.trading;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/** One trade: costs, result, uses and the price change applied to the first cost. */
public class MerchantOffer {
	private final ItemCost baseCostA;
	private final Optional<ItemCost> costB;
	private final ItemStack result;
	private int uses;
	private final int maxUses;
	private final int xp;
	private final float priceMultiplier;
	private int specialPriceDiff;

	public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses,
			int xp, float priceMultiplier) {
		this.baseCostA = baseCostA;
		this.costB = costB;
		this.result = result;
		this.uses = uses;
		this.maxUses = maxUses;
		this.xp = xp;
		this.priceMultiplier = priceMultiplier;
	}

	public ItemStack getBaseCostA() {
		return baseCostA.itemStack();
	}

	public ItemStack getResult() {
		return result;
	}

	public int getUses() {
		return uses;
	}

	public int getXp() {
		return xp;
	}

	public void addToSpecialPriceDiff(int diff) {
		specialPriceDiff += diff;
	}

	public void resetSpecialPriceDiff() {
		specialPriceDiff = 0;
	}
}
