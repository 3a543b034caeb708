/*
 * Client screen that draws a map of expedition areas, a list of running trips and a detail pane
 * for the chosen area, where the player builds a team and sends it to the server. The choices
 * (area, lead, partner, duration index, mode, picked, lootView) are static fields, so they persist
 * between openings of the screen. init rebuilds every widget from those fields and ClientPetState;
 * each button changes the fields and then calls rebuildWidgets. extractRenderState reads the same
 * state to draw the map, the trip list and the detail pane, then the widgets, then any loot
 * tooltip. tick triggers one rebuild when a trip in the selected area comes back.
 */
package de.norteno.client;

import de.norteno.net.Network.ActionPayload;
import de.norteno.net.Network.AreaLore;
import de.norteno.net.Network.CostState;
import de.norteno.net.Network.Entry;
import de.norteno.net.Network.ExpInfo;
import de.norteno.net.Network.ExpTarget;
import de.norteno.net.Network.Exped;
import de.norteno.net.Network.LoanEntry;
import de.norteno.net.Network.PetChance;
import de.norteno.pet.Expeditions;
import de.norteno.pet.Loans;
import de.norteno.pet.PetManager;
import de.norteno.pet.PetType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Trip planner: pick an area, a team and a duration, then send the pets off.
 * Several trips can run at once, up to the camp's slot count.
 */
public class ExpeditionScreen extends Screen {

    /**
     * Background texture, stretched over the whole W×H panel using the full 0..1 UV range.
     */
    private static final Identifier BG =
            Identifier.fromNamespaceAndPath("mcpets", "textures/gui/expedition/background.png");
    private static final Identifier CAMP =
            Identifier.fromNamespaceAndPath("mcpets", "textures/gui/expedition/camp.png");
    private static final Identifier BTN_UPGRADE =
            Identifier.fromNamespaceAndPath("mcpets", "textures/gui/expedition/buttons/upgrade.png");
    private static final Identifier BTN_CLOSE =
            Identifier.fromNamespaceAndPath("mcpets", "textures/gui/expedition/buttons/close.png");

    /**
     * Panel size; init centres it, so every other coordinate in this class is an offset from
     * left/top.
     */
    private static final int W = 448, H = 248;
    /**
     * Map rectangle inside the panel; island mapX/mapY are offsets from its corner, and clicks
     * outside it skip the island hit test.
     */
    private static final int MAP_X = 8, MAP_Y = 30, MAP_W = 250, MAP_H = 138;
    /**
     * Camp position inside the map: route dots start here, and hover labels go below an island
     * that lies above this y and above one that lies below it.
     */
    private static final int CAMP_X = 128, CAMP_Y = 72;
    /**
     * Hover radius for islands; clicks accept ISLAND_R + 3 (23 px) and the selection ring is drawn
     * at ISLAND_R + 2.
     */
    private static final int ISLAND_R = 20;
    /**
     * Origin and row height of the running-trips list; drawRunning and mouseClicked both place row
     * r at RUN_Y + 10 + r * 14, so they must change together.
     */
    private static final int RUN_X = 18, RUN_Y = 180, RUN_ROW = 14;

    /**
     * Detail pane x offset and width; DW is also the wrap width for the pane's text.
     */
    private static final int DX = 272, DW = 160;
    // Area preview, 128x72.
    private static final int IMG_X = 288, IMG_Y = 50, IMG_W = 128, IMG_H = 72;

    /**
     * ARGB colours with opaque alpha, as g.fill and text drawing expect.
     */
    private static final int TEXT = 0xFFF0E6D2, MUTED = 0xFFB8A888, GOLD = 0xFFF0C850,
            GREEN = 0xFF7CCB5A, ORANGE = 0xFFFFAA33;

    /**
     * -1 means no area; selected() also returns null for an index past the end of the target list.
     */
    private static int area = -1;
    private static String lead = "";
    /** Second pet: an owned pet id, or a loan key to borrow. */
    private static String partner = "";
    /**
     * duration is an index into info().minutes(), not a number of minutes; mode only reaches the
     * server when a partner is set.
     */
    private static int duration = 2, mode = Expeditions.HASTE;
    /** Set once the player chose the team; stops the default lead pick. */
    private static boolean picked;
    /** Whether the details pane shows the loot grid instead of the team setup. */
    private static boolean lootView;
    /** Loot tooltip for the current frame, rendered by extractRenderState. */
    private List<Component> lootTip;

    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    private int left, top;

    /** Islands are drawn at a third of their texture size. */
    private static final int ISLAND_HD = 3;

    public ExpeditionScreen(Screen parent) {
        super(Component.translatable("gui.mcpets.expedition.title"));
        this.parent = parent;
    }

    /**
     * Reads ClientPetState on every call, so server updates show on the next frame or rebuild
     * without reopening the screen.
     */
    private static ExpInfo info() { return ClientPetState.expeditions; }

    private static List<ExpTarget> targets() { return info().targets(); }

    /**
     * The bounds check keeps a stale index safe if the server sends a shorter target list.
     */
    private static ExpTarget selected() {
        return area >= 0 && area < targets().size() ? targets().get(area) : null;
    }

    private static int indexOf(String target) {
        // Linear search by target id; callers treat -1 as "area not listed" and skip.
        for (int i = 0; i < targets().size(); i++) if (targets().get(i).id().equals(target)) return i;
        return -1;
    }

