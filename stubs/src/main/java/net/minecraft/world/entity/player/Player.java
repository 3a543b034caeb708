// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A player: inventory, experience, item cooldowns and the open menu. */
public class Player extends LivingEntity {
	private final Inventory inventory = new Inventory(this);
	private final ItemCooldowns cooldowns = new ItemCooldowns();
	public final InventoryMenu inventoryMenu = new InventoryMenu();
	public AbstractContainerMenu containerMenu = inventoryMenu;
	private final String name;
	public int experienceLevel;
	public int totalExperience;
	public float experienceProgress;

	protected Player(Level level, String name, UUID id) {
		super(EntityTypes.PLAYER, level);
		this.name = name;
		setUUID(id);
	}

	/** The player's name, as in its game profile. */
	public String getGameProfileName() {
		return name;
	}

	@Override
	public Component getName() {
		return Component.literal(name);
	}

	@Override
	public void tick() {
		cooldowns.tick();
		super.tick();
	}

	/** The hands are slots of the inventory. */
	@Override
	public ItemStack getItemBySlot(EquipmentSlot slot) {
		if (slot == EquipmentSlot.MAINHAND) return inventory.getSelectedItem();
		if (slot == EquipmentSlot.OFFHAND) return inventory.getItem(Inventory.OFFHAND);
		return super.getItemBySlot(slot);
	}

	@Override
	public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
		if (slot == EquipmentSlot.MAINHAND) inventory.setItem(inventory.getSelectedSlot(), stack);
		else if (slot == EquipmentSlot.OFFHAND) inventory.setItem(Inventory.OFFHAND, stack);
		else super.setItemSlot(slot, stack);
	}

	/** Closes the open menu (as when the client closes its screen) and goes back to the inventory. */
	public void closeContainer() {
		containerMenu.removed(this);
		containerMenu = inventoryMenu;
	}

	public Inventory getInventory() {
		return inventory;
	}

	public ItemCooldowns getCooldowns() {
		return cooldowns;
	}

	public boolean isCreative() {
		return false;
	}

	public boolean isSpectator() {
		return false;
	}

	/** True only for the player this client plays as. */
	public boolean isLocalPlayer() {
		return false;
	}

	public boolean hasInfiniteMaterials() {
		return isCreative();
	}

	/** Points needed to go from the current level to the next. */
	public int getXpNeededForNextLevel() {
		if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
		if (experienceLevel >= 15) return 37 + (experienceLevel - 15) * 5;
		return 7 + experienceLevel * 2;
	}

	public void giveExperiencePoints(int amount) {
		experienceProgress += (float) amount / getXpNeededForNextLevel();
		totalExperience = Math.max(0, totalExperience + amount);
		while (experienceProgress < 0) {
			float points = experienceProgress * getXpNeededForNextLevel();
			if (experienceLevel > 0) {
				experienceLevel--;
				experienceProgress = 1 + points / getXpNeededForNextLevel();
			} else {
				experienceProgress = 0;
			}
		}
		while (experienceProgress >= 1) {
			experienceProgress = (experienceProgress - 1) * getXpNeededForNextLevel();
			experienceLevel++;
			experienceProgress /= getXpNeededForNextLevel();
		}
	}

	/** Throws the stack from eye height into the level. */
	public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
		if (stack.isEmpty()) return null;
		ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
		item.setThrower(this);
		item.setPickUpDelay(40);
		level().addFreshEntity(item);
		return item;
	}

	/** The block looked at within {@code distance}, or a miss. */
	public HitResult pick(double distance, float partialTicks, boolean fluids) {
		Vec3 from = getEyePosition();
		Vec3 to = from.add(getLookAngle().scale(distance));
		return level().clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
	}

	/** Counted by server players; other players keep no statistics. */
	public void awardStat(Stat<?> stat, int amount) {
	}
}
