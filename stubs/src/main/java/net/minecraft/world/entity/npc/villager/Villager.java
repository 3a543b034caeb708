// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.npc.villager;

import com.google.common.collect.ImmutableSet;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
	/** The jobless profession every villager starts with. */
	private static final Holder<VillagerProfession> NONE = Registry.registerForHolder(BuiltInRegistries.VILLAGER_PROFESSION,
			Identifier.withDefaultNamespace("none"), new VillagerProfession(Component.translatable("entity.minecraft.villager.none"),
					h -> false, h -> false, ImmutableSet.of(), ImmutableSet.of(), null, Int2ObjectMap.ofEntries()));

	private int villagerXp;
	private VillagerData villagerData = new VillagerData(NONE, 1);

	public Villager(EntityType<? extends Villager> type, Level level) {
		super(type, level);
	}

	public VillagerData getVillagerData() {
		return villagerData;
	}

	public void setVillagerData(VillagerData data) {
		this.villagerData = data;
	}

	/** Frees a job site / home / meeting point: the villager forgets it. */
	public void releasePoi(MemoryModuleType<GlobalPos> type) {
		getBrain().eraseMemory(type);
	}

	/** Special prices (gossip, hero of the village) are not modelled. */
	private void updateSpecialPrices(Player player) {
	}

	protected void rewardTradeXp(MerchantOffer offer) {
		this.villagerXp += offer.getXp();
	}
}