    /**
     * Only lead entries count, so a pet that went as partner does not appear as a second trip; the
     * first match in PetType.ALL order wins.
     */
    private static PetType runningIn(ExpTarget t) {
        for (PetType p : PetType.ALL) {
            Entry e = ClientPetState.pets.get(p.id);
            if (e != null && e.exped().lead() && e.exped().target().equals(t.id())) return p;
        }
        return null;
    }

    /**
     * Pets leading any trip (non-empty target); the list size is the number of camp slots in use,
     * compared against info().slots().
     */
    private static List<PetType> leads() {
        List<PetType> l = new ArrayList<>();
        for (PetType p : PetType.ALL) {
            Entry e = ClientPetState.pets.get(p.id);
            if (e != null && e.exped().lead() && !e.exped().target().isEmpty()) l.add(p);
        }
        return l;
    }

    /** Team key of the chosen partner; empty means none. */
    static String partnerKey() { return partner; }

    /** Sets the partner to the given key; an empty key clears only a loan partner. */
    static void pickLoan(String key) {
        // An empty key clears the partner only when it is a loan, so an owned partner picked
        // earlier survives; picked stops init from auto-choosing a lead again.
        if (key.isEmpty()) { if (Loans.isLoan(partner)) partner = ""; }
        else partner = key;
        picked = true;
    }

    /** Label for a borrowed pet, used on buttons and tooltips. */
    static MutableComponent loanLabel(LoanEntry e) {
        // Name falls back from the custom name to the type's display name, then to "?" when the
        // pet id is unknown.
        PetType t = PetType.byId(e.pet());
        Component pet = !e.name().isEmpty() ? Component.literal(e.name())
                : t == null ? Component.literal("?") : t.displayName();
        return Component.translatable("gui.mcpets.loan.name", pet, e.ownerName());
    }

    private static LoanEntry loanOf(String partner) {
        // Owned pet ids give null; a loan key resolves through its owner to ClientPetState's loan
        // entry, and callers treat null as no usable loan.
        return Loans.isLoan(partner) ? ClientPetState.loan(Loans.ownerOf(partner)) : null;
    }

    private static PetType partnerType(String partner) {
        // Loan keys first use the type from Loans.typeOf, then the loan entry's pet id; an empty
        // key means no partner.
        if (partner.isEmpty()) return null;
        if (!Loans.isLoan(partner)) return PetType.byId(partner);
        PetType t = Loans.typeOf(partner);
        if (t != null) return t;
        LoanEntry e = loanOf(partner);
        return e == null ? null : PetType.byId(e.pet());
    }

    private static Component partnerName(String partner) {
        // A loan with no entry still gets a name from Loans.displayName; an unknown owned id gives
        // an empty component.
        if (Loans.isLoan(partner)) {
            LoanEntry e = loanOf(partner);
            return e != null ? loanLabel(e) : Loans.displayName(partner);
        }
        PetType t = PetType.byId(partner);
        return t == null ? Component.empty() : ClientPetState.name(t);
    }

    private static PetChance chanceOf(String pet) {
        // Linear search through the per-pet chance lists sent with ExpInfo.
        for (PetChance c : info().chances()) if (c.pet().equals(pet)) return c;
        return null;
    }

    private static int chance(String pet, int target) {
        // Both lists are indexed by target position in targets(); a missing pet or an index past
        // the end gives 0. Example: chances [40, 55] and target 2 give 0.
        LoanEntry loan = loanOf(pet);
        if (loan != null) return target >= 0 && target < loan.chances().size()
                ? loan.chances().get(target) : 0;
        PetChance c = chanceOf(pet);
        return c != null && target >= 0 && target < c.chances().size() ? c.chances().get(target) : 0;
    }

    /** Null when the pet can be sent; otherwise why not. */
    private static Component blocked(PetType p, ExpTarget t) {
        // Checks run in order and the first reason wins, so a pet that is both unsuitable and
        // resting shows only "unsuitable".
        if (!t.suits(p.id)) return Component.translatable("gui.mcpets.exp.unsuitable");
        if (p.id.equals(ClientPetState.active)) return Component.translatable("gui.mcpets.exp.summoned");
        if (ClientPetState.onExpedition(p.id)) return Component.translatable("gui.mcpets.exp.busy");
        if (p.id.equals(ClientPetState.loanOffered)) return Component.translatable("gui.mcpets.exp.offered");
        PetChance c = chanceOf(p.id);
        // Rest is the larger of the two timers: downSeconds 30 and restSeconds 90 give 90.
        int rest = Math.max(ClientPetState.downSeconds(p.id), c == null ? 0 : c.restSeconds());
        if (rest > 0) return Component.translatable("gui.mcpets.exp.resting", PetManager.clock(rest));
        return null;
    }

    private static String restLabel(PetType p) {
        // Uses the same rest rule as blocked; buttons show this instead of the chance whenever a
        // pet is blocked, so a pet blocked for another reason with no rest shows a dash.
        PetChance c = chanceOf(p.id);
        int rest = Math.max(ClientPetState.downSeconds(p.id), c == null ? 0 : c.restSeconds());
        return rest > 0 ? PetManager.clock(rest) : "–";
    }

    /** Owned pets this area lists, home pets first. */
    private static List<PetType> candidates(ExpTarget t) {
        // Two passes put home pets first; the contains check skips pets that are in both home()
        // and pets().
        List<PetType> l = new ArrayList<>();
        for (PetType p : PetType.ALL) {
            if (ClientPetState.pets.containsKey(p.id) && t.home().contains(p.id)) l.add(p);
        }
        for (PetType p : PetType.ALL) {
            if (ClientPetState.pets.containsKey(p.id) && t.pets().contains(p.id) && !l.contains(p)) l.add(p);
        }
        return l;
    }

