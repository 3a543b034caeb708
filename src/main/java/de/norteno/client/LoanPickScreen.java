/*
 * A modal picker that lists the client's cached loan entries for one expedition target and area,
 * eight rows per page, with usable pets first. init builds a button for each visible entry and
 * disables any that is busy or unsuited. Choosing an entry, or the clear button, calls
 * ExpeditionScreen.pickLoan and then onClose, which returns to the parent screen and rebuilds it.
 * The paging buttons change the page field and rebuild the widgets, and extractRenderState draws
 * the panel behind them from the same row count.
 */
package de.norteno.client;

import de.norteno.net.Network;
import de.norteno.pet.PetType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The Expedition Screen's loan picker (modal): the loaned pets with their level, whether they suit the
 * chosen area and their chance there. Picking one sets it as the expedition partner.
 */
public class LoanPickScreen extends Screen {
    private static final int W = 232;
    private static final int ROW = 16;
    private static final int ROWS = 8;
    private static final int TEXT = 0xFFF0E6D2;
    private static final int MUTED = 0xFFB8A888;
    private static final int GOLD = 0xFFF0C850;

    private final ExpeditionScreen parent;
    private final Network.ExpTarget target;
    private final int area;
    private int left;
    private int top;
    /**
     * Kept across rebuildWidgets, because init clamps this value instead of resetting it, so
     * paging survives a rebuild.
     */
    private int page;

    LoanPickScreen(ExpeditionScreen parent, Network.ExpTarget target, int area) {
        super(Component.translatable("gui.mcpets.loan.pick_title"));
        this.parent = parent;
        this.target = target;
        this.area = area;
    }

    private List<Network.LoanEntry> sorted() {
        // Sorts a copy, leaving the shared ClientPetState.loans order untouched.
        List<Network.LoanEntry> l = new ArrayList<>(ClientPetState.loans);
        // Usable (idle, suited, chance > 0) first, then by chance at this area, highest first.
        l.sort(Comparator.comparing((Network.LoanEntry e) -> !usable(e))
                .thenComparing(e -> -chance(e)));
        return l;
    }

    private int chance(Network.LoanEntry e) {
        // An area outside the chances list, negative included, counts as 0%, which also makes the
        // entry unusable; for example, area 3 with two chances gives 0.
        return area >= 0 && area < e.chances().size() ? e.chances().get(area) : 0;
    }

    private boolean usable(Network.LoanEntry e) {
        return e.busySeconds() <= 0 && target.suits(e.pet()) && chance(e) > 0;
    }

