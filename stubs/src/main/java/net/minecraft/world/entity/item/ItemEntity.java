// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A dropped item stack, with who threw it and its pickup delay. */
public class ItemEntity extends Entity implements de.norteno.mixin.ItemEntityAccess {
	private ItemStack item = ItemStack.EMPTY;
	private EntityReference<Entity> thrower;
	private int pickupDelay;

	public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
		super(type, level);
	}

	public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
		this(EntityTypes.ITEM, level);
		setPos(x, y, z);
		setItem(stack);
	}

	public ItemStack getItem() {
		return item;
	}

	public void setItem(ItemStack stack) {
		this.item = stack;
	}

	public void setThrower(Entity thrower) {
		this.thrower = thrower == null ? null : new EntityReference<>(thrower);
	}

	/** The entity that threw the item, when it is still around. */
	public Entity getOwner() {
		return EntityReference.getEntity(thrower, level());
	}

	@Override
	public EntityReference<Entity> mcpets$thrower() {
		return thrower;
	}

	public void setNoPickUpDelay() {
		pickupDelay = 0;
	}

	public void setPickUpDelay(int ticks) {
		pickupDelay = ticks;
	}

	public boolean hasPickUpDelay() {
		return pickupDelay > 0;
	}

	@Override
	public void tick() {
		super.tick();
		if (pickupDelay > 0) pickupDelay--;
	}
}