    /** Shown chance: the stronger member's, plus the secure bonus, capped at 100. */
    private static int teamChance(String lead, String partner, int mode, int target) {
        // Example: lead 40, partner 55, SECURE with bonus 10 gives 65; lead 95, partner 90, same
        // bonus gives 105, capped to 100. The bonus needs both a partner and SECURE.
        int c = chance(lead, target);
        if (!partner.isEmpty()) {
            c = Math.max(c, chance(partner, target));
            if (mode == Expeditions.SECURE) c += info().secure();
        }
        return Math.min(100, c);
    }

    /** Trip length in seconds for the current setup. */
    private static int seconds(ExpTarget t) {
        // With no duration options the time is 0. The factor starts at the area's durationPercent
        // and is cut by haste only when a partner is set.
        List<Integer> mins = info().minutes();
        if (mins.isEmpty()) return 0;
        double f = t.durationPercent() / 100.0;
        if (!partner.isEmpty() && mode == Expeditions.HASTE) {
            PetType pt = partnerType(partner);
            // The larger hasteHome cut applies only when both lead and partner are home pets of
            // the area.
            boolean home = t.home().contains(lead) && pt != null && t.home().contains(pt.id);
            f *= 1.0 - (home ? info().hasteHome() : info().haste()) / 100.0;
        }
        // Floor on the factor: maxCut 50 keeps f at or above 0.5. Example: minutes [30, 60, 120],
        // duration 1, durationPercent 100, haste 25 gives f 0.75 and 60 * 60 * 0.75 = 2700 s.
        f = Math.max(1.0 - info().maxCut() / 100.0, f);
        return (int) Math.round(mins.get(Math.min(duration, mins.size() - 1)) * 60 * f);
    }

    static String clock(int secs) {
        // An hours field is added from 3600 s up: 3725 gives "1:02:05"; shorter times use
        // PetManager.clock.
        return secs >= 3600
                ? String.format("%d:%02d:%02d", secs / 3600, (secs / 60) % 60, secs % 60)
                : PetManager.clock(secs);
    }

    private static MutableComponent minutes(int m) {
        // Whole hours use the hours key: 120 gives 2 hours, while 90 stays 90 minutes.
        return m % 60 == 0 ? Component.translatable("gui.mcpets.expedition.hours", m / 60)
                : Component.translatable("gui.mcpets.expedition.minutes", m);
    }

    private static void select(int i) {
        // The team is reset only when the area actually changes, so clicking the selected island
        // again keeps the setup.
        if (area != i) { area = i; lead = ""; partner = ""; picked = false; }
    }

    // ---- layout ----