    @Override
    protected void init() {
        var list = sorted();
        // Shows at least one row so an empty list still leaves room for the empty message, and at
        // most ROWS; 3 loans give a height of 40 + 48 + 24 = 112.
        int rows = Math.min(ROWS, Math.max(1, list.size()));
        int h = 40 + rows * ROW + 24;
        this.left = (this.width - W) / 2;
        this.top = (this.height - h) / 2;

        int pages = Math.max(1, (list.size() + ROWS - 1) / ROWS);
        // Pulls the page back when the list has shrunk; on page 2 with 9 loans there are 2 pages,
        // so the page becomes 1.
        this.page = Math.min(this.page, pages - 1);

        for (int i = 0; i < ROWS && this.page * ROWS + i < list.size(); i++) {
            Network.LoanEntry e = list.get(this.page * ROWS + i);
            PetType t = PetType.byId(e.pet());
            // An entry with an unknown pet id is skipped but keeps its slot, so that row is left
            // blank.
            if (t == null) continue;

            // Partner keys take the form "loan:" plus the owner; the current partner is drawn in
            // the teal style.
            boolean picked = ("loan:" + e.owner()).equals(ExpeditionScreen.partnerKey());
            var label = ExpeditionScreen.loanLabel(e);
            // Precedence is a busy countdown, then a dash for an unsuited pet, otherwise level and
            // chance; a suited pet at 0% still shows "0%" and is disabled below.
            var right = e.busySeconds() > 0
                    ? Component.literal(ExpeditionScreen.clock(e.busySeconds()))
                    : !target.suits(e.pet())
                    ? Component.literal("\u2013")
                    : Component.literal("L" + e.lvl() + " \u00b7 " + chance(e) + "%");

            ExpButton b = addRenderableWidget(new ExpButton(left + 8, top + 30 + i * ROW, W - 16, 14, label,
                    picked ? ExpButton.Style.TEAL : ExpButton.Style.WOOD, btn -> {
                ExpeditionScreen.pickLoan("loan:" + e.owner());
                onClose();
            }).face(t).right(right).home(target.home().contains(e.pet())));

            var tip = label.copy().withStyle(t.color)
                    .append("\n").append(Component.translatable("gui.mcpets.loan.level",
                            e.lvl(), e.ownerLvl()).withStyle(ChatFormatting.GRAY));
            if (target.home().contains(e.pet())) tip.append("\n")
                    .append(Component.translatable("gui.mcpets.exp.home").withStyle(ChatFormatting.GREEN));
            // A busy entry gets only the busy line, even if it is also unsuited, since the checks
            // form an else-if chain.
            if (e.busySeconds() > 0) {
                b.active = false;
                tip.append("\n").append(Component.translatable("gui.mcpets.loan.busy_until",
                        ExpeditionScreen.clock(e.busySeconds())).withStyle(ChatFormatting.RED));
            } else if (!target.suits(e.pet()) || chance(e) <= 0) {
                b.active = false;
                tip.append("\n").append(Component.translatable("gui.mcpets.exp.unsuitable")
                        .withStyle(ChatFormatting.RED));
            }
            b.setTooltip(Tooltip.create(tip));
        }

        int by = top + 30 + rows * ROW + 4;
        if (pages > 1) {
            addRenderableWidget(new ExpButton(left + 8, by, 20, 14, Component.literal("<"),
                    ExpButton.Style.WOOD, b -> {
                // Adding pages - 1 before the modulo steps back without a negative remainder; with
                // 3 pages, page 0 wraps to (0 + 2) % 3 = 2.
                this.page = (this.page + pages - 1) % pages;
                rebuildWidgets();
            }));
            addRenderableWidget(new ExpButton(left + 30, by, 20, 14, Component.literal(">"),
                    ExpButton.Style.WOOD, b -> {
                this.page = (this.page + 1) % pages;
                rebuildWidgets();
            }));
        }
        addRenderableWidget(new ExpButton(left + W - 152, by, 70, 14,
                Component.translatable("gui.mcpets.loan.none"), ExpButton.Style.WOOD, b -> {
            // An empty key clears the loan partner.
            ExpeditionScreen.pickLoan("");
            onClose();
        }));
        addRenderableWidget(new ExpButton(left + W - 78, by, 70, 14,
                Component.translatable("gui.back"), ExpButton.Style.WOOD, b -> onClose()));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        var list = ClientPetState.loans;
        int rows = Math.min(ROWS, Math.max(1, list.size()));
        int h = 40 + rows * ROW + 24;
        // Dims the whole screen, then draws the border, inner fill and outline; super runs last so
        // the buttons sit on top.
        g.fill(0, 0, this.width, this.height, 0x90000000);
        g.fill(left, top, left + W, top + h, 0xFF1A120A);
        g.fill(left + 2, top + 2, left + W - 2, top + h - 2, 0xFF3C2A1A);
        g.outline(left, top, W, h, 0xFFC7961C);

        ExpText.centered(g, this.title.copy().withStyle(ChatFormatting.BOLD),
                left + W / 2, top + 8, GOLD);
        ExpText.centered(g, Component.translatable("expedition.mcpets." + target.id()),
                left + W / 2, top + 18, MUTED);

        if (list.isEmpty()) {
            ExpText.centered(g, Component.translatable("gui.mcpets.loan.empty"),
                    left + W / 2, top + 34, TEXT);
        }

        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Rebuilding the parent right away makes the new partner choice visible there.
        this.minecraft.gui.setScreen(parent);
        parent.rebuild();
    }

    /** Rebuilds the loan buttons. */
    void rebuildLoans() {
        // Re-runs init, so it reads the current ClientPetState.loans again and keeps the page
        // within range.
        rebuildWidgets();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the picker is open.
        return false;
    }
}
