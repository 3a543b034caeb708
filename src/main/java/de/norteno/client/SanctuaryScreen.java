/*
 * A client screen that shows a sanctuary payload from the server and sends text actions back over
 * ClientPlayNetworking. init builds the widgets from the payload: take-out and skin buttons for
 * the player's own residents and, for managers, access and upgrade buttons plus a name box in
 * allow-list mode. extractRenderState draws the header, resident rows, candidate shelf, hint and
 * allowed list, then shows one tooltip. mouseClicked turns clicks on those drawn areas into marks,
 * page turns or sent actions. The shared state is the payload, the marked resident and two scroll
 * offsets. update swaps the payload and rebuilds the widgets, and the offsets are re-clamped on
 * every frame.
 */
package de.norteno.client;

import de.norteno.net.Network;
import de.norteno.pet.PetManager;
import de.norteno.pet.PetType;
import de.norteno.pet.Sanctuaries;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/**
 * Sanctuary screen: resident rows, a scrollable shelf of candidates that can
 * move in or swap with a marked resident, and for managers the access and
 * upgrade buttons plus the allowed-players list.
 */
public class SanctuaryScreen extends Screen {

    /**
     * Panel size in GUI pixels; init centres a box of this size on the window, and every hit test
     * and draw offset below is relative to its top-left corner.
     */
    private static final int W = 320, H = 222;
    /**
     * Drawn stretched over the whole panel with full texture coordinates 0..1, so the image's own
     * resolution does not matter.
     */
    private static final Identifier BACKGROUND = Identifier.fromNamespaceAndPath(
            "mcpets",
            "textures/gui/guild/sanctuary_background.png");

    // --- Header: title, stage and close button ---------------------------
    private static final int TITLE_X = 76, TITLE_R = 280, TITLE_Y = 15;
    /**
     * Square close hit box; mouseClicked tests it before any widget, so a click there always
     * closes.
     */
    private static final int CLOSE_X = 288, CLOSE_Y = 13, CLOSE_S = 18;
    // crest: hover shows stage, occupancy and position
    private static final int CREST_X = 30, CREST_Y = 2, CREST_S = 34;

    // --- Resident rows: portrait frame left, name/level on the parchment --
    private static final int[] ROW_Y = {39, 67, 95};
    /**
     * PARCH_R - 84 (215) is the right edge of the resident pick zone; the take-out button starts
     * at 239 and the skin button at 217, so the pick zone stops short of both buttons.
     */
    private static final int PORTRAIT_X = 21, PORTRAIT_W = 26, ROW_H = 24, PARCH_X = 49, PARCH_R = 299;

    // --- Candidate shelf: one scrollable row of faces ---------------------
    private static final int[] SHELF_X = {21, 49, 77, 105, 134, 164, 192, 220, 248, 276};
    /**
     * Ten shelf positions, so at most ten candidates are visible and the arrow buttons page by
     * ten.
     */
    private static final int SHELF_Y = 128, SHELF_S = 22, CAND_FACE = 16;

    // --- Bottom: name box / hint area, access and upgrade buttons ---------
    private static final int BOX_X = 22, BOX_Y = 162, BOX_W = 153, BOX_H = 26;
    /**
     * Access and upgrade buttons share this row and width; they are built only for managers.
     */
    private static final int BTN_Y = 192;
    private static final int ACCESS_X = 29, UPGRADE_X = 102;
    private static final int BTN_W = 66;
    // Allowed-list column on the right.
    private static final int LIST_X = 203, LIST_R = 296, LIST_Y = 166, LIST_ROW = 12, LIST_ROWS = 3;

    /**
     * Used both as the portrait size in resident rows and as the width of the square skin button.
     */
    private static final int ROW_FACE = 18;

    // Colours
    private static final int TEXT = 0xFFF0E6D2, MUTED = 0xFFB8A888, GOLD = 0xFFF0C850,
            RED = 0xFFE06A5A, INK = 0xFF3A2410, INK_MUTED = 0xFF6E5236, INK_RED = 0xFFA02818;

