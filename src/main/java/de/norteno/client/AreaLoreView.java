/*
 * Reads the client's cached expedition lore and renders one area's collection as a grid of stages.
 * lore finds the block for an area id, maxStage and found summarise its loot entries, and grid
 * draws rows 1 through maxStage, putting each entry in the row of its tier and returning a tooltip
 * for the entry under the mouse. All three helpers accept a null block.
 */
package de.norteno.client;

import de.norteno.net.Network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

final class AreaLoreView {
    /**
     * Colours are ARGB with full alpha; grid uses GOLD for stage numbers the player has reached
     * and MUTED for the rest.
     */
    static final int GOLD = 0xFFF0C850, TEXT = 0xFFF0E6D2, MUTED = 0xFFB8A888;

    /**
     * Outline colours indexed by rarity; grid clamps the rarity to at most 2, so higher rarities
     * reuse the last colour, and RARITY_TEXT is indexed the same way.
     */
    private static final int[] RARITY =
            {0xFF969696, 0xFF55AAFF, 0xFFC060FF};
    private static final ChatFormatting[] RARITY_TEXT =
            {ChatFormatting.GRAY, ChatFormatting.AQUA, ChatFormatting.LIGHT_PURPLE};

    private AreaLoreView() {}

    /** The lore block for an area (or null). */
    static Network.AreaLore lore(String area) {
        // Linear scan of the cached lore blocks: the first block whose id matches is returned, or
        // null if none does.
        for (var l : ClientPetState.expeditions.lore()) if (l.id().equals(area)) return l;
        return null;
    }

    /** The highest stage any entry sits at. */
    static int maxStage(Network.AreaLore lore) {
        // Starting at 1 means a null block, or one with no loot, still yields one row in grid.
        int m = 1;
        if (lore != null) for (var s : lore.loot()) m = Math.max(m, s.tier());
        return m;
    }

    /** Discovered entries, for the collection counter. */
    static int found(Network.AreaLore lore) {
        int n = 0;
        // An entry counts as discovered when its item id string is non-empty, the same test grid
        // uses.
        if (lore != null) for (var s : lore.loot()) if (!s.item().isEmpty()) n++;
        return n;
    }

    /**
     * Draws the stage grid — one row per stage up to the highest one, the
     * stage's finds left to right, undiscovered entries as a muted "?". Returns
     * the tooltip for a hovered entry (null otherwise).
     */
    static List<Component> grid(GuiGraphicsExtractor g, Network.AreaLore lore, int stage,
                                int x, int y, int slot, int step, int mx, int my) {
        if (lore == null) return null;
        List<Component> tip = null;
        int max = maxStage(lore);
        // Rows run from 1 to maxStage whatever stage is passed. With stage 2 and max 3, rows 1 and
        // 2 get gold numbers and row 3 gets a muted one.
        for (int st = 1; st <= max; st++) {
            // Rows sit step pixels apart, so with y 40 and step 20, stage 3 lands at 80.
            int ry = y + (st - 1) * step;
            boolean reached = st <= stage;
            // The (slot - 7) / 2 offset lowers the number within a slot-high row, for example by 5
            // for slot 18; the question mark uses the same offset.
            ExpText.draw(g, String.valueOf(st), x, ry + (slot - 7) / 2,
                    reached ? GOLD : MUTED, false);
            int i = 0;
            for (var s : lore.loot()) {
                if (s.tier() != st) continue;
                // Columns start 8 pixels right of the stage number and advance by step for each
                // entry of this tier, counted by i rather than by the loot index.
                int sx = x + 8 + i * step;
                i++;
                boolean known = !s.item().isEmpty();
                g.fill(sx, ry, sx + slot, ry + slot, 0xFF18120C);
                g.outline(sx, ry, slot, slot, known ? RARITY[Math.min(2, s.rarity())] : 0xFF463A2C);
                var item = known ? new ItemStack(BuiltInRegistries.ITEM.getValue(
                        Identifier.parse(s.item()))) : ItemStack.EMPTY;
                if (known) {
                    // Icons are scaled from 16 pixels to fit inside the 1-pixel outline: slot 18
                    // gives k 1.0, and slot 10 gives 0.5.
                    float k = (slot - 2) / 16f;
                    // Pushing and popping the pose keeps this translate and scale from affecting
                    // later draws.
                    g.pose().pushMatrix();
                    g.pose().translate(sx + 1, ry + 1);
                    g.pose().scale(k, k);
                    g.fakeItem(item, 0, 0);
                    g.pose().popMatrix();
                } else {
                    ExpText.centered(g, Component.literal("?"), sx + slot / 2, ry + (slot - 7) / 2,
                            reached ? 0xFF82705A : 0xFF4B4032);
                }
                // Half-open bounds test; a later matching entry replaces the tooltip, so the last
                // hit is the one returned.
                if (mx >= sx && mx < sx + slot && my >= ry && my < ry + slot) {
                    tip = new ArrayList<>();
                    if (known) {
                        tip.add(item.getHoverName().copy()
                                .withStyle(RARITY_TEXT[Math.min(2, s.rarity())]));
                        tip.add(Component.translatable("gui.mcpets.lore.rarity." + Math.min(2, s.rarity()))
                                .withStyle(RARITY_TEXT[Math.min(2, s.rarity())]));
                    } else {
                        tip.add(Component.translatable("gui.mcpets.lore.unknown")
                                .withStyle(ChatFormatting.GRAY));
                    }
                    // Every tooltip ends with the entry's stage, shown in gold once the player's
                    // stage has reached it.
                    tip.add(Component.translatable("gui.mcpets.lore.from_stage", st)
                            .withStyle(reached ? ChatFormatting.GOLD
                                    : ChatFormatting.DARK_GRAY));
                }
            }
        }
        return tip;
    }
}
