// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob {
	private Player tradingPlayer;
	protected MerchantOffers offers;

	protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
		super(type, level);
	}

	public void setTradingPlayer(Player player) {
		this.tradingPlayer = player;
	}

	public Player getTradingPlayer() {
		return tradingPlayer;
	}

	public boolean isTrading() {
		return tradingPlayer != null;
	}

	public MerchantOffers getOffers() {
		// New offers stay empty here, while Minecraft fills them with trades.
		if (offers == null) offers = new MerchantOffers();
		return offers;
	}

	public void setOffers(MerchantOffers offers) {
		this.offers = offers;
	}

	/** Opens the merchant menu: the player trades until the menu is closed. */
	public void openTradingScreen(Player player, Component title, int level) {
		setTradingPlayer(player);
		// A bare menu, not Minecraft's merchant menu; closing it clears the trading player.
		player.containerMenu = new AbstractContainerMenu() {
			@Override
			public void removed(Player p) {
				setTradingPlayer(null);
			}
		};
	}

	public boolean showProgressBar() {
		return true;
	}
}