    /**
     * Replaced by update; every draw and click reads the current payload, so no list from it is
     * cached across frames.
     */
    private Network.SanctuaryPayload data;
    /**
     * Panel origin, set in init and used by in() and all drawing.
     */
    private int left, top;
    /** Own resident marked for a swap; empty when none. */
    private String picked = "";
    /**
     * Null whenever no allow-list box is built; extractRenderState uses that null to draw the hint
     * text in the box area instead.
     */
    private EditBox nameBox;
    /**
     * Index of the first shown candidate and first shown allowed name; only rendering clamps them
     * from above, while the scroll and click paths keep them at or above zero.
     */
    private int candOff, nameOff;  // scroll offsets of shelf and allowed list

    /**
     * Only stores the payload; layout waits for init, which the screen runs once it has a size.
     */
    public SanctuaryScreen(Network.SanctuaryPayload data) {
        super(Component.translatable("gui.mcpets.sanctuary.title"));
        this.data = data;
    }

    /** Applies a fresh payload to the open screen, keeping the typed name. */
    void update(Network.SanctuaryPayload next) {
        // Read before rebuilding, because init discards the old box and builds a new empty one.
        String typed = nameBox == null ? "" : nameBox.getValue();
        this.data = next;
        // Drop the mark if the pet is no longer one of my residents.
        if (data.residents().stream().noneMatch(r -> r.mine() && r.pet().equals(picked)))
            picked = "";
        // rebuildWidgets clears the widgets and runs init again, so buttons, tooltips and the
        // manager controls follow the new payload.
        rebuildWidgets();
        // If the new payload leaves allow-list mode, nameBox is null and the typed text is
        // dropped.
        if (nameBox != null) nameBox.setValue(typed);
    }

    /**
     * Every action is one string, a verb with pipe-separated arguments such as "in|" plus a pet
     * id, tagged SANCTUARY for the server.
     */
    private static void send(String msg) {
        ClientPlayNetworking.send(new Network.ActionPayload(Network.ActionPayload.SANCTUARY, msg));
    }

