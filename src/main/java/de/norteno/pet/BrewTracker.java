package de.norteno.pet;

import de.norteno.mixin.BrewingStandMenuAccess;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;

/**
 * Remembers, per brewing stand (dimension + position), which of its three slots hold
 * freshly brewed potions, so each of them can be taken once.
 */
public final class BrewTracker {

    /**
     * The dimension is part of the key, so stands at the same position in different dimensions are
     * tracked separately.
     */
    private record Key(ResourceKey<Level> dim, long pos) {}

    /**
     * Per stand, three slots, each holding the potion id of a fresh brew or null. The map lives
     * only in memory, and entries leave it only through clearAll.
     */
    private static final Map<Key, String[]> FRESH = new HashMap<>();

    private BrewTracker() {}

    /** Registry path of the stack's potion; null when the stack is empty or holds no potion. */
    public static String potionId(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        PotionContents pc = stack.get(DataComponents.POTION_CONTENTS);
        if (pc == null) {
            return null;
        }
        return pc.potion()
                .flatMap(Holder::unwrapKey)
                .map(key -> key.identifier().getPath())
                .orElse(null);
    }

    /** Per-slot signature of a stand's three slots (potion type + count). */
    public static String[] snapshot(ItemStack bottle0, ItemStack bottle1, ItemStack bottle2) {
        // A null potion id becomes the text "null" here, so empty and non-potion slots still
        // compare by count.
        return new String[]{
                potionId(bottle0) + "|" + bottle0.getCount(),
                potionId(bottle1) + "|" + bottle1.getCount(),
                potionId(bottle2) + "|" + bottle2.getCount()
        };
    }

    /**
     * Called after a brew: every non-empty slot whose signature changed is recorded
     * as holding a fresh potion of its current type.
     */
    public static void brewed(Level level, BlockPos pos, String[] before,
                              ItemStack bottle0, ItemStack bottle1, ItemStack bottle2) {
        ItemStack[] now = {bottle0, bottle1, bottle2};
        // The entry is created even when before is null, leaving a stand with three null slots.
        String[] fresh = FRESH.computeIfAbsent(new Key(level.dimension(), pos.asLong()),
                k -> new String[3]);
        for (int i = 0; i < 3; i++) {
            String after = potionId(now[i]) + "|" + now[i].getCount();
            // With no before snapshot nothing is marked. A slot that emptied or stayed unchanged
            // keeps any earlier mark.
            if (before != null && !after.equals(before[i]) && !now[i].isEmpty()) {
                // This overwrites an unconsumed mark from an earlier brew in the same slot.
                fresh[i] = potionId(now[i]);
            }
        }
    }

    /** Forgets all recorded brews. */
    public static void clearAll() {
        FRESH.clear();
    }

    /**
     * Consumes one fresh potion with the given id from the brewing stand the player has
     * open; false when none is recorded.
     */
    public static boolean take(ServerPlayer p, String potionId) {
        if (potionId == null || !(p.containerMenu instanceof BrewingStandMenu menu)) {
            return false;
        }
        // The stand is reached through the menu accessor. A block entity without a level has no
        // dimension for the key.
        if (!(((BrewingStandMenuAccess) menu).mcpets$stand() instanceof BrewingStandBlockEntity be)
                || be.getLevel() == null) {
            return false;
        }
        String[] fresh = FRESH.get(new Key(be.getLevel().dimension(), be.getBlockPos().asLong()));
        if (fresh == null) {
            return false;
        }
        // The first slot with a matching id is consumed, so one call takes exactly one potion.
        // Marks are not checked against the slot's current contents.
        for (int i = 0; i < 3; i++) {
            if (potionId.equals(fresh[i])) {
                fresh[i] = null;
                return true;
            }
        }
        return false;
    }
}
