/*
 * Implements the pet egg item, whose pet type is read from a data component on the stack. That
 * type drives its name, tooltip and right-click behaviour, and an egg without one falls back to
 * defaults. On the server, right-click first checks the player's guild rank, then tries to unlock
 * the pet, and uses up one egg only if the unlock succeeds.
 */
package de.norteno.item;

import de.norteno.ModItems;
import de.norteno.pet.Guild;
import de.norteno.pet.PetManager;
import de.norteno.pet.PetType;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Pet egg: right-click to unlock the pet stamped on it.
 */
public class PetEggItem extends Item {
    public PetEggItem(Properties props) { super(props); }

    /** The pet this egg unlocks, or null for an unstamped egg. */
    public static PetType typeOf(ItemStack stack) {
        // Reads the PET component from the stack and resolves it through PetType.byId.
        return PetType.byId(stack.get(ModItems.PET));
    }

    @Override
    public Component getName(ItemStack stack) {
        PetType t = typeOf(stack);
        // An unstamped egg keeps the item's default name.
        if (t == null) return super.getName(stack);
        // Puts the pet's display name into the translated name and colours it with the pet's
        // colour.
        return Component.translatable("item.mcpets.pet_egg.named", t.displayName()).withStyle(t.color);
    }

    /** Eggs always glint. */
    @Override
    public boolean isFoil(ItemStack stack) { return true; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        PetType t = typeOf(stack);
        // An unstamped egg shows one grey line and skips the four lines below.
        if (t == null) {
            tooltip.accept(Component.translatable("tooltip.mcpets.egg.empty").withStyle(ChatFormatting.GRAY));
            return;
        }
        tooltip.accept(Component.translatable("tooltip.mcpets.egg.flavor").withStyle(ChatFormatting.GRAY));
        tooltip.accept(t.description().withStyle(ChatFormatting.DARK_GRAY));
        tooltip.accept(t.rarity.petLabel().withStyle(t.color, ChatFormatting.BOLD));
        tooltip.accept(Component.translatable("tooltip.mcpets.egg.use").withStyle(ChatFormatting.YELLOW));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        PetType type = typeOf(stack);
        // PASS leaves the click free for other handling on both sides.
        if (type == null) return InteractionResult.PASS; // empty egg does nothing

        // Checks and unlocking happen only on the server; the client falls through to SUCCESS.
        if (player instanceof ServerPlayer sp) {
            // The player's guild rank must be high enough for this pet.
            Guild.Rank need = Guild.neededRank(sp.level().getServer(), PetManager.data(sp), type);
            // A non-null rank means the player is below what this pet needs, so the egg is refused
            // and kept.
            if (need != null) {
                PetManager.msg(sp, Guild.blockedMessage(sp, PetManager.data(sp), type, need, false).copy().withStyle(ChatFormatting.RED));
                return InteractionResult.FAIL;
            }
            // The rank check comes first, so a refused egg is never consumed; unlock returning
            // false means the pet is already owned.
            if (PetManager.unlock(sp, type)) {
                // Consumes exactly one egg from the held stack, and only after a successful
                // unlock.
                stack.consume(1, player);
            } else {
                PetManager.msg(sp, Component.translatable("msg.mcpets.already_owned").withStyle(ChatFormatting.RED));
                return InteractionResult.FAIL;
            }
        }
        return InteractionResult.SUCCESS;
    }
}