    @Override
    protected void init() {
        // Integer centring; with an odd spare width the extra pixel goes to the right.
        left = (width - W) / 2;
        top = (height - H) / 2;
        // Take-out and skin buttons for my own residents.
        List<Network.ResidentView> res = data.residents();
        // Bounded by both the resident count and the three row positions, so residents beyond the
        // third get no buttons.
        for (int i = 0; i < res.size() && i < ROW_Y.length; i++) {
            Network.ResidentView r = res.get(i);
            if (!r.mine()) continue;
            int by = top + ROW_Y[i] + 3;
            // Right-aligned on the parchment: 299 - 8 - 52 = 239 from the panel edge, so the
            // 56-wide button ends at 295.
            int ox = left + PARCH_R - 8 - 52;
            CompButton out = new CompButton(ox, by, 56,
                    Component.translatable("gui.mcpets.sanctuary.take_out"),
                    CompButton.Kind.NORMAL,
                    b -> send("out|" + r.pet()));
            // The hint key depends on whether guild mode is enabled on the client.
            out.setTooltip(Tooltip.create(Component.translatable(
                    ClientPetState.guild.enabled() ? "gui.mcpets.sanctuary.take_out_hint_guild"
                            : "gui.mcpets.sanctuary.take_out_hint")));
            addRenderableWidget(out);
            // Sits 22 pixels left of take-out; being 18 wide, it leaves a 4-pixel gap.
            CompButton skin = new CompButton(ox - 22, by, ROW_FACE,
                    Component.translatable("gui.mcpets.skin.button"),
                    CompButton.Kind.NORMAL, b -> send("skin|" + r.pet())).icon(CompSkin.SKIN).iconOnly();
            skin.setTooltip(Tooltip.create(Component.translatable("gui.mcpets.sanctuary.skin_hint")));
            addRenderableWidget(skin);
        }
        // Reset on each init, so a rebuild outside allow-list mode leaves no stale box and the
        // hint area is drawn.
        nameBox = null;
        // Non-managers get no access, upgrade or allow-list controls.
        if (!data.manage()) return;
        // Access mode button; the server cycles the mode.
        Component mode = Component.translatable("gui.mcpets.sanctuary.access." + data.access());
        CompButton access = new CompButton(left + ACCESS_X, top + BTN_Y, BTN_W,
                Component.translatable("gui.mcpets.sanctuary.access_button"), CompButton.Kind.NORMAL, b -> send("access"));
        access.setTooltip(Tooltip.create(
                Component.translatable("gui.mcpets.sanctuary.access", mode).withStyle(ChatFormatting.GOLD)
                        .append("\n").append(Component.translatable("gui.mcpets.sanctuary.access_hint")
                                .withStyle(ChatFormatting.GRAY))));
        addRenderableWidget(access);
        // Upgrade button; at stage 2 it shows the final size instead.
        boolean maxStage = data.stage() >= 2;
        // An empty upgradeBlocked means the upgrade is allowed. Otherwise it holds a translation
        // key, filled with the upgrade price in the tooltip.
        boolean canUp = data.upgradeBlocked().isEmpty();
        // A radius r gives a square of side 2r + 1 (r = 3 gives 7), passed twice for the width ×
        // depth text.
        CompButton up = new CompButton(left + UPGRADE_X, top + BTN_Y, BTN_W,
                maxStage ? Component.translatable("gui.mcpets.sanctuary.stage_short", 2,
                        Sanctuaries.radiusOf(2) * 2 + 1, Sanctuaries.radiusOf(2) * 2 + 1)
                         : Component.translatable("gui.mcpets.sanctuary.upgrade_button"),
                CompButton.Kind.NORMAL, b -> send("upgrade"));
        // The button is disabled whenever the server sent a blocking reason, including at the last
        // stage.
        up.active = canUp;
        // Tooltip shows the requirement, or why the upgrade is blocked.
        up.setTooltip(Tooltip.create(maxStage
                ? Component.translatable("gui.mcpets.sanctuary.max_stage")
                : canUp ? Component.translatable("gui.mcpets.sanctuary.upgrade_hint",
                                Sanctuaries.UPGRADE_PRICE, Sanctuaries.radiusOf(2) * 2 + 1, Sanctuaries.radiusOf(2) * 2 + 1)
                        : Component.translatable(data.upgradeBlocked(), Sanctuaries.UPGRADE_PRICE)
                                .withStyle(ChatFormatting.RED)));
        addRenderableWidget(up);
        // Name box and allow button only in allow-list mode.
        if (data.access() == Sanctuaries.ACCESS_LIST) {
            // Placed inside the box area; the allow button starts at offset 105, right after the
            // box's 98-pixel width.
            nameBox = new EditBox(font, left + BOX_X + 4, top + BOX_Y + 5, 98, 16,
                    Component.translatable("gui.mcpets.sanctuary.player"));
            // Limits typed names to 16 characters.
            nameBox.setMaxLength(16);
            nameBox.setHint(Component.translatable("gui.mcpets.sanctuary.player")
                    .withStyle(ChatFormatting.DARK_GRAY));
            addRenderableWidget(nameBox);
            // Blank input sends nothing; other input is trimmed before it is sent as "allow|name".
            addRenderableWidget(new CompButton(left + BOX_X + 105, top + BOX_Y + 4, 45,
                    Component.translatable("gui.mcpets.sanctuary.allow"), CompButton.Kind.NORMAL,
                    b -> { if (nameBox != null && !nameBox.getValue().isBlank())
                        send("allow|" + nameBox.getValue().trim()); }));
        }
    }

    /**
     * Half-open rectangle test in panel coordinates: a point is inside when left+ax ≤ x <
     * left+ax+w, and likewise for y.
     */
    private boolean in(double x, double y, int ax, int ay, int w, int h) {
        return x >= left + ax && x < left + ax + w && y >= top + ay && y < top + ay + h;
    }

    /** Capacity for another pet of mine: one per player, managers bypass
     * the personal cap. */
    private boolean roomForMe() {
        // The personal cap is one pet: with 3 slots and 2 residents, one of them mine, a
        // non-manager gets false while a manager gets true.
        long mine = data.residents().stream().filter(Network.ResidentView::mine).count();
        return data.usable() && data.residents().size() < data.slots()
                && (data.manage() || mine < 1);
    }

    /**
     * An unusable sanctuary yields an empty list, so the shelf draws nothing, takes no clicks and
     * shows no arrows.
     */
    private java.util.List<Network.Candidate> candidates() {
        return data.usable() ? data.candidates() : java.util.List.of();
    }

