/*
 * Draws a centred expedition-leader panel and turns clicks into action payloads sent with
 * ClientPlayNetworking; it never changes pet state locally. Each frame it reads ClientPetState and
 * shows either the list of running expeditions or, when the guild is enabled, a second storage tab
 * with the retinue cards and a grid of stored pets. Drawing and click handling rebuild the same
 * ordered lists, so a row or cell index means the same pet in both. The static tab and retinueSel
 * fields hold the selection, and init must set left and top before any drawing or hit test.
 */
package de.norteno.client;

import de.norteno.ExpeditionLeader;
import de.norteno.ModItems;
import de.norteno.net.Network;
import de.norteno.pet.Guild;
import de.norteno.pet.GuildHall;
import de.norteno.pet.Loans;
import de.norteno.pet.PetType;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

/**
 * Expedition leader screen: running expeditions that can be rushed with marks and, with the guild enabled, the pet
 * storage. A portrait of the leader sits to the left.
 */
public class LeaderScreen extends Screen {

    /**
     * Panel size in pixels; every other coordinate here is relative to the panel origin (left,
     * top).
     */
    private static final int W = 320, H = 210, TITLE_Y = 40;
    private static final int TITLE_X = 96, TITLE_W = 186;
    private static final int ROW_X = 88, ROW_Y = 56, ROW_W = 208, ROW_H = 32, ROW_STEP = 32;
    private static final int TEXT_X = 38, RIGHT = 193;
    private static final int PORTRAIT_X = 27, PORTRAIT_Y = 63, PORTRAIT = 44;
    private static final int CLOSE_X = 291, CLOSE_Y = 17, CLOSE_W = 26, CLOSE_H = 25;

    /**
     * ARGB colours with full alpha in the top byte.
     */
    private static final int TEXT = 0xFFF0E6D2, GOLD = 0xFFF0C850, MUTED = 0xFFB8A888;
    private static final int GREEN = 0xFF7CCB5A, RED = 0xFFE06A5A, INK = 0xFF4A2C14;

    /**
     * Panel origin set in init; in() and every draw call add it to panel-relative offsets.
     */
    private int left, top;

    public LeaderScreen() {
        super(Component.translatable("entity.mcpets.villager.expedition_leader"));
    }

    /**
     * For example, tex("leader", "portrait") gives mcpets:textures/gui/leader/portrait.png.
     */
    private static Identifier tex(String dir, String name) {
        return Identifier.fromNamespaceAndPath("mcpets", "textures/gui/" + dir + "/" + name + ".png");
    }

    private void blit(GuiGraphicsExtractor g, Identifier id, int x, int y, int w, int h) {
        // UV runs 0 to 1 on both axes, so the whole texture is stretched onto the w by h
        // rectangle.
        g.blit(id, x, y, x + w, y + h, 0, 1, 0, 1);
    }

    @Override
    protected void init() {
        // Centres the panel, e.g. a 480-wide screen gives left = (480 - 320) / 2 = 80; a window
        // smaller than the panel gives a negative origin.
        left = (width - W) / 2;
        top = (height - H) / 2;
        int price = GuildHall.MAP_PRICE;
        // Sits under the portrait at (left + 19, top + 115). The payload carries an empty
        // argument; the price only feeds the label and tooltip.
        mapButton = new ExpButton(left + PORTRAIT_X - 8, top + PORTRAIT_Y + PORTRAIT + 8, 60, 16,
                Component.translatable("gui.mcpets.leader.guild_map", price), ExpButton.Style.BRASS,
                b -> ClientPlayNetworking.send(new Network.ActionPayload(Network.ActionPayload.GUILD_MAP, "")));
        mapButton.setTooltip(Tooltip.create(Component.translatable("gui.mcpets.leader.guild_map_hint", price)));
        addRenderableWidget(mapButton);
    }

    /**
     * Assigned in init, which is why rendering checks it for null.
     */
    private ExpButton mapButton;