    @Override
    protected void init() {
        // Runs on every rebuildWidgets. Upgrade and close are always added; later sections return
        // early for no area, a locked area, loot view or a running trip.
        left = (width - W) / 2;
        top = (height - H) / 2;
        // Cleared so the running branch below records which trips were already back at this build,
        // for tick to compare against.
        readyAtBuild.clear();
        ExpInfo in = info();

        ExpButton upgrade = new ExpButton(left + 386, top + 3, 26, 25,
                Component.translatable("gui.mcpets.exp.upgrade"), ExpButton.Style.GHOST,
                b -> send(ActionPayload.CAMP_UPGRADE, ""))
                .image(BTN_UPGRADE);
        // An empty cost list marks the top camp level, so the button is disabled with a max-camp
        // tooltip.
        if (in.nextCampCost().isEmpty()) {
            upgrade.active = false;
            upgrade.setTooltip(Tooltip.create(Component.translatable("gui.mcpets.exp.max_camp")));
        } else {
            int next = in.campLevel() + 1;
            MutableComponent cost = Component.empty();
            // Builds a "count× item name" list, comma separated, resolving each item id through
            // the item registry.
            for (int i = 0; i < in.nextCampCost().size(); i++) {
                CostState c = in.nextCampCost().get(i);
                if (i > 0) cost.append(", ");
                cost.append(Component.literal(c.count() + "× "))
                        .append(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(c.item())))
                                .getHoverName());
            }
            upgrade.setTooltip(Tooltip.create(
                    Component.translatable("gui.mcpets.exp.upgrade_hint",
                            Component.translatable("camp.mcpets." + next), in.nextSlots(), in.nextBonus())
                            .append("\n").append(Component.translatable("gui.mcpets.exp.upgrade_cost", cost))));
        }
        addRenderableWidget(upgrade);
        addRenderableWidget(new ExpButton(left + 414, top + 3, 26, 25,
                Component.translatable("gui.cancel"), ExpButton.Style.GHOST, b -> onClose())
                .image(BTN_CLOSE));

        ExpTarget t = selected();
        // With no area or a locked one, only the upgrade and close buttons exist; drawDetail shows
        // the hint or the lock text.
        if (t == null || !t.unlocked()) return;

        // Toggles the detail pane between team setup and the loot grid.
        ExpButton view = new ExpButton(left + IMG_X + IMG_W - 44, top + IMG_Y + 4, 40, 12,
                Component.translatable(lootView ? "gui.mcpets.exp.view.select" : "gui.mcpets.exp.view.loot"),
                ExpButton.Style.WOOD, b -> { lootView = !lootView; rebuildWidgets(); });
        // The toggle's label and hint name the view it switches to, not the one shown.
        view.setTooltip(Tooltip.create(Component.translatable(lootView
                ? "gui.mcpets.exp.view.select_hint" : "gui.mcpets.exp.view.loot_hint")));
        addRenderableWidget(view);
        // In loot view no team widgets are built; drawDetail draws the loot grid in their place.
        if (lootView) return;

        PetType run = runningIn(t);
        // An area with a running trip gets only the collect button, enabled once its timer reads
        // 0. Recording the arrival in readyAtBuild keeps tick from rebuilding again.
        if (run != null) {
            Entry e = ClientPetState.pets.get(run.id);
            boolean back = ClientPetState.expeditionSeconds(run.id) == 0;
            if (back) readyAtBuild.add(run.id);
            ExpButton claim = new ExpButton(left + DX + 30, top + 212, 100, 18,
                    Component.translatable("gui.mcpets.exp.collect"), ExpButton.Style.GREEN,
                    b -> send(ActionPayload.EXPEDITION_CLAIM, run.id));
            claim.active = back && e != null;
            addRenderableWidget(claim);
            return;
        }

        List<PetType> cand = candidates(t);
        // Drops a lead that is now unknown or blocked, for example summoned or resting since the
        // last build.
        if (!lead.isEmpty() && (PetType.byId(lead) == null || blocked(PetType.byId(lead), t) != null)) lead = "";
        // A loan partner is dropped if its entry is gone, it is busy, it does not suit the area or
        // it has no chance here; an owned partner is dropped if unknown, blocked or equal to the
        // lead.
        if (Loans.isLoan(partner)) {
            LoanEntry le = loanOf(partner);
            if (le == null || le.busySeconds() > 0 || !t.suits(le.pet())
                    || chance(partner, area) <= 0) partner = "";
        } else if (!partner.isEmpty() && (PetType.byId(partner) == null
                || blocked(PetType.byId(partner), t) != null || partner.equals(lead))) partner = "";
        // Until the player picks, the lead defaults to the first unblocked candidate, which is a
        // home pet when one is free.
        if (lead.isEmpty() && !picked) {
            for (PetType p : cand) if (blocked(p, t) == null) { lead = p.id; break; }
        }

        int shown = 6;
        // At most six candidates in two columns 82 px apart and rows 15 px apart: i = 3 lands in
        // column 1, row 1.
        for (int i = 0; i < Math.min(shown, cand.size()); i++) {
            PetType p = cand.get(i);
            int bx = left + DX + (i % 2) * 82, by = top + 141 + (i / 2) * 15;
            Component why = blocked(p, t);
            boolean isLead = p.id.equals(lead), isPartner = p.id.equals(partner);
            ExpButton.Style st = isLead ? ExpButton.Style.BRASS : isPartner ? ExpButton.Style.TEAL : ExpButton.Style.WOOD;
            // Clicking the lead promotes an owned partner to lead, but clears the lead when the
            // partner is a loan, so a borrowed pet never leads. Clicking the partner clears it;
            // any other pet fills the empty lead or else replaces the partner.
            ExpButton b = new ExpButton(bx, by, 78, 14, ClientPetState.name(p), st, btn -> {
                if (p.id.equals(lead)) {
                    if (Loans.isLoan(partner)) lead = "";
                    else { lead = partner; partner = ""; }
                } else if (p.id.equals(partner)) {
                    partner = "";
                } else {
                    if (lead.isEmpty()) lead = p.id;
                    else partner = p.id;
                }
                picked = true;
                rebuildWidgets();
            }).face(p).right(Component.literal(why == null ? chance(p.id, area) + "%" : restLabel(p))).home(t.home().contains(p.id));
            MutableComponent tip = Component.translatable("gui.mcpets.exp.team_hint");
            if (t.home().contains(p.id)) {
                tip = Component.translatable("gui.mcpets.exp.home").withStyle(ChatFormatting.GREEN).append("\n").append(tip);
            }
            // A blocking reason replaces the whole hint, including the home line, and disables the
            // button.
            if (why != null) { b.active = false; tip = why.copy().withStyle(ChatFormatting.RED); }
            b.setTooltip(Tooltip.create(ClientPetState.name(p).copy().withStyle(p.color).append("\n").append(tip)));
            addRenderableWidget(b);
        }
        // Picker for a borrowed partner.
        LoanEntry chosen = loanOf(partner);
        // Opens LoanPickScreen with this screen as parent and the area index; the button is
        // disabled when the client knows no loans.
        ExpButton loanBtn = new ExpButton(left + IMG_X + 4, top + IMG_Y + 4, 78, 12,
                chosen != null ? loanLabel(chosen) : Component.translatable("gui.mcpets.loan.pick"),
                chosen != null ? ExpButton.Style.TEAL : ExpButton.Style.WOOD,
                b -> minecraft.gui.setScreen(new LoanPickScreen(this, t, area)));
        if (chosen != null && PetType.byId(chosen.pet()) != null) loanBtn.face(PetType.byId(chosen.pet()));
        loanBtn.active = !ClientPetState.loans.isEmpty();
        loanBtn.setTooltip(Tooltip.create(Component.translatable(ClientPetState.loans.isEmpty()
                ? "gui.mcpets.loan.pick_empty" : "gui.mcpets.loan.pick_hint")));
        addRenderableWidget(loanBtn);

        List<Integer> mins = info().minutes();
        // Clamps a stored index if the server now offers fewer durations; at most three duration
        // buttons are shown.
        if (duration >= mins.size()) duration = Math.max(0, mins.size() - 1);
        for (int d = 0; d < Math.min(3, mins.size()); d++) {
            int dd = d;
            ExpButton seg = new ExpButton(left + DX + 32 + d * 42, top + 189, 40, 12,
                    minutes(mins.get(d)), d == duration ? ExpButton.Style.BRASS : ExpButton.Style.WOOD,
                    b -> { duration = dd; rebuildWidgets(); });
            seg.setTooltip(Tooltip.create(Component.translatable("gui.mcpets.expedition.duration_hint")));
            addRenderableWidget(seg);
        }
        // Mode buttons are active and highlighted only with a partner, because a solo trip is sent
        // as SINGLE whatever mode holds.
        boolean team = !partner.isEmpty();
        ExpButton haste = new ExpButton(left + DX + 32, top + 203, 60, 12,
                Component.translatable("gui.mcpets.exp.haste", info().haste()),
                team && mode == Expeditions.HASTE ? ExpButton.Style.BRASS : ExpButton.Style.WOOD,
                b -> { mode = Expeditions.HASTE; rebuildWidgets(); });
        ExpButton secure = new ExpButton(left + DX + 96, top + 203, 60, 12,
                Component.translatable("gui.mcpets.exp.secure_short", info().secure()),
                team && mode == Expeditions.SECURE ? ExpButton.Style.BRASS : ExpButton.Style.WOOD,
                b -> { mode = Expeditions.SECURE; rebuildWidgets(); });
        for (ExpButton b : List.of(haste, secure)) {
            b.active = team;
            b.setTooltip(Tooltip.create(Component.translatable("gui.mcpets.exp.mode_hint")));
            addRenderableWidget(b);
        }
        // Payload is lead|partner|targetId|durationIndex|mode, with an empty partner field and
        // SINGLE for a solo trip.
        ExpButton send = new ExpButton(left + DX + 90, top + 216, 70, 16,
                Component.translatable("gui.mcpets.exp.send"), ExpButton.Style.GREEN, b ->
                send(ActionPayload.EXPEDITION, lead + "|" + partner + "|" + t.id() + "|" + duration + "|" + (partner.isEmpty() ? Expeditions.SINGLE : mode)));
        // Disabled without a lead, or when the running trips already fill every camp slot.
        if (lead.isEmpty()) {
            send.active = false;
            send.setTooltip(Tooltip.create(Component.translatable("gui.mcpets.exp.no_pets")));
        } else if (leads().size() >= info().slots()) {
            send.active = false;
            send.setTooltip(Tooltip.create(Component.translatable("gui.mcpets.exp.no_slot")));
        }
        addRenderableWidget(send);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Island hit test in map-local coordinates, so island mapX/mapY compare directly.
        double mx = event.x() - left - MAP_X, my = event.y() - top - MAP_Y;
        if (mx >= 0 && my >= 0 && mx < MAP_W && my < MAP_H) {
            List<ExpTarget> ts = targets();
            for (int i = 0; i < ts.size(); i++) {
                ExpTarget t = ts.get(i);
                // The first island within 23 px wins; selecting it rebuilds the widgets and
                // consumes the click.
                if (Math.hypot(mx - t.mapX(), my - t.mapY()) <= ISLAND_R + 3) { select(i); rebuildWidgets(); return true; }
            }
        }
        // ry starts 10 px below RUN_Y, matching drawRunning's first row, so row = ry / 14.
        // Example: a click 24 px below RUN_Y is row 1.
        double rx = event.x() - left, ry = event.y() - top - RUN_Y - 10;
        if (rx >= RUN_X - 8 && rx < RUN_X + 232 && ry >= 0) {
            int row = (int) (ry / RUN_ROW);
            List<PetType> l = leads();
            // Only the three drawn rows react; clicking a row selects that trip's area.
            if (row < Math.min(3, l.size())) {
                // The get is non-null because leads() lists only pets with an entry.
                int idx = indexOf(ClientPetState.pets.get(l.get(row).id).exped().target());
                if (idx >= 0) { select(idx); rebuildWidgets(); return true; }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    // ---- drawing ----

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // Draw order matters: background, header, map, trip list and detail pane, then widgets
        // over them, then the loot tooltip last so it is not covered.
        g.blit(BG, left, top, left + W, top + H, 0, 1, 0, 1);
        ExpInfo in = info();

        Component title = Component.translatable("block.mcpets.expedition_camp").withStyle(ChatFormatting.BOLD);
        g.text(font, title, left + 106 - font.width(title) / 2, top + 14, GOLD, true);
        ExpText.centered(g, Component.translatable("camp.mcpets." + in.campLevel()), left + 225, top + 14, TEXT);
        ExpText.centered(g, Component.translatable("gui.mcpets.expedition.running", leads().size(), in.slots()),
                left + 331, top + 14, MUTED);

        drawMap(g, mouseX, mouseY);
        drawRunning(g);
        // Reset every frame; only the loot grid in drawDetail sets it again, so the tooltip
        // vanishes once the mouse leaves the grid.
        lootTip = null;
        drawDetail(g, mouseX, mouseY);
        super.extractRenderState(g, mouseX, mouseY, a);
        if (lootTip != null) {
            g.setTooltipForNextFrame(font, ExpText.wrapTooltip(lootTip, ExpText.TOOLTIP_WIDTH), mouseX, mouseY);
        }
    }

    private void drawMap(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int ox = left + MAP_X, oy = top + MAP_Y;
        List<ExpTarget> ts = targets();
        for (ExpTarget t : ts) {
            // Routes are drawn first so the camp and islands cover the ends of the dotted lines;
            // locked routes use alpha 0x70.
            routeDots(g, ox + CAMP_X, oy + CAMP_Y, ox + t.mapX(), oy + t.mapY(), t.unlocked() ? 0xFF5A3C1E : 0x705A3C1E);
        }
        blitCentered(g, CAMP, ox + CAMP_X, oy + CAMP_Y, 1);
        for (int i = 0; i < ts.size(); i++) {
            ExpTarget t = ts.get(i);
            int cx = ox + t.mapX(), cy = oy + t.mapY();
            // Island art is resolved by target id, so every area id needs a matching texture.
            blitCentered(g, ExpeditionScreen.island(t.id()), cx, cy, ISLAND_HD);
            if (!t.unlocked()) {
                disc(g, cx, cy, ISLAND_R - 7, 0x90101010);
                ExpIcons.draw(g, ExpIcons.LOCK, cx - 8, cy - 8, 16);
            }
            // Gold ring for the selected island, white for a hovered one.
            if (i == area || Math.hypot(mouseX - cx, mouseY - cy) <= ISLAND_R) {
                ring(g, cx, cy, ISLAND_R + 2, i == area ? GOLD : 0xC0FFFFFF);
            }
            PetType run = runningIn(t);
            if (run != null) {
                PetFaces.draw(g, run, cx + 10, cy - 20, 12);
                // The "!" marks a trip whose timer has reached 0 and is waiting to be collected.
                if (ClientPetState.expeditionSeconds(run.id) == 0) g.text(font, "!", cx + 23, cy - 21, GREEN, true);
            }
        }
        // A second pass draws the label over every island; the break means only the first hovered
        // island gets one.
        for (ExpTarget t : ts) {
            int cx = ox + t.mapX(), cy = oy + t.mapY();
            if (Math.hypot(mouseX - cx, mouseY - cy) > ISLAND_R) continue;
            Component name = Component.translatable("expedition.mcpets." + t.id());
            int w = ExpText.width(name) + 8;
            // The label box is clamped to stay one pixel inside the map on every side.
            int x0 = Math.max(ox + 1, Math.min(ox + MAP_W - w - 1, cx - w / 2));
            int y0 = Math.max(oy + 1, Math.min(oy + MAP_H - 14,
                    t.mapY() < CAMP_Y ? cy + ISLAND_R + 1 : cy - ISLAND_R - 14));
            g.fill(x0, y0, x0 + w, y0 + 13, 0xFF1A120A);
            g.fill(x0 + 1, y0 + 1, x0 + w - 1, y0 + 12, 0xFF3C2A1A);
            g.outline(x0, y0, w, 13, 0xFFC7961C);
            ExpText.draw(g, name, x0 + 4, y0 + 3, t.unlocked() ? GOLD : MUTED, false);
            break;
        }
    }

    private static Identifier island(String id) {
        return Identifier.fromNamespaceAndPath("mcpets", "textures/gui/expedition/islands/" + id + ".png");
    }

    /** Blits a whole texture scaled down to fit a footprint, anchored at center. */
    private static void blitCentered(GuiGraphicsExtractor g, Identifier tex, int cx, int cy, int scale) {
        // Size comes from TextureSizes, divided by scale with a 1 px minimum: a 96×60 texture at
        // scale 3 draws as 32×20 centred on cx, cy.
        int[] size = TextureSizes.of(tex);
        int w = Math.max(1, size[0] / scale), h = Math.max(1, size[1] / scale);
        g.blit(tex, cx - w / 2, cy - h / 2, cx - w / 2 + w, cy - h / 2 + h, 0, 1, 0, 1);
    }

    private static void routeDots(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int color) {
        // Dots are 2×1 px every 5 px, from 12 px out of the camp to 18 px short of the island: a
        // 100 px route gets dots at 12, 17, … 77.
        double len = Math.hypot(x1 - x0, y1 - y0);
        for (double d = ISLAND_R - 8; d < len - ISLAND_R + 2; d += 5) {
            int x = (int) Math.round(x0 + (x1 - x0) * d / len);
            int y = (int) Math.round(y0 + (y1 - y0) * d / len);
            g.fill(x, y, x + 2, y + 1, color);
        }
    }

    /** Small glyph for an area, separate from the island art. */
    static Identifier areaIcon(String id) {
        // Resolved by area id, like island().
        return Identifier.fromNamespaceAndPath("mcpets", "textures/gui/expedition/area_icons/" + id + ".png");
    }

    /** Lists the running trips, up to three rows. */
    private void drawRunning(GuiGraphicsExtractor g) {
        ExpInfo in = info();
        // The header counts every lead while the list shows at most three, so a fourth trip is
        // counted but has no row.
        List<PetType> l = leads();
        ExpText.draw(g, Component.translatable("gui.mcpets.exp.running_title", l.size(), in.slots()),
                left + RUN_X + 6, top + RUN_Y, GOLD, false);
        if (l.isEmpty()) {
            ExpText.draw(g, Component.translatable("gui.mcpets.expedition.none"),
                    left + RUN_X, top + RUN_Y + 14, MUTED, false);
            return;
        }
        for (int r = 0; r < Math.min(3, l.size()); r++) {
            PetType p = l.get(r);
            // The entry exists because leads() filters on it.
            Exped ex = ClientPetState.pets.get(p.id).exped();
            int y = top + RUN_Y + 10 + r * RUN_ROW;
            PetFaces.draw(g, p, left + RUN_X - 1, y + 1, 12);
            // The partner's face is drawn at half size over the lead's face corner.
            PetType pp = partnerType(ex.partner());
            if (pp != null) PetFaces.draw(g, pp, left + RUN_X + 7, y + 7, 6);
            g.blit(ExpeditionScreen.areaIcon(ex.target()), left + RUN_X + 17, y + 1,
                    left + RUN_X + 29, y + 13, 0, 1, 0, 1);
            ExpText.draw(g, Component.translatable("expedition.mcpets." + ex.target()),
                    left + RUN_X + 34, y + 3, TEXT, false);
            int secs = ClientPetState.expeditionSeconds(p.id);
            ExpIcons.draw(g, ExpIcons.CLOCK, left + RUN_X + 102, y + 3, 8);
            ExpText.draw(g, secs > 0 ? Component.literal(clock(secs)) : Component.translatable("gui.mcpets.expedition.back"),
                    left + RUN_X + 113, y + 3, secs > 0 ? TEXT : GREEN, false);
            // Current odds of this trip's team.
            int idx = indexOf(ex.target());
            // Odds are recomputed from the current chance data and the trip's own partner and
            // mode, so they can change while the trip runs.
            if (idx >= 0) ExpText.draw(g, "→ " + teamChance(p.id, ex.partner(), ex.mode(), idx) + "%",
                    left + RUN_X + 152, y + 3, MUTED, false);
            // Orange while away, green once back; progress() handles a missing total.
            bar(g, left + RUN_X + 186, y + 4, 42, 5, progress(ex, secs), secs > 0 ? ORANGE : GREEN);
        }
    }

    private void drawDetail(GuiGraphicsExtractor g, int mx, int my) {
        ExpTarget t = selected();
        int x = left + DX;
        // No area chosen: only a wrapped hint is drawn.
        if (t == null) {
            int ly = top + 42;
            for (FormattedCharSequence line : ExpText.split(
                    Component.translatable("gui.mcpets.exp.select_area"), DW)) {
                ExpText.draw(g, line, x, ly, MUTED, false);
                ly += ExpText.lineHeight();
            }
            return;
        }

        g.blit(ExpeditionScreen.areaIcon(t.id()), x + 4, top + 36, x + 20, top + 52, 0, 1, 0, 1);
        g.text(font, Component.translatable("expedition.mcpets." + t.id()).withStyle(ChatFormatting.BOLD),
                x + 23, top + 40, GOLD, true);
        // Stage readout such as "★2 · 30/50"; a negative next marks the top stage.
        MutableComponent stage = Component.literal("★" + t.stage() + " · ")
                .append(t.next() < 0 ? Component.translatable("gui.mcpets.exp.max_stage")
                        : Component.literal(t.points() + "/" + t.next()));
        int ix = left + IMG_X, iy = top + IMG_Y;
        g.blit(Identifier.fromNamespaceAndPath("mcpets", "textures/gui/expedition/area/" + t.id() + ".png"),
                ix, iy, ix + IMG_W, iy + IMG_H, 0, 1, 0, 1);
        // Stage readout in the preview's bottom right corner.
        int sw = ExpText.width(stage), sx = ix + IMG_W - 5 - sw, sy = iy + IMG_H - 12;
        g.fill(sx - 3, sy - 2, sx + sw + 2, sy + 7, 0xC0140E08);
        ExpText.draw(g, stage, sx, sy, 0xFF8FD3FF, false);
        // Stage progress is full at the top stage; Math.max(1, next) avoids division by zero when
        // next is 0.
        bar(g, x, top + 125, DW, 3, t.next() < 0 ? 1 : Math.min(1.0, t.points() / (double) Math.max(1, t.next())), 0xFF55AAFF);

        // Locked areas show the lock text and return before talent, loot or team sections.
        if (!t.unlocked()) {
            // Dim the preview, then explain the lock.
            g.fill(ix + 3, iy + 3, ix + IMG_W - 3, iy + IMG_H - 3, 0xA0101010);
            ExpIcons.draw(g, ExpIcons.LOCK, ix + IMG_W / 2 - 8, iy + IMG_H / 2 - 8, 16);
            g.fill(x + 2, top + 134, x + DW - 2, top + 204, 0xC0140E08);
            g.outline(x + 2, top + 134, DW - 4, 70, 0xFF6E4A28);
            ExpText.centered(g, Component.translatable("gui.mcpets.exp.locked_area").withStyle(ChatFormatting.BOLD),
                    x + DW / 2, top + 142, TEXT);
            int ly = top + 158;
            for (FormattedCharSequence line : ExpText.split(
                    Component.translatable("expedition.mcpets." + t.id() + ".locked"), DW - 16)) {
                ExpText.draw(g, line, x + 8, ly, MUTED, false);
                ly += ExpText.lineHeight();
            }
            return;
        }
        // Talent icon and hint are drawn in both loot view and team view.
        ExpIcons.draw(g, ExpIcons.talent(t.talent()), x + 1, top + 130, 8);
        ExpText.draw(g, Component.translatable("gui.mcpets.exp.talent_hint",
                Component.translatable("gui.mcpets.exp.talent." + t.talent())), x + 12, top + 131, MUTED, false);

        if (lootView) {
            // Loot grid, one row per stage.
            AreaLore lore = AreaLoreView.lore(t.id());
            // The returned tooltip is only stored here; extractRenderState draws it after the
            // widgets.
            lootTip = AreaLoreView.grid(g, lore, t.stage(), x + 2, top + 143, 14, 16, mx, my);
            ExpText.draw(g, Component.translatable("gui.mcpets.lore.found",
                            AreaLoreView.found(lore), lore == null ? 0 : lore.loot().size()),
                    x + 2, top + 143 + AreaLoreView.maxStage(lore) * 16 + 2, MUTED, false);
            return;
        }

        // Team slots
        PetType run = runningIn(t);
        // A running trip replaces the setup with its team, progress, status and odds.
        if (run != null) {
            Exped ex = ClientPetState.pets.get(run.id).exped();
            PetFaces.draw(g, run, x, top + 141, 12);
            ExpText.draw(g, ClientPetState.name(run), x + 16, top + 143, TEXT, false);
            PetType pp = partnerType(ex.partner());
            if (pp != null) {
                PetFaces.draw(g, pp, x, top + 155, 12);
                ExpText.draw(g, partnerName(ex.partner()), x + 16, top + 157, TEXT, false);
                Component m = Component.translatable(
                        ex.mode() == Expeditions.SECURE ? "gui.mcpets.exp.secure_short" : "gui.mcpets.exp.haste",
                        ex.mode() == Expeditions.SECURE ? info().secure() : info().haste());
                ExpText.draw(g, m, x + DW - ExpText.width(m), top + 157, MUTED, false);
            }
            int secs = ClientPetState.expeditionSeconds(run.id);
            bar(g, x, top + 172, DW, 6, progress(ex, secs), secs > 0 ? ORANGE : GREEN);
            Component status = secs > 0
                    ? Component.translatable("gui.mcpets.exp.back_in", clock(secs))
                    : Component.translatable("gui.mcpets.expedition.back");
            ExpText.centered(g, status, x + DW / 2, top + 182, secs > 0 ? TEXT : GREEN);
            // Uses area, the selected index, because this trip belongs to the selected target.
            int c = teamChance(run.id, ex.partner(), ex.mode(), area);
            ExpText.centered(g, Component.translatable("gui.mcpets.exp.chance", c), x + DW / 2, top + 196, MUTED);
            return;
        }

        // With no candidates a message is shown, but the setup labels below are still drawn.
        if (candidates(t).isEmpty()) {
            int ly = top + 143;
            for (FormattedCharSequence line : ExpText.split(
                    Component.translatable("gui.mcpets.exp.no_pets"), DW)) {
                ExpText.draw(g, line, x, ly, MUTED, false);
                ly += ExpText.lineHeight();
            }
        }

        // Setup
        ExpText.draw(g, Component.translatable("gui.mcpets.exp.duration"), x, top + 191, TEXT, false);
        ExpText.draw(g, Component.translatable("gui.mcpets.exp.team"), x, top + 205, TEXT, false);
        // Time and odds appear only once a lead is set; odds are green from 80, gold from 50, red
        // below.
        if (!lead.isEmpty()) {
            ExpIcons.draw(g, ExpIcons.CLOCK, x + 1, top + 221, 8);
            ExpText.draw(g, clock(seconds(t)), x + 11, top + 221, TEXT, false);
            int c = teamChance(lead, partner, mode, area);
            ExpText.draw(g, c + "%", x + 58, top + 221,
                    c >= 80 ? GREEN : c >= 50 ? GOLD : 0xFFFF6655, false);
        }
    }

    private static double progress(Exped ex, int secs) {
        // Fraction done: total 600 with 150 left gives 0.75. With no total, half while away and
        // full once back.
        return ex.total() > 0 ? 1 - (double) secs / ex.total() : secs > 0 ? 0.5 : 1;
    }

    private static void bar(GuiGraphicsExtractor g, int x, int y, int w, int h, double f, int color) {
        g.fill(x, y, x + w, y + h, 0xFF1A120A);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF3A2C1E);
        // Fill width is clamped to 0..1 of the inner width: w 42 and f 0.5 give 20 px.
        int fw = (int) Math.round((w - 2) * Math.max(0, Math.min(1, f)));
        if (fw > 0) g.fill(x + 1, y + 1, x + 1 + fw, y + h - 1, color);
    }

    private static void ring(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        // 90 single pixels, one every 4 degrees, form a dotted circle.
        for (int deg = 0; deg < 360; deg += 4) {
            double rad = Math.toRadians(deg);
            int x = (int) Math.round(cx + r * Math.cos(rad)), y = (int) Math.round(cy + r * Math.sin(rad));
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    private static void disc(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // One horizontal line per row with half width sqrt(r² − dy²): r 13, dy 5 gives 12.
            int dx = (int) Math.round(Math.sqrt(r * r - dy * dy));
            g.fill(cx - dx, cy + dy, cx + dx, cy + dy + 1, color);
        }
    }

    private static void send(int action, String arg) {
        // Sent through Fabric client networking as one ActionPayload with the action code and
        // argument string.
        ClientPlayNetworking.send(new ActionPayload(action, arg));
    }

    public void tick() {
        // rebuild on a fresh arrival so the collect button appears on its own
        ExpTarget sel = selected();
        // Finds a lead in the selected area whose timer hit 0 after the last build and rebuilds
        // once. When init builds the collect button it adds the pet to readyAtBuild, which stops
        // further rebuilds.
        if (sel == null) return;
        for (PetType p : PetType.ALL) {
            Entry e = ClientPetState.pets.get(p.id);
            if (e != null && e.exped().lead() && e.exped().target().equals(sel.id())
                    && ClientPetState.expeditionSeconds(p.id) == 0 && !readyAtBuild.contains(p.id)) {
                rebuildWidgets();
                return;
            }
        }
    }

    /**
     * Pet ids whose trip in the selected area was already back when the widgets were last built.
     */
    private final Set<String> readyAtBuild = new HashSet<>();

    /** Rebuilds the widgets from outside the screen. */
    void rebuild() { rebuildWidgets(); }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape or the inventory key both return to the parent screen.
        if (event.isEscape() || minecraft.options.keyInventory.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }

    /**
     * The game keeps running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