    /**
     * Largest offset that still fills the shelf: 14 candidates give 14 - 10 = 4, and 10 or fewer
     * give 0.
     */
    private int maxCandOff() {
        return Math.max(0, candidates().size() - SHELF_X.length);
    }

    /**
     * Same rule for the three visible allowed names: 5 names give 2.
     */
    private int maxNameOff() {
        return Math.max(0, data.allowed().size() - LIST_ROWS);
    }

    /** Allowed-list view (manage + allow mode): the right panel column. */
    private boolean listMode() {
        // Both conditions are needed, because the access mode is sent to non-managers too.
        return data.manage() && data.access() == Sanctuaries.ACCESS_LIST;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Clamped on every frame because update can shrink a list under an offset that was valid
        // before.
        candOff = Math.min(candOff, maxCandOff());
        nameOff = Math.min(nameOff, maxNameOff());
        g.blit(BACKGROUND, left, top, left + W, top + H, 0, 1, 0, 1);

        // One tooltip per frame; each hover check below overwrites it, so the last matching area
        // drawn wins.
        List<Component> tip = null;

        // Stage and size right-aligned in the header.
        int size = data.radius() * 2 + 1;
        Component stage = Component.translatable("gui.mcpets.sanctuary.stage_short",
                data.stage(), size, size);
        // Right-aligned by starting at TITLE_R minus the text width.
        ExpText.draw(g, stage, left + TITLE_R - ExpText.width(stage), top + TITLE_Y, MUTED, false);
        Component title = Component.translatable("gui.mcpets.sanctuary.of", data.ownerName())
                .withStyle(ChatFormatting.BOLD);
        ExpText.draw(g, title, left + TITLE_X, top + TITLE_Y, GOLD, false);
        boolean closeHover = in(mouseX, mouseY, CLOSE_X, CLOSE_Y, CLOSE_S, CLOSE_S);
        ExpText.centered(g, Component.literal("✖"), left + CLOSE_X + CLOSE_S / 2, top + CLOSE_Y + 5,
                closeHover ? RED : TEXT);
        if (closeHover) tip = List.of(Component.translatable("gui.mcpets.close"));
        // The crest tooltip shows stage, size, occupancy against slots and the block position.
        if (in(mouseX, mouseY, CREST_X, CREST_Y, CREST_S, CREST_S)) {
            tip = List.of(Component.translatable("gui.mcpets.sanctuary.info",
                    data.stage(), size, size, data.residents().size(), data.slots(),
                    data.pos().getX(), data.pos().getY(), data.pos().getZ()));
        }

        // --- Resident rows ----------------------------------------------
        List<Network.ResidentView> res = data.residents();
        // All three rows are drawn whatever the resident count, so locked and empty slots still
        // show a placeholder.
        for (int i = 0; i < ROW_Y.length; i++) {
            int y = top + ROW_Y[i];
            int px = left + PARCH_X + 5;
            // Rows at or past the slot count are shaded as locked; slots = 1 locks rows 1 and 2.
            if (i >= data.slots()) {
                g.fill(left + PARCH_X, y, left + PARCH_R, y + ROW_H, 0x60201408);
                ExpText.draw(g, Component.translatable("gui.mcpets.sanctuary.locked_slot"),
                        px, y + ROW_H / 2 - 4, INK_MUTED, false);
                continue;
            }
            Network.ResidentView r = i < res.size() ? res.get(i) : null;
            if (r == null) {
                ExpText.draw(g, Component.translatable("gui.mcpets.guild.empty_slot"),
                        px, y + ROW_H / 2 - 4, INK_MUTED, false);
                continue;
            }
            PetType t = PetType.byId(r.pet());
            // An unknown pet id leaves the row blank rather than failing.
            if (t == null) continue;
            boolean sel = r.mine() && r.pet().equals(picked);
            // The gold outline marks the resident picked for a swap.
            if (sel) g.outline(left + PARCH_X, y, PARCH_R - PARCH_X, ROW_H, GOLD);
            PetFaces.draw(g, t, left + PORTRAIT_X + (PORTRAIT_W - ROW_FACE) / 2, y + (ROW_H - ROW_FACE) / 2, ROW_FACE);
            // Name in rarity colour, level/owner underneath
            Component name = (r.name().isEmpty() ? t.displayName() : Component.literal(r.name()))
                    .copy().withStyle(ChatFormatting.BOLD);
            ExpText.draw(g, name, px, y + 4, rarity(t), false);
            Component line = Component.literal("Lvl " + r.lvl()
                    + (r.mine() ? "" : " · " + r.ownerName()));
            // A positive exhausted value appends a countdown formatted by PetManager.clock and
            // turns the whole line red.
            if (r.exhausted() > 0) line = line.copy().append(" · ")
                    .append(Component.translatable("gui.mcpets.sanctuary.exhausted",
                            PetManager.clock(r.exhausted())));
            ExpText.draw(g, line, px, y + 14, r.exhausted() > 0 ? INK_RED : INK_MUTED, false);
            // Same zone as the mark click in mouseClicked; outside guild mode the tooltip uses a
            // different key, and clicks there do nothing.
            if (r.mine() && mouseX >= left + PORTRAIT_X && mouseX < left + PARCH_R - 84
                    && mouseY >= y && mouseY < y + ROW_H)
                tip = List.of(Component.translatable(ClientPetState.guild.enabled()
                        ? "gui.mcpets.sanctuary.pick_hint" : "gui.mcpets.sanctuary.pick_hint_off")
                        .withStyle(ChatFormatting.GRAY));
        }

        // --- Candidate shelf --------------------------------------------
        java.util.List<Network.Candidate> cands = candidates();
        for (int k = 0; k < SHELF_X.length && candOff + k < cands.size(); k++) {
            Network.Candidate c = cands.get(candOff + k);
            PetType t = PetType.byId(c.pet());
            if (t == null) continue;
            // Centres the 16-pixel face in the 22-pixel slot: (22 - 16) / 2 = 3.
            int x = left + SHELF_X[k] + (SHELF_S - CAND_FACE) / 2;
            // face sits one pixel below the centre of the slot
            int y = top + SHELF_Y + (SHELF_S - CAND_FACE) / 2 + 1;
            PetFaces.draw(g, t, x, y, CAND_FACE);
            // Dimmed when the candidate carries its own reason, or when nothing is marked and
            // roomForMe is false; with a mark set, only the own reason dims it.
            boolean blocked = !c.blocked().isEmpty() || (picked.isEmpty() && !roomForMe());
            if (blocked) g.fill(x, y, x + CAND_FACE, y + CAND_FACE, 0x90101010);
            // One pixel taller than the slot, to cover the face that sits one pixel lower.
            boolean hover = in(mouseX, mouseY, SHELF_X[k], SHELF_Y, SHELF_S, SHELF_S + 1);
            if (hover && !blocked) g.outline(x - 1, y - 1, CAND_FACE + 2, CAND_FACE + 2, GOLD);
            if (hover) {
                // A mutable list, because a second line is appended below.
                tip = new java.util.ArrayList<>(List.of(ClientPetState.name(t).copy()
                        .withStyle(t.color)));
                if (!c.blocked().isEmpty())
                    tip.add(Component.translatable(c.blocked(), ClientPetState.name(t))
                            .withStyle(ChatFormatting.RED));
                else if (!picked.isEmpty())
                    tip.add(Component.translatable("gui.mcpets.sanctuary.click_swap",
                            ClientPetState.name(PetType.byId(picked))).withStyle(ChatFormatting.YELLOW));
                else if (roomForMe())
                    tip.add(Component.translatable("gui.mcpets.sanctuary.click_in")
                            .withStyle(ChatFormatting.YELLOW));
                else tip.add(Component.translatable(data.residents().size() >= data.slots()
                        ? "msg.mcpets.sanctuary.full"
                        : "msg.mcpets.sanctuary.one_guest_slot").withStyle(ChatFormatting.RED));
            }
        }
        // Arrows appear only when paging that way is possible, and they use the same hit boxes as
        // the clicks.
        if (candOff > 0)
            ExpText.centered(g, Component.literal("◀"), left + 11, top + SHELF_Y + 8,
                    in(mouseX, mouseY, 4, SHELF_Y, 15, SHELF_S) ? GOLD : TEXT);
        if (candOff < maxCandOff())
            ExpText.centered(g, Component.literal("▶"), left + W - 10, top + SHELF_Y + 8,
                    in(mouseX, mouseY, W - 18, SHELF_Y, 15, SHELF_S) ? GOLD : TEXT);
        // Hint text in the name-box area when no box is shown.
        if (nameBox == null) {
            Component hint;
            int color = MUTED;
            if (!data.usable()) {
                hint = Component.translatable("gui.mcpets.sanctuary.no_rights");
                color = RED;
            } else if (cands.isEmpty()) {
                hint = Component.translatable(ClientPetState.guild.enabled()
                        ? "gui.mcpets.sanctuary.no_candidates_guild"
                        : "gui.mcpets.sanctuary.no_candidates");
            } else if (!picked.isEmpty()) {
                hint = Component.translatable("gui.mcpets.sanctuary.swap_hint");
                color = GOLD;
            } else if (!roomForMe()) {
                hint = Component.translatable("gui.mcpets.sanctuary.full_hint");
            } else {
                hint = Component.translatable("gui.mcpets.sanctuary.shelf_hint");
            }
            // Wrapped to the box width minus padding; one line is drawn at +9 to centre it, two
            // start at +4, and lines past the second are not drawn.
            java.util.List<FormattedCharSequence> lines = ExpText.split(hint, BOX_W - 8);
            int ly = top + BOX_Y + (lines.size() > 1 ? 4 : 9);
            for (int i = 0; i < Math.min(2, lines.size()); i++)
                ExpText.draw(g, lines.get(i), left + BOX_X + 4, ly + i * 10, color, false);
        }
        if (listMode()) {
            // Allowed names; hovering one offers its removal.
            java.util.List<String> names = data.allowed();
            for (int i = 0; i < LIST_ROWS && nameOff + i < names.size(); i++) {
                String n = names.get(nameOff + i);
                int y = top + LIST_Y + i * LIST_ROW;
                // The hover area reaches 14 pixels left of the column so it covers the ✖ mark
                // drawn in front of the name.
                boolean hover = in(mouseX, mouseY, LIST_X - 14, LIST_Y + i * LIST_ROW, LIST_R - LIST_X + 14, LIST_ROW);
                ExpText.fitted(g, (hover ? "✖ " : "") + n, left + LIST_X, y + 2, LIST_R - LIST_X,
                        hover ? RED : TEXT);
                if (hover) tip = List.of(Component.translatable("gui.mcpets.sanctuary.deny_hint", n)
                        .withStyle(ChatFormatting.GRAY));
            }
            // An empty list shows the label for access value 1 in place of names.
            if (names.isEmpty())
                ExpText.draw(g, Component.translatable("gui.mcpets.sanctuary.access.1"),
                        left + LIST_X, top + LIST_Y + 2, MUTED, false);
        } else {
            Component mode = Component.translatable("gui.mcpets.sanctuary.access",
                    Component.translatable("gui.mcpets.sanctuary.access." + data.access()));
            ExpText.draw(g, mode, left + LIST_X, top + LIST_Y + 2, MUTED, false);
        }

        // Widgets draw after the custom content, so buttons sit on top of the background text.
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        // The chosen tooltip is wrapped to a fixed width and queued for the next frame.
        if (tip != null) g.setTooltipForNextFrame(font, ExpText.wrapTooltip(tip, ExpText.TOOLTIP_WIDTH), mouseX, mouseY);
    }