    /**
     * Half-open hit test on a panel-relative rectangle, e.g. the close box covers x from left +
     * 291 up to, but not including, left + 317.
     */
    private boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= left + x && mx < left + x + w && my >= top + y && my < top + y + h;
    }

    /**
     * Pets leading an expedition with a non-empty target, in PetType order; rendering and clicking
     * both call this, so row i is the same pet in both.
     */
    private static List<PetType> running() {
        List<PetType> out = new ArrayList<>();
        for (PetType t : PetType.values()) {
            Network.Entry e = ClientPetState.pets.get(t.id);
            if (e != null && e.exped().lead() && !e.exped().target().isEmpty()) out.add(t);
        }
        return out;
    }

    /** Expedition marks the player carries. */
    private int marks() {
        // No player yet counts as zero marks.
        return minecraft.player == null ? 0 : minecraft.player.getInventory().countItem(ModItems.EXPEDITION_MARK);
    }

    /**
     * For example, rowY(1) = top + 56 + 32 = top + 88.
     */
    private int rowY(int i) {
        return top + ROW_Y + i * ROW_STEP;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The background is drawn first so tabs, rows and widgets paint over it.
        blit(g, tex("leader", "background"), left, top, W, H);

        // Two tabs only when the guild is enabled; otherwise a single page.
        if (tab >= tabs()) tab = 0;
        // The map button belongs to the first tab only and is hidden on the storage page.
        if (mapButton != null) mapButton.visible = tab == 0;
        for (int i = 0; i < tabs(); i++) {
            Component label = tabLabel(i);
            int w = ExpText.width(label), cx = tabCenter(i);
            boolean hover = i != tab && tabHit(mouseX, mouseY, i);
            // The selected tab uses TAB_ON and passes true as the last flag; an unselected tab
            // brightens only while hovered.
            ExpText.draw(g, label, left + cx - w / 2, top + TITLE_Y, i == tab ? TAB_ON : (hover ? TAB_HOVER : TAB_INK), i == tab);
        }
        if (in(mouseX, mouseY, CLOSE_X, CLOSE_Y, CLOSE_W, CLOSE_H))
            blit(g, tex("seer", "close_glow"), left + CLOSE_X + 6, top + CLOSE_Y + 5, 14, 16);
        blit(g, tex("leader", "portrait"), left + PORTRAIT_X, top + PORTRAIT_Y, PORTRAIT, PORTRAIT);

        // Storage page: super draws widgets after the content, and the tooltip is set last so it
        // lies on top; the early return skips the expedition rows.
        if (tab == 1) {
            List<Component> st = drawStorage(g, mouseX, mouseY);
            super.extractRenderState(g, mouseX, mouseY, partialTick);
            if (st != null) g.setTooltipForNextFrame(font, ExpText.wrapTooltip(st, ExpText.TOOLTIP_WIDTH), mouseX, mouseY);
            return;
        }

        List<Component> tip = null;
        List<PetType> list = running();
        int x = left + ROW_X;
        if (list.isEmpty()) {
            // With no expeditions, the intro and "none" paragraphs are wrapped to ROW_W - 40
            // pixels and stacked with 6 extra pixels between them.
            int y = top + ROW_Y + 22;
            for (String key : new String[] { "gui.mcpets.leader.intro", "gui.mcpets.leader.none" }) {
                for (var line : ExpText.split(Component.translatable(key), ROW_W - 40)) {
                    ExpText.draw(g, line, x + 18, y, key.endsWith("none") ? MUTED : TEXT, false);
                    y += ExpText.lineHeight();
                }
                y += 6;
            }
        }
        // At most three rows fit; the third ends at ROW_Y + 96, just above the price list at ROW_Y
        // + 102.
        for (int i = 0; i < Math.min(3, list.size()); i++) {
            PetType t = list.get(i);
            Network.Entry e = ClientPetState.pets.get(t.id);
            Network.Exped ex = e.exped();
            int secs = ClientPetState.expeditionSeconds(t.id);
            Network.ExpTarget area = ClientPetState.target(ex.target());
            // An unknown target area is priced as stage 1.
            int markPrice = ExpeditionLeader.markPrice(area == null ? 1 : area.stage(), secs);
            // Creative mode counts as affordable, which here only changes the colour and the
            // missing-marks line.
            boolean affordable = marks() >= markPrice || isCreative();
            // Zero seconds left means the pet is back, so the row neither highlights nor accepts a
            // rush click.
            boolean can = secs > 0;
            boolean hover = can && in(mouseX, mouseY, ROW_X, ROW_Y + i * ROW_STEP, ROW_W, ROW_H);
            int y = rowY(i);
            blit(g, tex("seer", hover ? "row_hover" : "row"), x, y, ROW_W, ROW_H);
            PetFaces.draw(g, t, x + 5, y + 4, 24);
            Component name = ClientPetState.name(t).copy().withStyle(net.minecraft.ChatFormatting.BOLD);
            // A loan partner is shown by its loan name; otherwise a known PetType partner id is
            // appended, and unknown or empty ids add nothing.
            if (Loans.isLoan(ex.partner()))
                name = name.copy().append(Component.literal(" + ").withStyle(net.minecraft.ChatFormatting.GRAY))
                        .append(Loans.displayName(ex.partner()));
            else if (!ex.partner().isEmpty() && PetType.byId(ex.partner()) != null)
                name = name.copy().append(Component.literal(" + ").withStyle(net.minecraft.ChatFormatting.GRAY))
                        .append(ClientPetState.name(PetType.byId(ex.partner())));
            ExpText.draw(g, name, x + TEXT_X, y + 5, GOLD, false);
            ExpText.draw(g, Component.translatable("expedition.mcpets." + ex.target()), x + TEXT_X, y + 17, TEXT, false);
            // Right-aligned: remaining time above, rush price below.
            if (can) {
                // Both texts end at x + RIGHT, right-aligned by subtracting their width.
                Component time = Component.translatable("gui.mcpets.leader.remaining", ExpeditionScreen.clock(secs));
                ExpText.draw(g, time, x + RIGHT - ExpText.width(time), y + 5, MUTED, false);
                Component cost = Component.translatable("gui.mcpets.leader.rush", markPrice);
                ExpText.draw(g, cost, x + RIGHT - ExpText.width(cost), y + 17, affordable ? GOLD : RED, false);
            } else {
                Component back = Component.translatable("gui.mcpets.leader.back");
                ExpText.draw(g, back, x + RIGHT - ExpText.width(back), y + 17, GREEN, false);
            }
            // Only a hovered row builds a tooltip; with several rows only the one under the mouse
            // can match.
            if (hover) {
                tip = new ArrayList<>();
                tip.add(Component.translatable("gui.mcpets.leader.rush", markPrice).withStyle(net.minecraft.ChatFormatting.GOLD));
                tip.add(Component.translatable("gui.mcpets.leader.rush.hint").withStyle(net.minecraft.ChatFormatting.GRAY));
                if (!affordable) tip.add(Component.translatable("gui.mcpets.leader.missing", markPrice).withStyle(net.minecraft.ChatFormatting.RED));
            }
        }

        // The price list, below the rows.
        Component prices = Component.translatable("gui.mcpets.leader.prices");
        // Fitted into ROW_W - 8 pixels at top + 158, below the three row slots.
        ExpText.fitted(g, prices.getString(), x + 4, top + ROW_Y + 3 * ROW_STEP + 6, ROW_W - 8, GOLD);
        // Widgets are drawn after the rows so the map button covers them, and the tooltip follows.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        if (tip != null) g.setTooltipForNextFrame(font, ExpText.wrapTooltip(tip, ExpText.TOOLTIP_WIDTH), mouseX, mouseY);
    }

    /** Selected tab, kept across openings of the screen. */
    private static int tab = 0;
    /**
     * The guild flag is read each call, so the tab count can change while the screen is open.
     */
    private static int tabs() {
        return ClientPetState.guild.enabled() ? 2 : 1;
    }

    private static Component tabLabel(int i) {
        return Component.translatable(i == 0 ? "gui.mcpets.leader.tab.expeditions" : "gui.mcpets.leader.tab.storage")
                .withStyle(net.minecraft.ChatFormatting.BOLD);
    }

    /** Horizontal centre of a tab label, relative to the panel. */
    private static int tabCenter(int i) {
        // A lone tab is centred at 190; two tabs sit at 148 and 232.
        if (tabs() == 1) return 190;
        return TITLE_X + (i == 0 ? 52 : 136);
    }

    /**
     * Tab label colours: unselected, hovered, selected.
     */
    private static final int TAB_INK = 0xFF7A5A36, TAB_HOVER = 0xFF9C7A50, TAB_ON = 0xFFFFF4DC;
    // Selected retinue card for the swap, or -1.
    private static int retinueSel = -1;

    /**
     * Two cards at x 88 to 190 and 194 to 296; the grid has 11 columns of 18 pixels starting at y
     * 102, each holding a 16-pixel face.
     */
    private static final int SLOT_X = 88, SLOT_Y = 56, SLOT_GAP = 4;
    private static final int SLOT_W = 102, SLOT_H = 28, GRID_Y = 102, CELL = 18, FACE = 16, COLS = 11;

    /**
     * Stored pets in PetType order; drawing and clicking both compute cell k from this same list.
     */
    private static List<PetType> storage() {
        List<PetType> out = new ArrayList<>();
        for (PetType t : PetType.values()) if (ClientPetState.inStorage(t.id)) out.add(t);
        return out;
    }

    /** A pet out on a run or offered on loan cannot be taken out of the hall — say why. */
    private static Component cannotTake(PetType t) {
        // An expedition takes precedence over a loan offer when naming the reason.
        if (ClientPetState.onExpedition(t.id)) return Component.translatable("gui.mcpets.guild.on_expedition");
        if (t.id.equals(ClientPetState.loanOffered)) return Component.translatable("gui.mcpets.exp.offered");
        return null;
    }

    /** The retinue pet a stored pet swaps with: the selected card, else the last one that is not active; empty while a slot is free. */
    private static String swapTarget() {
        // An empty result means a free slot, so a stored pet is taken out instead of swapped.
        List<String> ret = ClientPetState.guild.retinue();
        if (ret.size() < Guild.RETINUE) return "";
        if (retinueSel >= 0 && retinueSel < ret.size()) return ret.get(retinueSel);
        // Example: retinue [a, b] with b active and no selection gives a; if every entry equals
        // the active pet, the last one is used.
        for (int i = ret.size() - 1; i >= 0; i--)
            if (!ret.get(i).equals(ClientPetState.active)) return ret.get(i);
        return ret.get(ret.size() - 1);
    }

    private List<Component> drawStorage(GuiGraphicsExtractor g, int mx, int my) {
        List<Component> tip = null;
        List<String> ret = ClientPetState.guild.retinue();
        String target = swapTarget();
        // The two retinue cards.
        for (int i = 0; i < Guild.RETINUE; i++) {
            // Card i starts SLOT_W + SLOT_GAP = 106 pixels after the previous one.
            int x = left + SLOT_X + i * (SLOT_W + SLOT_GAP), y = top + SLOT_Y;
            boolean hover = in(mx, my, SLOT_X + i * (SLOT_W + SLOT_GAP), SLOT_Y, SLOT_W, SLOT_H);
            PetType t = i < ret.size() ? PetType.byId(ret.get(i)) : null;
            // The current swap target gets the lighter outline even when not hovered.
            boolean marked = t != null && t.id.equals(target);
            g.fill(x, y, x + SLOT_W, y + SLOT_H, 0xC0201810);
            // A selected card gets the gold outline, which wins over hover or target marking.
            g.outline(x, y, SLOT_W, SLOT_H, i == retinueSel ? 0xFFF0C850 : (marked || hover ? 0xFF9C7A50 : 0xFF5A4A38));
            if (t == null) {
                ExpText.centered(g, Component.translatable("gui.mcpets.guild.empty_slot"), x + SLOT_W / 2, y + 10, MUTED);
            } else {
                Network.Entry e = ClientPetState.pets.get(t.id);
                PetFaces.draw(g, t, x + 4, y + 4, 20);
                ExpText.fitted(g, ClientPetState.name(t).getString(), x + 28, y + 5, SLOT_W - 32, GOLD);
                boolean out = t.id.equals(ClientPetState.active);
                // Level falls back to 0 when the pet has no entry.
                Component sub = Component.literal("Lvl " + (e == null ? 0 : e.lvl()));
                if (out) sub = sub.copy().append(" · ").append(Component.translatable("gui.mcpets.guild.out"));
                ExpText.draw(g, sub, x + 28, y + 16, out ? 0xFF6FE0D0 : TEXT, false);
                if (hover) {
                    tip = new ArrayList<>(List.of(ClientPetState.name(t).copy().withStyle(t.color)));
                    tip.add(Component.translatable("gui.mcpets.guild.slot_hint").withStyle(net.minecraft.ChatFormatting.GRAY));
                }
            }
        }
        // Stored pets, below the cards.
        List<PetType> list = storage();
        // Header 6 pixels below the cards, at top + 90.
        int hy = top + SLOT_Y + SLOT_H + 6;
        ExpText.draw(g, Component.translatable("gui.mcpets.guild.storage_title", list.size()).withStyle(net.minecraft.ChatFormatting.BOLD),
                left + SLOT_X, hy, GOLD, false);
        if (list.isEmpty()) {
            for (var line : ExpText.split(Component.translatable("gui.mcpets.guild.storage_empty"), ROW_W - 8)) {
                hy += ExpText.lineHeight();
                ExpText.draw(g, line, left + SLOT_X, hy + 4, MUTED, false);
            }
            return tip;
        }
        for (int k = 0; k < list.size(); k++) {
            PetType t = list.get(k);
            // For example, k = 12 gives column 1, row 1: (left + 106, top + 120).
            int x = left + SLOT_X + (k % COLS) * CELL, y = top + GRID_Y + (k / COLS) * CELL;
            PetFaces.draw(g, t, x, y, FACE);
            Component why = cannotTake(t);
            // Darken pets that cannot be taken.
            if (why != null) g.fill(x, y, x + FACE, y + FACE, 0x90101010);
            // x and y already include the panel origin, so this compares raw mouse coordinates
            // instead of using in().
            boolean hover = mx >= x && mx < x + FACE && my >= y && my < y + FACE;
            // The 18-pixel outline frames the 16-pixel face with one pixel on each side; pets that
            // cannot be taken never glow gold.
            g.outline(x - 1, y - 1, CELL, CELL, hover && why == null ? 0xFFF0C850 : 0xFF5A4A38);
            if (hover) {
                Network.Entry e = ClientPetState.pets.get(t.id);
                tip = new ArrayList<>(List.of(ClientPetState.name(t).copy().withStyle(t.color),
                        Component.translatable(t.rarity.key()).append(" · Lvl " + (e == null ? 0 : e.lvl()))
                                .withStyle(net.minecraft.ChatFormatting.GRAY)));
                // The hint names the reason, or says whether a click takes the pet into a free
                // slot or swaps it with the target.
                if (why != null) tip.add(why.copy().withStyle(net.minecraft.ChatFormatting.RED));
                else if (target.isEmpty()) tip.add(Component.translatable("gui.mcpets.guild.click_take").withStyle(net.minecraft.ChatFormatting.YELLOW));
                else tip.add(Component.translatable("gui.mcpets.guild.click_swap", ClientPetState.name(PetType.byId(target))).withStyle(net.minecraft.ChatFormatting.YELLOW));
            }
        }
        return tip;
    }

    /**
     * Returns true when the click was used, so the caller skips the default handling.
     */
    private boolean clickStorage(double mx, double my, boolean doubleClick) {
        List<String> ret = ClientPetState.guild.retinue();
        for (int i = 0; i < Guild.RETINUE; i++)
            if (in(mx, my, SLOT_X + i * (SLOT_W + SLOT_GAP), SLOT_Y, SLOT_W, SLOT_H)) {
                // A click on an empty card is not used and passes on.
                if (i >= ret.size()) return false;
                click();
                // One click selects a card as the spot the next stored pet steps into; a double-click takes
                // it out at once.
                if (doubleClick) {
                    // An empty first field before the bar with the card's id asks to take that
                    // retinue pet out; the selection is cleared.
                    ClientPlayNetworking.send(new Network.ActionPayload(Network.ActionPayload.RETINUE, "|" + ret.get(i)));
                    retinueSel = -1;
                } else retinueSel = retinueSel == i ? -1 : i;
                return true;
            }
        List<PetType> list = storage();
        for (int k = 0; k < list.size(); k++) {
            // Panel-relative here because in() adds the origin, unlike the absolute cell
            // coordinates used while drawing.
            int x = SLOT_X + (k % COLS) * CELL, y = GRID_Y + (k / COLS) * CELL;
            if (in(mx, my, x, y, FACE, FACE)) {
                // A pet that cannot be taken swallows the click with no sound and no payload.
                if (cannotTake(list.get(k)) != null) return true; // Click is eaten
                click();
                // Into the free slot, or swapped with the swap target.
                ClientPlayNetworking.send(new Network.ActionPayload(Network.ActionPayload.RETINUE, list.get(k).id + "|" + swapTarget()));
                retinueSel = -1;
                return true;
            }
        }
        return false;
    }

    private boolean tabHit(double mx, double my, int i) {
        int w = ExpText.width(tabLabel(i));
        // The hit box pads the label by 4 pixels on each side and spans 13 pixels from TITLE_Y -
        // 3.
        return in(mx, my, tabCenter(i) - w / 2 - 4, TITLE_Y - 3, w + 8, 13);
    }

    private boolean isCreative() {
        return minecraft.player != null && minecraft.player.isCreative();
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y();
        // The close box is tested before the tabs and the content so it always wins.
        if (in(mx, my, CLOSE_X, CLOSE_Y, CLOSE_W, CLOSE_H)) {
            click();
            onClose();
            return true;
        }
        // Only an unselected tab reacts; clicking the current one falls through.
        for (int i = 0; i < tabs(); i++) if (i != tab && tabHit(mx, my, i)) {
            click();
            tab = i;
            return true;
        }
        if (tab == 1) {
            if (clickStorage(mx, my, doubleClick)) return true;
            return super.mouseClicked(event, doubleClick);
        }
        List<PetType> list = running();
        for (int i = 0; i < Math.min(3, list.size()); i++) {
            // Same guard as rendering: only a row with time left and in the top three can be
            // rushed.
            if (in(mx, my, ROW_X, ROW_Y + i * ROW_STEP, ROW_W, ROW_H) && ClientPetState.expeditionSeconds(list.get(i).id) > 0) {
                click();
                // Rush the expedition.
                ClientPlayNetworking.send(new Network.ActionPayload(Network.ActionPayload.LEADER_RUSH, list.get(i).id));
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    private void click() {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        // The inventory key closes the screen as well as Escape.
        if (event.isEscape() || minecraft.options.keyInventory.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the screen is open.
        return false;
    }
}
