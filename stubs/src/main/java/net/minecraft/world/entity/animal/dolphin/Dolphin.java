// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.animal.dolphin;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Dolphin extends AgeableMob {
	public Dolphin(EntityType<? extends Dolphin> type, Level level) {
		super(type, level);
	}

	/** A dolphin eats one fish it is handed. */
	@Override
	protected InteractionResult mobInteract(Player player, InteractionHand hand) {
		ItemStack held = player.getItemInHand(hand);
		if (held.is(ItemTags.FISHES)) {
			held.consume(1, player);
			return InteractionResult.SUCCESS;
		}
		return super.mobInteract(player, hand);
	}

	public boolean canAttack(LivingEntity target) {
		return target.canBeSeenAsEnemy();
	}
}