    /** Name colour per rarity. */
    private static int rarity(PetType t) {
        // The switch has a case for each of the four rarities.
        return switch (t.rarity) {
            case COMMON -> 0xFF3C3C3C;
            case RARE -> 0xFF1F5FA8;
            case EPIC -> 0xFF7A3FB0;
            case LEGENDARY -> 0xFFA86A00;
        };
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent mouseButtonEvent, boolean doubleClick) {
        double x = mouseButtonEvent.x(), y = mouseButtonEvent.y();
        if (in(x, y, CLOSE_X, CLOSE_Y, CLOSE_S, CLOSE_S)) { click(); onClose(); return true; }
        // Widgets get the click before the custom areas, so the row buttons are never read as a
        // resident mark.
        if (super.mouseClicked(mouseButtonEvent, doubleClick)) return true;
        // Mark one of my residents for swapping (guild mode only).
        List<Network.ResidentView> res = data.residents();
        for (int i = 0; i < res.size() && i < ROW_Y.length; i++) {
            Network.ResidentView r = res.get(i);
            // Marking is only possible in guild mode, and only for the player's own residents.
            if (!r.mine() || !ClientPetState.guild.enabled()) continue;
            if (in(x, y, PORTRAIT_X, ROW_Y[i], PARCH_R - 84 - PORTRAIT_X, ROW_H)) {
                // Clicking the marked resident again clears the mark; clicking another moves it.
                picked = picked.equals(r.pet()) ? "" : r.pet();
                click();
                return true;
            }
        }
        // Arrows page a whole shelf: from offset 10 with 14 candidates, back goes to 0, and
        // forward from 0 goes to min(4, 10) = 4.
        if (candOff > 0 && in(x, y, 4, SHELF_Y, 15, SHELF_S)) {
            candOff = Math.max(0, candOff - SHELF_X.length); click(); return true;
        }
        if (candOff < maxCandOff() && in(x, y, W - 18, SHELF_Y, 15, SHELF_S)) {
            candOff = Math.min(maxCandOff(), candOff + SHELF_X.length); click(); return true;
        }
        // Shelf actions: swap with the marked resident, or move in while there is room.
        java.util.List<Network.Candidate> cands = candidates();
        for (int k = 0; k < SHELF_X.length && candOff + k < cands.size(); k++) {
            if (!in(x, y, SHELF_X[k], SHELF_Y, SHELF_S, SHELF_S + 1)) continue;
            Network.Candidate c = cands.get(candOff + k);
            // A blocked candidate swallows the click without a sound; its tooltip already gave the
            // reason.
            if (!c.blocked().isEmpty()) return true;            // hover told why
            click();
            // The swap message carries the candidate first, then the marked resident.
            if (!picked.isEmpty()) send("swap|" + c.pet() + "|" + picked);
            else if (roomForMe()) send("in|" + c.pet());
            // Cleared after any click on an unblocked face, even when no room meant nothing was
            // sent.
            picked = "";
            return true;
        }
        // Clicking an allowed name removes it.
        if (listMode()) {
            java.util.List<String> names = data.allowed();
            for (int i = 0; i < LIST_ROWS && nameOff + i < names.size(); i++) {
                if (in(x, y, LIST_X - 14, LIST_Y + i * LIST_ROW, LIST_R - LIST_X + 14, LIST_ROW)) {
                    click();
                    // The name is sent exactly as the server listed it.
                    send("deny|" + names.get(nameOff + i));
                    return true;
                }
            }
        }
        // Returning false lets the click pass on.
        return false;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Wheel up moves one candidate or name back, wheel down one forward: a single step, unlike
        // the arrows' full page.
        int step = scrollY > 0 ? -1 : scrollY < 0 ? 1 : 0;
        // The shelf scroll area is padded 4 pixels above and below the slots and spans nearly the
        // whole width.
        if (step != 0 && in(x, y, 4, SHELF_Y - 4, W - 8, SHELF_S + 8)) {
            candOff = Math.max(0, Math.min(maxCandOff(), candOff + step));
            return true;
        }
        // Only while the allowed list is shown; the area reaches 20 pixels left of the column.
        if (step != 0 && listMode() && in(x, y, LIST_X - 20, LIST_Y, LIST_R - LIST_X + 20, LIST_ROWS * LIST_ROW)) {
            nameOff = Math.max(0, Math.min(maxNameOff(), nameOff + step));
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    /** Plays the UI click sound. */
    private void click() {
        // The same UI click sound is used for every custom click area.
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        // While the name box is focused only Escape closes the screen
        if (nameBox != null && nameBox.isFocused() && !keyEvent.isEscape()) {
            return super.keyPressed(keyEvent);
        }
        // Escape or the inventory key closes the screen.
        if (keyEvent.isEscape() || minecraft.options.keyInventory.matches(keyEvent)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyEvent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game is not paused while this screen is open.
        return false;
    }
}
