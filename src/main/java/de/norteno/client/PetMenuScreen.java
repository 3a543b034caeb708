/*
 * Builds the client-side pet menu, which reads everything it shows from ClientPetState and sends
 * each player action to the server as a Network.ActionPayload through send. init lays out the
 * action buttons for the pet that sel picks, while extractRenderState draws the background, the
 * page tabs, either the card grid or the retinue slots, and the detail column on every frame. The
 * selection and the open page live in static fields, so each click that changes them calls
 * rebuild, which reruns init so the buttons match. tick watches downAtBuild and rebuilds once a
 * downed pet recovers, and updateTransferLabel runs each frame so one button's label follows the
 * shift key. Hover tooltips are collected while cards are drawn and queued only after the widgets
 * render.
 */
package de.norteno.client;

import de.norteno.net.Network;
import de.norteno.pet.Guild;
import de.norteno.pet.PetCombat;
import de.norteno.pet.PetData;
import de.norteno.pet.PetManager;
import de.norteno.pet.PetSkins;
import de.norteno.pet.PetTraining;
import de.norteno.pet.PetType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Pet menu: one background texture with the mutable parts (bars, portraits,
 * card frames) drawn on top; every button goes through {@link CompButton}.
 */
public class PetMenuScreen extends Screen {
    /**
     * W and H are the panel size in GUI pixels, and init centres the panel with them; COLS is the
     * grid width in cards, so card i sits in column i % COLS and row i / COLS.
     */
    private static final int W = 456, H = 256, COLS = 5;
    /**
     * STEP_X and STEP_Y are 4 and 2 pixels larger than a card, which leaves the gaps between
     * cards; GRID_X and GRID_Y offset the first card from the panel's top-left corner.
     */
    private static final int CARD_W = 52, CARD_H = 34, GRID_X = 10, GRID_Y = 33,
            STEP_X = 56, STEP_Y = 36;
    /**
     * DX and DW place the detail column used both by the buttons in init and by drawDetail;
     * PORTRAIT_X centres the 48-pixel portrait in that column: 300 + 144 / 2 - 48 / 2 = 348.
     */
    private static final int DX = 300, DW = 144, PORTRAIT_X = 348, PORTRAIT_Y = 44;

    /**
     * Colours are ARGB ints with a fully opaque alpha byte, passed straight to the text and fill
     * calls.
     */
    private static final int TEXT = 0xFFF0E6D2, MUTED = 0xFFB8A888,
            GOLD = 0xFFF0C850, GREEN = 0xFF7CCB5A;

    /** Selection survives rebuilds (resize, transfer) and re-opens. */
    private static String selected = "";

    /* ---- retinue page ------------------------------------------------ */

    /** Like {@link #selected}: the open page survives rebuilds and re-opens. */
    private static int page;

    /**
     * Slot i starts at R_X + i * R_STEP, so 128-wide slots stepping by 136 leave an 8-pixel gap;
     * the rank panel at INFO_Y is R_W * 2 + 8 wide and so spans two slots exactly (x 16 to 280).
     */
    private static final int R_X = 16, R_Y = 40, R_W = 128, R_H = 146, R_STEP = 136,
            INFO_Y = 192;

    /**
     * With the guild disabled the page value is ignored and the grid is always shown, even when
     * page is still 0.
     */
    private static boolean retinuePage() {
        return ClientPetState.guild.enabled() && page == 0;
    }

    /** Retinue page without a single known pet: the detail panel shows a
     *  hint instead of a selection. */
    private static boolean noRetinue() {
        // True when no retinue id resolves to a PetType, which includes an empty retinue; ids this
        // client does not know count as absent.
        return retinuePage() && ClientPetState.guild.retinue().stream()
                .noneMatch(id -> PetType.byId(id) != null);
    }

    /**
     * Never falls back to null on its own: off the retinue page, or on it when no retinue member
     * is known, it tries the stored selection, the active pet, the first owned pet in PetType.ALL
     * order and finally PetType.ALL's first entry, which may be a locked pet.
     */
    private PetType sel() {
        // On the retinue page the selection stays inside the retinue: the
        // selected pet, else the active one, else the first known member.
        if (retinuePage()) {
            List<String> r = ClientPetState.guild.retinue();
            // The stored selection is tried before the active pet, so a click on another retinue
            // slot wins over the active one.
            for (String id : List.of(selected, ClientPetState.active))
                if (r.contains(id) && PetType.byId(id) != null)
                    return PetType.byId(id);
            // Neither candidate is in the retinue: fall back to the first known member in slot
            // order.
            for (String id : r) if (PetType.byId(id) != null) return PetType.byId(id);
        }
        // Reached off the retinue page, or on it when the retinue has no known member.
        PetType t = PetType.byId(selected);
        if (t != null) return t;
        if (!ClientPetState.active.isEmpty() && PetType.byId(ClientPetState.active) != null)
            return PetType.byId(ClientPetState.active);
        // Owned means having an entry in ClientPetState.pets.
        for (PetType p : PetType.ALL) if (ClientPetState.pets.containsKey(p.id)) return p;
        return PetType.ALL.get(0);
    }

    /** Owned pets first, then by rarity. */
    private static List<PetType> order() {
        // The first key sorts false before true on "not owned", so owned pets lead; ties go by
        // rarity's enum declaration order, and the stable sort keeps PetType.ALL order within each
        // group. The grid drawing and mouseClicked both call this, so the same index maps to the
        // same pet as long as the state does not change between frame and click.
        return PetType.ALL.stream()
                .sorted(Comparator.comparing((PetType t) -> !ClientPetState.pets.containsKey(t.id))
                        .thenComparing(t -> t.rarity))
                .toList();
    }

    /**
     * Screen position of the panel's top-left corner, set in init; every drawing call and hit test
     * adds its offsets to these.
     */
    private int left, top;
    /**
     * Kept so updateTransferLabel can relabel it every frame; null whenever init returned before
     * building the detail buttons.
     */
    private CompButton transfer;

    /**
     * The title component is the same key the disabled-guild header draws in extractRenderState.
     */
    public PetMenuScreen() {
        super(Component.translatable("gui.mcpets.title"));
    }

    /**
     * Runs on every open, resize and rebuild, so everything it reads from ClientPetState and the
     * static selection is captured fresh each time.
     */
    @Override
    protected void init() {
        // Integer division centres the panel; on a screen smaller than W or H the offsets go
        // negative and the panel overhangs the edge.
        left = (width - W) / 2;
        top = (height - H) / 2;
        // Cleared before refilling so each build records only pets that are down right now; tick
        // compares against this set.
        downAtBuild.clear();
        for (PetType t : PetType.ALL)
            if (ClientPetState.downSeconds(t.id) > 0) downAtBuild.add(t.id);

        // Settings and close are added before the early return below, so they exist even for a
        // locked pet or an empty retinue.
        addRenderableWidget(new CompButton(left + 394, top + 3, 26,
                Component.translatable("gui.mcpets.settings"), CompButton.Kind.SETTINGS,
                b -> minecraft.gui.setScreen(new PetSettingsScreen(this))));
        addRenderableWidget(new CompButton(left + 422, top + 3, 26,
                Component.translatable("gui.mcpets.close"), CompButton.Kind.CLOSE,
                b -> onClose()));
        // A null entry means the selected pet is not owned; then no detail buttons are built and
        // transfer stays null.
        PetType t = sel();
        Network.Entry e = ClientPetState.pets.get(t.id);
        transfer = null;
        if (e == null || noRetinue()) return;

        // half is the width of a half-row button: two of them plus the 4-pixel gap fill the
        // column, 70 + 4 + 70 = 144.
        int x = left + DX, half = DW / 2 - 2;
        // A pet away from the retinue cannot train, change skin or break its
        // seal from here.
        boolean stored = ClientPetState.awayFromRetinue(t.id);
        // One tooltip instance shared by every button that is blocked because the pet is away from
        // the retinue.
        Tooltip storedTip = Tooltip.create(
                Component.translatable("gui.mcpets.guild.settings_retinue_only")
                        .withStyle(ChatFormatting.YELLOW));
        PetData.Mode mode = PetData.Mode.byIndex(ClientPetState.mode);
        // The click does not choose the next mode; it sends MODE with an empty argument and the
        // label shows the mode as of this build.
        CompButton modeBtn = new CompButton(x, top + 168, half,
                mode.displayName(), CompButton.Kind.NORMAL, b -> send(Network.ActionPayload.MODE, "")).icon(modeIcon(mode));
        modeBtn.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                mode.hint().append("\n").append(
                        net.minecraft.network.chat.Component.translatable("gui.mcpets.mode.click"))));
        addRenderableWidget(modeBtn);

        // The click cycles from the trainable pair opts: with opts {a, b}, focus a sends b, focus
        // b sends -1, and any other value, including -1, sends a. For example opts {3, 5} with
        // focus 5 sends "id|-1". It reads opts[1], so trainable must return at least two entries,
        // and e is the entry captured at build time.
        CompButton focus = new CompButton(x + half + 4, top + 168, half,
                focusName(e), CompButton.Kind.NORMAL, b -> {
                    // Cycle: first talent, second talent, off.
                    int[] opts = PetTraining.trainable(t);
                    int cur = e.train().focus();
                    send(Network.ActionPayload.FOCUS, t.id + "|" + (cur == opts[0] ? opts[1] : cur == opts[1] ? -1 : opts[0]));
                }).icon(CompSkin.TRAINING);
        // Only the focus button is disabled for stored pets; the mode button above stays usable.
        focus.setTooltip(stored ? storedTip : net.minecraft.client.gui.components.Tooltip.create(trainingHint(t, e)));
        focus.active = !stored;
        addRenderableWidget(focus);

        // Shift-click transfers up to the next level instead of a single step.
        transfer = new CompButton(x, top + 187, half, Component.translatable("gui.mcpets.transfer_xp"),
                CompButton.Kind.NORMAL, b -> send(Network.ActionPayload.TRANSFER_XP, t.id + (minecraft.hasShiftDown() ? "|next" : ""))).icon(CompSkin.TRANSFER);
        // Shift is read when clicked, not at build time: a plain click sends the bare id, a
        // shift-click appends "|next".
        transfer.setTooltip(net.minecraft.client.gui.components.Tooltip.create(transferHint(t.id, e)));
        // The two disabling conditions are the same ones transferHint reports first, so the
        // tooltip explains why the button is grey.
        transfer.active = e.lvl() < PetData.MAX_LEVEL && !ClientPetState.seals.containsKey(t.id);
        addRenderableWidget(transfer);

        // Cycles through the unlocked skins; greyed out while there is
        // nothing else to switch to.
        java.util.List<String> skins = PetSkins.of(t);
        // An empty current skin means the default, taken as the first entry of PetSkins.of(t);
        // this needs that list to be non-empty.
        String current = e.skins().current().isEmpty() ? skins.get(0) : e.skins().current();
        CompButton skin = new CompButton(x + half + 4, top + 187, half,
                Component.translatable("gui.mcpets.skin.button"), CompButton.Kind.NORMAL,
                b -> send(Network.ActionPayload.SKIN, t.id + "|" + nextSkin(t, e, current))).icon(CompSkin.SKIN);
        skin.setTooltip(stored ? storedTip : net.minecraft.client.gui.components.Tooltip.create(skinHint(t, e, current)));
        // Greyed out when nextSkin wraps back to current, which happens when no other skin is
        // unlocked.
        skin.active = !stored && !nextSkin(t, e, current).equals(current);
        addRenderableWidget(skin);

        // Loan button; while sealed it shares the row with the break-seal
        // button.
        Network.Seal seal = ClientPetState.seals.get(t.id);
        // lent means this very pet is on offer; clicking then withdraws with an empty argument,
        // otherwise it offers t.id.
        boolean lent = t.id.equals(ClientPetState.loanOffered);
        // With a seal the loan button takes the right half of the row and break-seal the left;
        // without one, loan spans the full column.
        CompButton loan = new CompButton(seal != null ? x + half + 4 : x, top + 206,
                seal != null ? half : DW, Component.translatable(lent
                        ? "gui.mcpets.loan.withdraw" : "gui.mcpets.loan.offer"),
                CompButton.Kind.NORMAL, b -> send(Network.ActionPayload.LOAN, lent ? "" : t.id)).icon(11);
        // With the guild enabled only pets in storage can be offered.
        boolean retinueLoan = !lent && ClientPetState.guild.enabled() && !stored;
        // retinueLoan is true only for a new offer of a pet that is in the retinue while the guild
        // is enabled; withdrawing an offer is never blocked.
        loan.setTooltip(retinueLoan
                ? net.minecraft.client.gui.components.Tooltip.create(
                        net.minecraft.network.chat.Component.translatable(
                                "gui.mcpets.guild.loan_storage_only")
                                .withStyle(net.minecraft.ChatFormatting.YELLOW))
                : net.minecraft.client.gui.components.Tooltip.create(loanHint(t, lent)));
        loan.active = !retinueLoan;
        addRenderableWidget(loan);
        if (seal != null) {
            CompButton sb = new CompButton(x, top + 206, half,
                    Component.translatable("gui.mcpets.ctx.break_seal"), CompButton.Kind.NORMAL,
                    b -> send(Network.ActionPayload.BREAK_SEAL, t.id)).icon(CompSkin.SEAL);
            // The tooltip reuses sealLines, the same lines the card tooltip shows for a sealed
            // pet, joined with newlines and no leading break.
            java.util.List<Component> lines = new ArrayList<>();
            sealLines(lines, t, seal);
            MutableComponent tip = Component.empty();
            for (int i = 0; i < lines.size(); i++) {
                tip.append(i == 0 ? Component.empty() : Component.literal("\n")).append(lines.get(i));
            }
            sb.setTooltip(net.minecraft.client.gui.components.Tooltip.create(tip));
            // Requires every task done and the payment affordable (or creative, per sealReady),
            // plus the pet being in the retinue.
            sb.active = sealReady(seal) && !stored;
            // For a stored pet this replaces the seal breakdown set just above with the
            // retinue-only notice.
            if (stored) sb.setTooltip(storedTip);
            addRenderableWidget(sb);
        }

        boolean isActive = t.id.equals(ClientPetState.active);
        // Width DW - 22 leaves room for the 18-wide roam button at x + DW - 18: main covers x to x
        // + 122, roam x + 126 to x + 144.
        CompButton main = new CompButton(x, top + 225, DW - 22,
                Component.translatable(isActive ? "gui.mcpets.dismiss" : "gui.mcpets.summon"),
                CompButton.Kind.PRIMARY, b -> send(isActive ? Network.ActionPayload.DISMISS : Network.ActionPayload.SUMMON,
                isActive ? "" : t.id)).icon(13);
        // Same test as lent above. lentMs is the loan's remaining time, 0 when this pet is not
        // offered, and negative once the loan time has passed.
        boolean offered = t.id.equals(ClientPetState.loanOffered);
        long lentMs = offered ? ClientPetState.loanBusyUntilMs - System.currentTimeMillis() : 0;
        // Summoning is greyed out while the pet is away, down, offered or
        // stored; dismissing always works.
        main.active = isActive || (!ClientPetState.onExpedition(t.id)
                && ClientPetState.downSeconds(t.id) <= 0 && !offered && !stored);
        // Tooltips are checked in order and the first match wins: stored with a sanctuary, a
        // sanctuary only, stored only, lent with time left, then offered. The active pet gets none
        // because dismissing needs no explanation.
        Network.Home home = ClientPetState.home(t.id);
        // The lent branch below rounds lentMs up to whole seconds with (lentMs + 999) / 1000, so 1
        // ms shows 1 second and 1000 ms also shows 1.
        if (!isActive && stored && home != null)
            main.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                    net.minecraft.network.chat.Component.translatable(
                            "gui.mcpets.sanctuary.lives_here", home.x(), home.y(), home.z())
                            .withStyle(net.minecraft.ChatFormatting.YELLOW)));
        else if (!isActive && home != null)
            main.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                    net.minecraft.network.chat.Component.translatable("gui.mcpets.sanctuary.summon_leaves")
                            .withStyle(net.minecraft.ChatFormatting.YELLOW)));
        else if (!isActive && stored)
            main.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                    net.minecraft.network.chat.Component.translatable(
                            "gui.mcpets.guild.in_storage_hint")
                            .withStyle(net.minecraft.ChatFormatting.YELLOW)));
        else if (!isActive && lentMs > 0)
            main.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                    net.minecraft.network.chat.Component.translatable(
                            "gui.mcpets.loan.out_now", ExpeditionScreen.clock((int) ((lentMs + 999) / 1000)))
                            .withStyle(net.minecraft.ChatFormatting.AQUA)));
        else if (!isActive && offered)
            main.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                    net.minecraft.network.chat.Component.translatable("gui.mcpets.loan.offered_locked")
                            .withStyle(net.minecraft.ChatFormatting.YELLOW)));
        // Added after all tooltip branches, since the tooltip is chosen from state computed above.
        addRenderableWidget(main);
        // Roam toggle, an icon-only button beside the main one.
        boolean roam = ClientPetState.roam;
        // roam is a single flag in ClientPetState, not per pet, so the button sends ROAM with an
        // empty argument and the icon and tooltip follow the flag as of this build.
        CompButton roamBtn = new CompButton(x + DW - 18, top + 225, 18,
                Component.translatable(roam ? "gui.mcpets.roam.on" : "gui.mcpets.roam.off"),
                CompButton.Kind.NORMAL, b -> send(Network.ActionPayload.ROAM, "")).icon(roam ? CompSkin.ROAM : CompSkin.LEASH).iconOnly();
        roamBtn.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                net.minecraft.network.chat.Component.translatable(
                        roam ? "gui.mcpets.roam.on" : "gui.mcpets.roam.off")
                        .withStyle(net.minecraft.ChatFormatting.GOLD).append("\n")
                        .append(net.minecraft.network.chat.Component.translatable(
                                roam ? "gui.mcpets.roam.on.hint" : "gui.mcpets.roam.off.hint")
                                .withStyle(net.minecraft.ChatFormatting.GRAY)).append("\n")
                        .append(net.minecraft.network.chat.Component.translatable("gui.mcpets.roam.click"))));
        addRenderableWidget(roamBtn);
    }

    /** Icon of a pet mode. */
    private static int modeIcon(PetData.Mode m) {
        // A switch expression over the enum with no default: a new Mode constant fails compilation
        // until it gets an icon here.
        return switch (m) {
            case AGGRESSIVE -> CompSkin.SWORD;
            case DEFEND -> CompSkin.SHIELD;
            case PASSIVE -> CompSkin.PASSIVE;
        };
    }

    /** Loan tooltip: the time left while lent, or which offered pet a new
     *  offer replaces. */
    private static Component loanHint(PetType t, boolean lent) {
        // The lent branch rounds remaining milliseconds up to seconds and appears only while time
        // is left. Otherwise, when another pet is on offer and its id is known, it names that pet,
        // since a new offer would replace it; an unknown id adds nothing.
        MutableComponent c = Component.translatable("gui.mcpets.loan.offer_hint");
        String other = ClientPetState.loanOffered;
        long busy = (ClientPetState.loanBusyUntilMs - System.currentTimeMillis() + 999) / 1000;
        if (lent && busy > 0) {
            c.append("\n").append(Component.translatable("gui.mcpets.loan.out_now",
                    ExpeditionScreen.clock((int) busy)).withStyle(ChatFormatting.AQUA));
        } else if (!lent && !other.isEmpty() && PetType.byId(other) != null) {
            c.append("\n").append(Component.translatable("gui.mcpets.loan.replaces",
                    ClientPetState.name(PetType.byId(other))).withStyle(ChatFormatting.YELLOW));
        }
        return c;
    }

    /** Next skin after the current one: the default or an unlocked one,
     *  wrapping around. */
    private static String nextSkin(PetType t, Network.Entry e, String current) {
        // Walks forward from after current's index for at most size steps and returns the first id
        // that is the default (index 0) or unlocked. An unknown current gives index -1, clamped to
        // 0. Example: skins [d, a, b], unlocked {b}, current d gives a (no), then b; from b the
        // next step wraps to d. With nothing unlocked the walk from d ends on d itself, so current
        // comes back and the button greys out.
        java.util.List<String> skins = PetSkins.of(t);
        int start = Math.max(0, skins.indexOf(current));
        for (int k = 1; k <= skins.size(); k++) {
            String id = skins.get((start + k) % skins.size());
            if (id.equals(skins.get(0)) || e.skins().unlocked().contains(id)) return id;
        }
        // Reached only with an empty skin list, because the loop visits every index once and index
        // 0 always matches.
        return current;
    }

    /** Skin tooltip: every skin with locked ones hidden, and how many of the
     *  alternatives are unlocked. */
    private static Component skinHint(PetType t, Network.Entry e, String current) {
        // Index 0 counts as owned but not as found, so the summary reads found out of size - 1
        // alternatives. Locked entries show "???" so their names stay hidden, and the current skin
        // gets a gold bullet. For villagers an extra line names the current skin's trades.
        java.util.List<String> skins = PetSkins.of(t);
        MutableComponent c = Component.translatable("gui.mcpets.ctx.skin").withStyle(ChatFormatting.GOLD);
        int found = 0;
        for (int k = 0; k < skins.size(); k++) {
            String id = skins.get(k);
            boolean have = k == 0 || e.skins().unlocked().contains(id);
            if (k > 0 && have) found++;
            c.append("\n").append(!have ? Component.literal("  ???").withStyle(ChatFormatting.DARK_GRAY)
                    : id.equals(current) ? Component.literal("● ").withStyle(ChatFormatting.GOLD)
                    .append(Component.translatable(PetSkins.key(id)).withStyle(ChatFormatting.WHITE))
                    : Component.literal("  ")
                    .append(Component.translatable(PetSkins.key(id))).withStyle(ChatFormatting.GRAY));
        }
        c.append("\n").append(Component.translatable("gui.mcpets.ctx.skin_hint",
                found, skins.size() - 1).withStyle(ChatFormatting.DARK_GRAY));
        if (t == PetType.VILLAGER)
            c.append("\n").append(Component.translatable("gui.mcpets.skin.villager_trades",
                    Component.translatable(PetSkins.key(current))).withStyle(ChatFormatting.AQUA));
        c.append("\n").append(Component.translatable("gui.mcpets.skin.click")
                .withStyle(ChatFormatting.YELLOW));
        return c;
    }

    /** Focus button label: the trained talent, with a check mark once
     *  nothing more is needed. */
    private static Component focusName(Network.Entry e) {
        // A negative focus means training is off; otherwise the focus indexes PetTraining.KEYS
        // directly, and need() of 0 adds the check mark.
        if (e.train().focus() < 0) return Component.translatable("talent.mcpets.off");
        net.minecraft.network.chat.MutableComponent name = Component.translatable(
                "talent.mcpets." + PetTraining.KEYS[e.train().focus()]);
        if (e.train().need() == 0) name.append(Component.literal(" ✔"));
        return name;
    }

    /** Tooltip listing what training can buy and how to earn it. */
    private static Component trainingHint(PetType t, Network.Entry e) {
        // Joins trainingLines with newlines into one component, because the button tooltip takes a
        // single component.
        MutableComponent out = Component.empty();
        java.util.List<Component> lines = trainingLines(t, e);
        for (int i = 0; i < lines.size(); i++) {
            out.append(i == 0 ? Component.empty() : Component.literal("\n")).append(lines.get(i));
        }
        return out;
    }

    /**
     * One points line, one line per trainable talent with its ".how" text, then the click hint.
     * drawDetail shows the same list when the training row is hovered.
     */
    private static java.util.List<Component> trainingLines(PetType t, Network.Entry e) {
        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(Component.translatable("gui.mcpets.training.points", e.train().points(),
                PetTraining.MAX_TOTAL).withStyle(ChatFormatting.LIGHT_PURPLE));
        for (int k : PetTraining.trainable(t)) {
            lines.add(Component.translatable("talent.mcpets." + PetTraining.KEYS[k])
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
                    .append(Component.translatable("talent.mcpets." + PetTraining.KEYS[k] + ".how")
                            .withStyle(ChatFormatting.GRAY)));
        }
        lines.add(Component.translatable("gui.mcpets.training.click").withStyle(ChatFormatting.YELLOW));
        return lines;
    }

    @Override
    public void tick() {
        // Rebuild once a pet that was down at build time has recovered, so
        // its buttons become usable again.
        for (String id : downAtBuild) {
            // Returns straight after rebuilding: rebuild reruns init, which clears and refills
            // downAtBuild, and continuing to iterate the changed set would throw
            // ConcurrentModificationException.
            if (ClientPetState.downSeconds(id) <= 0) { rebuild(); return; }
        }
    }

    /** The transfer label follows the shift key while the button is usable. */
    private void updateTransferLabel() {
        // Called every frame from extractRenderState; a null transfer means init built no detail
        // buttons.
        if (transfer == null) return;
        Network.Entry e = ClientPetState.pets.get(sel().id);
        // An inactive button keeps the plain label; with shift held the label names the target
        // level, e.g. level 7 shows 8.
        if (!transfer.active || e == null) {
            transfer.setMessage(Component.translatable("gui.mcpets.transfer_xp"));
        } else if (minecraft.hasShiftDown()) {
            transfer.setMessage(Component.translatable("gui.mcpets.transfer_xp.next",
                    e.lvl() + 1));
        } else {
            transfer.setMessage(Component.translatable("gui.mcpets.transfer_xp.one"));
        }
    }

    /** Names the pet that would receive the XP, or why it can't. */
    private static Component transferHint(String id, Network.Entry e) {
        // Checks run in the order of transfer.active's conditions; an id with no known PetType
        // falls back to the raw id in the hint.
        if (e.lvl() >= PetData.MAX_LEVEL) return Component.translatable("gui.mcpets.max_level");
        if (ClientPetState.seals.containsKey(id)) return Component.translatable("gui.mcpets.transfer_xp.sealed");
        PetType t = PetType.byId(id);
        return Component.translatable("gui.mcpets.transfer_xp.hint",
                t == null ? id : ClientPetState.name(t));
    }

    /** Tiny helper so the panel reads like a list of intents. */
    private static void send(int action, String arg) {
        // Every button and double-click goes through this one payload type with an action constant
        // and a string argument; the screen changes only when ClientPetState changes and the
        // screen is rebuilt.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                new Network.ActionPayload(action, arg));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float pt) {
        // Runs before super draws the widgets so this frame's label already matches the shift key.
        updateTransferLabel();
        // UV 0 to 1 on both axes stretches the whole background texture over the W by H panel.
        g.blit(CompSkin.tex("background"), left, top, left + W, top + H, 0, 1, 0, 1);
        // With the guild enabled the title becomes two page tabs, one active.
        if (ClientPetState.guild.enabled()) {
            // The tab centres 75 and 137 and the row top + 14 are repeated in tabHit; changing one
            // without the other moves the click area away from the label.
            for (int i = 0; i < 2; i++) {
                Component label = Component.translatable(
                        i == 0 ? "gui.mcpets.page.retinue" : "gui.mcpets.page.lexicon")
                        .withStyle(ChatFormatting.BOLD);
                int cx = left + (i == 0 ? 75 : 137), w = font.width(label);
                // The active tab is never highlighted on hover, since mouseClicked ignores clicks
                // on it.
                boolean on = page == i;
                boolean hover = !on && tabHit(mouseX, mouseY, i);
                // The inactive tab brightens on hover.
                g.text(font, label, cx - w / 2, top + 14,
                        on ? GOLD : hover ? TEXT : MUTED, on);
            }
        } else {
            // The single title is centred at x 105, roughly over the two tab positions it
            // replaces.
            Component title = Component.translatable("gui.mcpets.title")
                    .withStyle(ChatFormatting.BOLD);
            g.text(font, title, left + 105 - font.width(title) / 2, top + 14, GOLD, true);
        }
        // Column heading: the rank on the retinue page, the pet count otherwise.
        if (retinuePage()) {
            // The rank comes as an index from the guild state and is resolved through
            // Guild.Rank.byIndex.
            Guild.Rank rank = Guild.Rank.byIndex(ClientPetState.guild.rank());
            ExpText.centered(g, Component.translatable(rank.key()),
                    left + 225, top + 14, GOLD);
        } else {
            // Shows owned count against the size of PetType.ALL, e.g. 12 of 40.
            ExpText.centered(g, Component.translatable("gui.mcpets.count",
                    ClientPetState.pets.size(), PetType.ALL.size()),
                    left + 225, top + 14, TEXT);
        }
        // Heading of the detail column: the active pet.
        PetType act = ClientPetState.active.isEmpty()
                ? null : PetType.byId(ClientPetState.active);
        // An active id that does not resolve to a PetType is shown as no active pet.
        ExpText.centered(g, act == null
                ? Component.translatable("gui.mcpets.none_active")
                : Component.translatable("gui.mcpets.active_name",
                        ClientPetState.name(act)),
                left + 335, top + 14, act == null ? MUTED : TEXT);

        // The hovered pet is found during drawing and its tooltip queued after super, so it lands
        // above the detail panel and widgets.
        PetType hovered = null;
        if (retinuePage()) {
            hovered = drawRetinue(g, mouseX, mouseY);
        } else {
            // Card grid. Defer tooltips until the detail panel is drawn so
            // they land on top.
            List<PetType> order = order();
            // Card position comes from the sorted index, so owned pets fill the first rows.
            for (int i = 0; i < order.size(); i++) {
                PetType t = order.get(i);
                int x = cardX(i), y = cardY(i);
                // Half-open bounds, the same test mouseClicked uses, so the hovered card is the
                // one a click selects.
                boolean hover = mouseX >= x && mouseX < x + CARD_W && mouseY >= y && mouseY < y + CARD_H;
                if (hover) hovered = t;
                drawCard(g, t, x, y, hover);
            }
        }
        drawDetail(g, mouseX, mouseY);
        super.extractRenderState(g, mouseX, mouseY, pt);
        if (hovered != null) {
            g.setTooltipForNextFrame(font,
                    ExpText.wrapTooltip(tooltip(hovered), ExpText.TOOLTIP_WIDTH), mouseX, mouseY);
        }
    }

    private void drawCard(GuiGraphicsExtractor g, PetType t, int x, int y, boolean hover) {
        Network.Entry e = ClientPetState.pets.get(t.id);
        // sel() is recomputed for every card; it only reads state, so each card sees the same
        // result within a frame.
        boolean picked = t == sel();

        // Texture priority: locked, then selected, then hovered, then plain.
        String card = e == null ? "card_locked" : picked ? "card_selected" : hover ? "card_hover" : "card";
        // Each texture is stretched over the card with UV 0 to 1.
        g.blit(CompSkin.tex(card), x, y, x + CARD_W, y + CARD_H, 0, 1, 0, 1);
        // Unselected cards get a frame in their rarity's colour.
        if (!picked) g.blit(CompSkin.tex("frame_" + t.rarity.name().toLowerCase(java.util.Locale.ROOT)),
                x, y, x + CARD_W, y + CARD_H, 0, 1, 0, 1);

        if (e == null) {
            // Locked: a silhouette hint with a small lock badge.
            PetFaces.drawHint(g, t, x + 5, y + 11, 12, 0xC0201A14);
            CompSkin.icon(g, CompSkin.LOCK, x + 12, y + 19, 8);
            ExpText.draw(g, "???", x + 19, y + 9, 0xFF8A7A60, false);
            // Locked cards show the average requirement progress from lockedProgress instead of an
            // EXP bar.
            bar2(g, x + 19, y + 25, 28, lockedProgress(t), 0xFF55AAFF);
            return;
        }

        PetFaces.draw(g, t, x + 5, y + 11, 12);
        if (t.id.equals(ClientPetState.active)) {
            CompSkin.icon(g, CompSkin.ACTIVE, x + 12, y + 19, 8);
        }
        // A custom name wins; an empty name falls back to the translated type name, fitted into 30
        // pixels.
        String name = e.name().isEmpty() ? I18n.get(t.nameKey()) : e.name();
        ExpText.fitted(g, name, x + 19, y + 8, 30, rarityColor(t));

        int down = ClientPetState.downSeconds(t.id);
        Network.Seal seal = ClientPetState.seals.get(t.id);
        String line;
        int color;
        // The card line shows the expedition timer or a "back" note, else the recovery countdown,
        // else the level with a ✦ for a sealed pet.
        if (ClientPetState.onExpedition(t.id)) {
            int secs = ClientPetState.expeditionSeconds(t.id);
            line = secs > 0 ? PetManager.clock(secs)
                    : I18n.get("gui.mcpets.card.expedition_back");
            color = secs > 0 ? 0xFFFFAA33 : GREEN;
        } else if (down > 0) {
            line = PetManager.clock(down);
            color = 0xFFFF6655;
        } else {
            line = "Lvl " + e.lvl() + (seal != null ? " ✦" : "");
            // Colour for the level line: sealed and ready green, sealed but not ready purple, with
            // a sanctuary green, stored muted, otherwise plain text.
            color = seal != null ? (sealReady(seal) ? GREEN : 0xFFDD77FF)
                    : ClientPetState.home(t.id) != null ? GREEN
                    : ClientPetState.inStorage(t.id) ? MUTED : TEXT;
        }
        ExpText.draw(g, line, x + 19, y + 16, color, false);

        // Full at max level; else exp / next capped at 1, with next floored to 1 so a zero never
        // divides. Example: 30 / 120 gives 0.25, which bar2 draws as 7 of 28 pixels.
        float frac = e.lvl() >= PetData.MAX_LEVEL ? 1 : Math.min(1, (float) e.exp() / Math.max(1, e.next()));
        bar2(g, x + 19, y + 25, 28, frac, seal != null ? 0xFFB26BFF : 0xFF5CC85C);
    }

    /**
     * Draws a dark 2-pixel track, then the filled part on top.
     */
    private static void bar2(GuiGraphicsExtractor g, int x, int y, int w, double f, int color) {
        g.fill(x, y, x + w, y + 2, 0xFF1A120A);
        // f is clamped to 0..1 before rounding, so out-of-range fractions never draw past the
        // track; w 28 at f 0.25 gives 7.
        int fw = (int) Math.round(w * Math.max(0, Math.min(1, f)));
        // A width of 0 draws no fill at all.
        if (fw > 0) g.fill(x, y, x + fw, y + 2, color);
    }

    /**
     * Exhaustive switch over the rarity enum, so a new rarity needs a colour here to compile.
     */
    private static int rarityColor(PetType t) {
        return switch (t.rarity) {
            case COMMON -> 0xFFC8D0D8;
            case RARE -> 0xFF6FB0FF;
            case EPIC -> 0xFFC788FF;
            case LEGENDARY -> 0xFFFFC23A;
        };
    }

    /**
     * Follows the same three cases as init: empty retinue hint, locked pet with requirements, or
     * owned pet with stats.
     */
    private void drawDetail(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // With no known retinue member only the hint text is drawn, wrapped to the column width.
        if (noRetinue()) {
            int ly = top + 110;
            for (FormattedCharSequence line : ExpText.split(
                    Component.translatable("gui.mcpets.retinue.empty_hint"), DW)) {
                ExpText.draw(g, line, left + DX, ly, MUTED, false);
                ly += ExpText.lineHeight();
            }
            return;
        }
        // The detail panel always describes sel(), which may be a locked pet.
        PetType t = sel();
        Network.Entry e = ClientPetState.pets.get(t.id);
        int x = left + DX, cx = x + DW / 2;

        if (e == null) {
            // Locked: silhouette portrait and the unlock requirements.
            PetFaces.drawHint(g, t, left + PORTRAIT_X, top + PORTRAIT_Y, 48, 0xC0201A14);
            CompSkin.icon(g, CompSkin.LOCK, left + PORTRAIT_X + 32, top + PORTRAIT_Y + 32, 16);
            // Locked pets show rarity in their rarity colour, then each requirement below.
            ExpText.centered(g, Component.translatable("gui.mcpets.locked", t.rarity.petLabel()),
                    cx, top + 102, rarityColor(t));
            ExpText.draw(g, Component.translatable("gui.mcpets.to_unlock"), x, top + 118, GOLD, false);
            int ly = top + 130;
            // A pet without a requirements list shows only the "to unlock" heading.
            for (Network.ReqState r : ClientPetState.locked.getOrDefault(t.id, List.of())) {
                boolean done = r.current() >= r.goal();
                // Counts appear only when the goal exceeds 1, formatted with num, e.g. "  1,200 /
                // 5,000".
                String count = r.goal() > 1 ? "  " + num(r.current()) + " / " + num(r.goal()) : "";
                Component line = Component.literal(done ? "✔ " : "• ")
                        .append(Component.translatable(r.label())).append(count);
                // Each line is wrapped to DW, and ly moves down per wrapped part so long
                // requirements do not overlap.
                for (FormattedCharSequence part : ExpText.split(line, DW)) {
                    ExpText.draw(g, part, x, ly, done ? GREEN : TEXT, false);
                    ly += ExpText.lineHeight();
                }
            }
            // The guild rank the pet waits for, if any.
            Component rankLine = needRankLine(t);
            if (rankLine != null) {
                // A 4-pixel gap separates the rank gate from the requirement list.
                ly += 4;
                for (FormattedCharSequence part : ExpText.split(rankLine, DW)) {
                    ExpText.draw(g, part, x, ly, GOLD, false);
                    ly += ExpText.lineHeight();
                }
            }
            return;
        }

        PetFaces.draw(g, t, left + PORTRAIT_X, top + PORTRAIT_Y, 48);
        // withStyle changes the component it is called on, so the copy leaves the one returned by
        // ClientPetState.name unchanged.
        Component name = ClientPetState.name(t).copy().withStyle(ChatFormatting.BOLD);
        g.text(font, name, cx - font.width(name) / 2, top + 100, rarityColor(t), true);
        Component sub = Component.translatable(t.rarity.key()).append(" · Lvl " + e.lvl());
        ExpText.centered(g, sub, cx, top + 111, MUTED);

        ExpText.draw(g, Component.literal("EXP"), x, top + 120, MUTED, false);
        // At max level the numbers are replaced by the max-level text.
        String expText = e.lvl() >= PetData.MAX_LEVEL ? I18n.get("gui.mcpets.max_level")
                : num(e.exp()) + " / " + num(e.next());
        // Right-aligned by subtracting the text width from the column's right edge.
        ExpText.draw(g, expText, x + DW - ExpText.width(expText), top + 120, TEXT, false);
        Network.Seal seal = ClientPetState.seals.get(t.id);
        // Same fraction as the card bar; a sealed pet swaps the fill texture.
        CompSkin.bar(g, x, top + 128, DW,
                e.lvl() >= PetData.MAX_LEVEL ? 1 : Math.min(1, (double) e.exp() / Math.max(1, e.next())),
                seal != null ? "fill_seal" : "fill_exp");

        // Training: focus, points and progress. The numbers sit on the row
        // above the bar, like EXP.
        Network.Train tr = e.train();
        // The label shows the focused talent name, or the off text for a negative focus.
        Component tl = Component.translatable("gui.mcpets.training.button", tr.focus() < 0
                ? Component.translatable("talent.mcpets.off")
                : Component.translatable("talent.mcpets." + PetTraining.KEYS[tr.focus()]));
        ExpText.draw(g, tl, x, top + 139, MUTED, false);
        String pts = tr.points() + " / 20";
        ExpText.draw(g, pts, x + DW - ExpText.width(pts), top + 139, 0xFFC788FF, false);
        // With need 0 or less the bar is full when a focus is set and empty when off; otherwise
        // units / need capped at 1, e.g. 3 of 12 fills a quarter.
        double tf = tr.need() <= 0 ? (tr.focus() >= 0 ? 1 : 0)
                : Math.min(1, (double) tr.units() / tr.need());
        CompSkin.bar(g, x, top + 147, DW, tf, "fill_training");
        // Hovering the training row shows the same lines as the focus
        // button's tooltip.
        if (mouseX >= x && mouseX < x + DW && mouseY >= top + 138 && mouseY < top + 155) {
            // The hover box spans the column width from top + 138 to top + 155, covering the label
            // row and the bar.
            g.setTooltipForNextFrame(font,
                    ExpText.wrapTooltip(trainingLines(t, e), ExpText.TOOLTIP_WIDTH), mouseX, mouseY);
        }

        // Status line: expedition, recovery, seal, active, sanctuary or storage.
        int down = ClientPetState.downSeconds(t.id);
        // A null status means none of the cases below applies and the line is left out.
        Component status = null;
        int sc = TEXT, icon = -1;
        // Priority: expedition, recovery, seal, active, sanctuary, storage; the first match
        // decides text, colour and icon.
        if (ClientPetState.onExpedition(t.id)) {
            int secs = ClientPetState.expeditionSeconds(t.id);
            status = secs > 0 ? Component.translatable("gui.mcpets.card.on_expedition",
                            PetManager.clock(secs))
                    : Component.translatable("gui.mcpets.card.expedition_back");
            sc = secs > 0 ? 0xFFFFAA33 : GREEN;
            icon = CompSkin.EXPEDITION;
        } else if (down > 0) {
            status = Component.translatable("gui.mcpets.card.recovering", PetManager.clock(down));
            sc = 0xFFFF6655;
            icon = CompSkin.RECOVERING;
        } else if (seal != null) {
            status = Component.translatable("gui.mcpets.panel.seal");
            sc = 0xFFDD77FF;
            icon = CompSkin.SEAL;
        } else if (t.id.equals(ClientPetState.active)) {
            status = Component.translatable("gui.mcpets.active");
            sc = GREEN;
            icon = CompSkin.ACTIVE;
        } else if (ClientPetState.home(t.id) != null) {
            Network.Home h = ClientPetState.home(t.id);
            status = Component.translatable("gui.mcpets.sanctuary.status", h.x(), h.y(), h.z());
            sc = GREEN;
            icon = 16;
        } else if (ClientPetState.inStorage(t.id)) {
            status = Component.translatable("gui.mcpets.guild.in_storage");
            sc = MUTED;
            icon = 14;
        }
        if (status != null) {
            // Width is the text plus 10 pixels for the 8-pixel icon and a 2-pixel gap, and the
            // pair is centred on cx.
            int sw = ExpText.width(status) + 10;
            CompSkin.icon(g, icon, cx - sw / 2, top + 157, 8);
            ExpText.draw(g, status, cx - sw / 2 + 10, top + 158, sc, false);
        }

        // Damage and health from PetCombat, hidden while sealed.
        if (seal == null) {
            // String.format uses the default locale, so the decimal separator follows the player's
            // system settings.
            String dmg = String.format("%.1f", PetCombat.baseDamage(t, e.lvl(), tr.strength()));
            // Health is shown with no decimals, damage with one.
            String hp = String.format("%.0f", PetCombat.maxHealth(t, e.lvl(), tr.vitality()));
            int sx = x + 20;
            CompSkin.icon(g, CompSkin.STRENGTH, sx, top + 210, 8);
            ExpText.draw(g, dmg, sx + 10, top + 211, TEXT, false);
            CompSkin.icon(g, CompSkin.VITALITY, sx + 72, top + 210, 8);
            ExpText.draw(g, hp, sx + 82, top + 211, TEXT, false);
        }
    }

    /** Swaps dark chat colours for lighter ones that read on a tooltip. */
    private static net.minecraft.ChatFormatting readable(net.minecraft.ChatFormatting c) {
        // Colours without a dark counterpart pass through unchanged.
        return switch (c) {
            case BLACK, DARK_GRAY -> net.minecraft.ChatFormatting.GRAY;
            case DARK_BLUE, BLUE -> net.minecraft.ChatFormatting.AQUA;
            case DARK_GREEN -> net.minecraft.ChatFormatting.GREEN;
            case DARK_PURPLE -> net.minecraft.ChatFormatting.LIGHT_PURPLE;
            case DARK_RED -> net.minecraft.ChatFormatting.RED;
            default -> c;
        };
    }

    /**
     * Builds the hover tooltip for a card or retinue slot as separate lines, wrapped by the
     * caller.
     */
    private List<Component> tooltip(PetType t) {
        List<Component> lines = new ArrayList<>();
        Network.Entry e = ClientPetState.pets.get(t.id);
        // Locked pets show only rarity, requirements and the rank gate; nothing else below
        // applies.
        if (e == null) {
            // Locked card: rarity, requirements and the rank gate.
            lines.add(Component.translatable("gui.mcpets.locked", t.rarity.petLabel())
                    .withStyle(ChatFormatting.GRAY));
            lines.add(Component.translatable("gui.mcpets.to_unlock")
                    .withStyle(ChatFormatting.YELLOW));
            for (Network.ReqState r : ClientPetState.locked.getOrDefault(t.id, List.of())) {
                boolean done = r.current() >= r.goal();
                String count = r.goal() > 1 ? "  " + num(r.current()) + " / " + num(r.goal()) : "";
                lines.add(Component.literal(done ? "✔ " : "• ")
                        .append(Component.translatable(r.label())).append(count)
                        .withStyle(done ? ChatFormatting.GREEN : ChatFormatting.WHITE));
            }
            Component rankLine = needRankLine(t);
            // The rank line is copied before styling so the component from needRankLine stays
            // unchanged.
            if (rankLine != null) lines.add(rankLine.copy().withStyle(ChatFormatting.GOLD));
            return lines;
        }
        // readable lightens dark type colours so the title stays legible on the dark tooltip
        // background.
        lines.add(Component.translatable("gui.mcpets.level_title", ClientPetState.name(t), e.lvl())
                .withStyle(readable(t.color), ChatFormatting.BOLD));
        // A renamed pet also lists its type name underneath.
        if (!e.name().isEmpty()) {
            lines.add(t.displayName().withStyle(ChatFormatting.DARK_GRAY));
        }
        // One line per perk from PetEffects at the pet's trained perk level.
        for (net.minecraft.network.chat.MutableComponent l
                : de.norteno.pet.PetEffects.describe(t, e.train().perkLevel())) {
            lines.add(Component.literal("· ").append(l).withStyle(ChatFormatting.GRAY));
        }
        lines.add(Component.translatable("gui.mcpets.combat",
                String.format("%.1f", PetCombat.baseDamage(t, e.lvl(), e.train().strength())),
                String.format("%.0f", PetCombat.maxHealth(t, e.lvl(), e.train().vitality())))
                .withStyle(ChatFormatting.RED));
        lines.add(Component.translatable("gui.mcpets.training.points",
                e.train().points(), PetTraining.MAX_TOTAL).withStyle(ChatFormatting.LIGHT_PURPLE));
        // While on an expedition: time left, or a ready note once the timer reaches 0.
        if (ClientPetState.onExpedition(t.id)) {
            int secs = ClientPetState.expeditionSeconds(t.id);
            Component where = Component.translatable(
                    "expedition.mcpets." + e.exped().target());
            // The recovery line that follows converts ticks to seconds by dividing by 20,
            // truncating: 1210 ticks shows 60 seconds.
            lines.add((secs > 0
                    ? Component.translatable("gui.mcpets.expedition.on", where, PetManager.clock(secs))
                    : Component.translatable("gui.mcpets.expedition.ready", where))
                    .withStyle(ChatFormatting.GOLD));
        }
        // Recovery time after falling, in clock time.
        lines.add(Component.translatable("gui.mcpets.recovery",
                PetManager.clock(de.norteno.pet.PetCombat.recoveryTicks(t, e.lvl()) / 20))
                .withStyle(ChatFormatting.GRAY));
        // Time left while the pet is down.
        int down = ClientPetState.downSeconds(t.id);
        if (down > 0) {
            lines.add(Component.translatable("gui.mcpets.fallen", PetManager.clock(down))
                    .withStyle(ChatFormatting.DARK_RED));
        }

        // The exp line names the next level; at max level it is replaced.
        if (e.lvl() < PetData.MAX_LEVEL) {
            lines.add(Component.translatable("gui.mcpets.exp", e.exp(), e.next(), e.lvl() + 1)
                    .withStyle(ChatFormatting.AQUA));
        } else {
            lines.add(Component.translatable("gui.mcpets.max_level")
                    .withStyle(ChatFormatting.AQUA));
        }

        Network.Seal seal = ClientPetState.seals.get(t.id);
        if (seal != null) {
            sealLines(lines, t, seal);
        }

        // Sanctuary position, if the pet has one.
        Network.Home th = ClientPetState.home(t.id);
        // The sanctuary coordinates line comes before the hints so the fetch hint below can refer
        // to it.
        if (th != null) {
            lines.add(Component.translatable("gui.mcpets.sanctuary.status",
                            th.x(), th.y(), th.z())
                    .withStyle(ChatFormatting.GREEN));
        }
        // Pets away from the retinue can't be summoned from here.
        if (ClientPetState.awayFromRetinue(t.id) && th == null) {
            // Away without a sanctuary gets the storage hint; away with a sanctuary gets the fetch
            // hint; otherwise the active note or the summon hint.
            lines.add(Component.translatable("gui.mcpets.guild.in_storage_hint")
                    .withStyle(ChatFormatting.GRAY));
        } else if (ClientPetState.awayFromRetinue(t.id)) {
            lines.add(Component.translatable("gui.mcpets.sanctuary.fetch_hint")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            lines.add(Component.translatable(t.id.equals(ClientPetState.active)
                    ? "gui.mcpets.active" : "gui.mcpets.click_summon")
                    .withStyle(ChatFormatting.YELLOW));
        }
        return lines;
    }

    /** Names the guild rank a locked pet waits for, or the pet limit that
     *  blocks it. Null for a pet without a rank gate. */
    private static Component needRankLine(PetType t) {
        // Null when the pet has no rank gate. done needs lockedProgress to reach 1, which only a
        // non-empty, fully met requirement list can. When Guild.limitReached reports the current
        // rank's limit is hit for this pet count and rarity, the line names that limit and the
        // needed rank; otherwise only the needed rank.
        Integer need = ClientPetState.needRank.get(t.id);
        if (need == null) return null;
        boolean done = lockedProgress(t) >= 1f;
        Component rank = Component.translatable(Guild.Rank.byIndex(need).key());
        Guild.Rank have = Guild.Rank.byIndex(ClientPetState.guild.rank());
        if (Guild.limitReached(have, ClientPetState.pets.size(), t.rarity)) {
            return Component.translatable(
                    done ? "gui.mcpets.guild.ready_limit" : "gui.mcpets.guild.limit_rank",
                    have.limit, rank);
        }
        return Component.translatable(
                done ? "gui.mcpets.guild.ready_needs_rank" : "gui.mcpets.guild.from_rank",
                rank);
    }

    /**
     * Adds the seal title, tasks, tribute items, the XP cost if any and a ready or not-ready
     * footer; init uses it for the break-seal tooltip and tooltip for sealed cards.
     */
    private void sealLines(List<Component> lines, PetType t, Network.Seal s) {
        // The title gets the stage and stage * 10 as its two arguments, e.g. stage 3 gives 3 and
        // 30.
        lines.add(Component.translatable("gui.mcpets.seal.title", s.stage(), s.stage() * 10)
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        lines.add(Component.translatable("gui.mcpets.seal.tasks", ClientPetState.name(t))
                .withStyle(ChatFormatting.YELLOW));
        for (Network.ReqState r : s.tasks()) {
            boolean done = r.current() >= r.goal();
            String count = r.goal() > 1 ? "  " + num(r.current()) + " / " + num(r.goal()) : "";
            lines.add(Component.literal(done ? "✔ " : "• ")
                    .append(Component.translatable(r.label())).append(count)
                    .withStyle(done ? ChatFormatting.GREEN : ChatFormatting.WHITE));
        }
        lines.add(Component.translatable("gui.mcpets.seal.tribute").withStyle(ChatFormatting.YELLOW));
        for (Network.CostState c : s.costs()) {
            ItemStack stack = costStack(c);
            // have is capped at the needed count, so owning 70 of 64 shows 64 / 64.
            int have = Math.min(c.count(), owned(stack));
            lines.add(Component.literal(have >= c.count() ? "✔ " : "• ")
                    .append(stack.getHoverName())
                    .append(Component.literal("  " + have + " / " + c.count()))
                    .withStyle(have >= c.count() ? ChatFormatting.GREEN : ChatFormatting.WHITE));
        }
        if (s.xp() > 0) {
            // Without a player the level counts as 0; otherwise it is capped at the cost, like the
            // tribute counts.
            int lvl = minecraft.player == null ? 0
                    : Math.min(s.xp(), minecraft.player.experienceLevel);
            lines.add(Component.literal(lvl >= s.xp() ? "✔ " : "• ")
                    .append(Component.translatable("gui.mcpets.seal.xp"))
                    .append("  " + lvl + " / " + s.xp())
                    .withStyle(lvl >= s.xp() ? ChatFormatting.GREEN : ChatFormatting.WHITE));
        }
        // The footer uses sealReady, which also lets creative players through.
        lines.add(sealReady(s) ? Component.translatable("gui.mcpets.seal.break")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
                : Component.translatable("gui.mcpets.seal.break_not_ready").withStyle(ChatFormatting.DARK_GRAY));
    }

    private static String num(int n) {
        // Uses the default locale's integer format, so grouping follows the system, e.g. 12345
        // shows as 12,345 in English.
        return java.text.NumberFormat.getIntegerInstance().format(n);
    }

    private static ItemStack costStack(Network.CostState c) {
        // The item id string from the seal cost is parsed and looked up in the item registry.
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(c.item())));
    }

    /** Counts matching items across the whole inventory. */
    private int owned(ItemStack like) {
        // Without a player nothing is owned, so tribute lines show 0 and sealReady fails earlier
        // anyway.
        if (minecraft.player == null) return 0;
        net.minecraft.world.entity.player.Inventory inv = minecraft.player.getInventory();
        int n = 0;
        // Counts every slot the inventory reports and matches by item type only, so stacks that
        // differ in name or other components all count.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(like.getItem())) n += s.getCount();
        }
        return n;
    }

    /** All tasks done and the player can pay XP and tribute; creative skips
     *  the payment. */
    private boolean sealReady(Network.Seal s) {
        // Tasks are checked before the player, so creative mode never skips unfinished tasks.
        for (Network.ReqState r : s.tasks()) if (r.current() < r.goal()) return false;
        if (minecraft.player == null) return false;
        if (minecraft.player.isCreative()) return true;
        // Player levels, not experience points, are compared with the seal's XP cost.
        if (minecraft.player.experienceLevel < s.xp()) return false;
        for (Network.CostState c : s.costs()) {
            // Each cost rescans the whole inventory through owned.
            if (owned(costStack(c)) < c.count()) return false;
        }
        return true;
    }

    /**
     * Averages each requirement's progress capped at 1, with goals floored to 1. Example: 5 of 10
     * and 3 of 3 give (0.5 + 1) / 2 = 0.75. An empty list gives 0.
     */
    private static float lockedProgress(PetType t) {
        List<Network.ReqState> reqs = ClientPetState.locked.getOrDefault(t.id, List.of());
        if (reqs.isEmpty()) return 0;
        float sum = 0;
        for (Network.ReqState r : reqs) sum += Math.min(1f, (float) r.current() / Math.max(1, r.goal()));
        return sum / reqs.size();
    }

    /**
     * Example: i = 7 lies in column 2 and row 1, so x = left + 10 + 112 and y = top + 33 + 36.
     */
    private int cardX(int i) { return left + GRID_X + (i % COLS) * STEP_X; }
    private int cardY(int i) { return top + GRID_Y + (i / COLS) * STEP_Y; }

    /** Hit area of a tab label, padded a little around the text. */
    private boolean tabHit(double mx, double my, int i) {
        // Uses the same label, centre and row as extractRenderState, padded 4 pixels sideways and
        // spanning top + 11 to top + 25.
        Component label = Component.translatable(i == 0
                ? "gui.mcpets.page.retinue" : "gui.mcpets.page.lexicon").withStyle(ChatFormatting.BOLD);
        int cx = left + (i == 0 ? 75 : 137), w = font.width(label);
        return mx >= cx - w / 2 - 4 && mx < cx + w / 2 + 4
                && my >= top + 14 - 3 && my < top + 14 + 11;
    }

    /**
     * Played for tab and slot clicks; the grid branch of mouseClicked plays the same sound inline.
     */
    private void clickSound() {
        minecraft.getSoundManager().play(net.minecraft.client.resources.sounds
                .SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1));
    }

    /** Two retinue slots and the rank panel below them. Returns the hovered pet. */
    private PetType drawRetinue(GuiGraphicsExtractor g, int mx, int my) {
        // Returns the pet under the mouse so extractRenderState can queue its tooltip; picked is
        // null with no known retinue member, so nothing is outlined.
        PetType hovered = null;
        List<String> ret = ClientPetState.guild.retinue();
        PetType picked = noRetinue() ? null : sel();
        for (int i = 0; i < Guild.RETINUE; i++) {
            int x = left + R_X + i * R_STEP, y = top + R_Y;
            // Slots beyond the retinue list, or holding an unknown id, are drawn as empty.
            PetType t = i < ret.size() ? PetType.byId(ret.get(i)) : null;
            boolean hover = mx >= x && mx < x + R_W && my >= y && my < y + R_H;
            // The dark backdrop is drawn for every slot before its outline and contents.
            g.fill(x, y, x + R_W, y + R_H, 0xC0201A14);
            if (t == null) {
                // Empty slot with a hint on how to fill it.
                g.outline(x, y, R_W, R_H, 0xFF5A4A38);
                ExpText.centered(g, Component.translatable("gui.mcpets.guild.empty_slot")
                        .withStyle(ChatFormatting.BOLD), x + R_W / 2, y + 50, MUTED);
                int ly = y + 66;
                for (FormattedCharSequence line : ExpText.split(
                        Component.translatable("gui.mcpets.retinue.free_hint"), R_W - 12)) {
                    ExpText.draw(g, line, x + 6, ly, MUTED, false);
                    ly += ExpText.lineHeight();
                }
                continue;
            }
            // Only filled slots count as hovered; empty ones show their hint and no tooltip.
            if (hover) hovered = t;
            Network.Entry e = ClientPetState.pets.get(t.id);
            boolean isPicked = t == picked;
            // Outline priority: gold when picked, light brown on hover, otherwise the rarity
            // colour.
            g.outline(x, y, R_W, R_H, isPicked ? GOLD : hover ? 0xFF9C7A50 : rarityColor(t));
            // A second inner gold outline makes the picked slot's border 2 pixels thick.
            if (isPicked) g.outline(x + 1, y + 1, R_W - 2, R_H - 2, GOLD);

            int cx = x + R_W / 2;
            PetFaces.draw(g, t, cx - 24, y + 6, 48);
            if (t.id.equals(ClientPetState.active)) CompSkin.icon(g, CompSkin.ACTIVE, cx + 16, y + 40, 12);
            Component name = ClientPetState.name(t).copy().withStyle(ChatFormatting.BOLD);
            ExpText.centered(g, name, cx, y + 58, rarityColor(t));
            // A retinue id missing from ClientPetState.pets still shows portrait and name, but no
            // stats or perks.
            if (e != null) {
                ExpText.centered(g, Component.translatable(t.rarity.key())
                        .append(" · Lvl " + e.lvl()), cx, y + 70, MUTED);
                Network.Seal seal = ClientPetState.seals.get(t.id);
                CompSkin.bar(g, x + 10, y + 81, R_W - 20,
                        e.lvl() >= PetData.MAX_LEVEL ? 1 : Math.min(1, (double) e.exp() / Math.max(1, e.next())),
                        seal != null ? "fill_seal" : "fill_exp");
                int down = ClientPetState.downSeconds(t.id);
                // Status priority here is active, recovering, sealed, then ready.
                Component status = t.id.equals(ClientPetState.active)
                        ? Component.translatable("gui.mcpets.active")
                        : down > 0 ? Component.translatable("gui.mcpets.card.recovering",
                                PetManager.clock(down))
                        : seal != null ? Component.translatable("gui.mcpets.panel.seal")
                        : Component.translatable("gui.mcpets.retinue.ready");
                int sc = t.id.equals(ClientPetState.active) ? GREEN
                        : down > 0 ? 0xFFFF6655 : seal != null ? 0xFFDD77FF : TEXT;
                ExpText.centered(g, status, cx, y + 92, sc);
                int ly = y + 106;
                // Perk lines stop at the card's bottom edge.
                perks: for (Component perk : de.norteno.pet.PetEffects.describe(t, e.train().perkLevel())) {
                    // The labelled break ends both loops once the next line would start below y +
                    // R_H - 12, so perks never spill past the slot.
                    for (FormattedCharSequence line : ExpText.split(
                            Component.literal("· ").append(perk), R_W - 12)) {
                        if (ly > y + R_H - 12) break perks;
                        ExpText.draw(g, line, x + 6, ly, MUTED, false);
                        ly += ExpText.lineHeight();
                    }
                }
            }
        }

        // Rank panel: rank badge, pet count and the swap hint.
        int bx = left + R_X, by = top + INFO_Y, bw = R_W * 2 + 8;
        // The panel is 46 pixels tall, with room for the 36-pixel badge plus 5-pixel margins.
        g.fill(bx, by, bx + bw, by + 46, 0xC0201A14);
        g.outline(bx, by, bw, 46, 0xFF5A4A38);
        Guild.Rank rank = Guild.Rank.byIndex(ClientPetState.guild.rank());
        GuildMasterScreen.badge(g, rank, bx + 5, by + 5, 36);
        int tx = bx + 46;
        ExpText.draw(g, Component.translatable("gui.mcpets.retinue.rank",
                Component.translatable(rank.key())).withStyle(ChatFormatting.BOLD),
                tx, by + 5, GOLD, false);
        // A negative limit means no pet limit, which picks the unlimited text.
        int owned = ClientPetState.pets.size(), limit = ClientPetState.guild.limit();
        // Counts owned pets that ClientPetState reports as in storage.
        long stored = ClientPetState.pets.keySet().stream().filter(ClientPetState::inStorage).count();
        // Both lines are fitted to the panel width.
        Component count = limit < 0
                ? Component.translatable("gui.mcpets.retinue.count_unlimited", owned, stored)
                : Component.translatable("gui.mcpets.retinue.count", owned, limit, stored);
        // getString flattens to plain text for fitted; the width runs from tx to 6 pixels before
        // the panel's right edge.
        ExpText.fitted(g, count.getString(), tx, by + 17, bx + bw - 6 - tx, TEXT);
        ExpText.fitted(g, Component.translatable("gui.mcpets.retinue.swap_hint").getString(),
                tx, by + 30, bx + bw - 6 - tx, MUTED);
        return hovered;
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        // Page tabs: the hit area follows the visible label.
        if (ClientPetState.guild.enabled()) {
            // Only a click on the inactive tab switches; the page change needs a rebuild because
            // sel, and so the detail buttons, depend on the page.
            for (int i = 0; i < 2; i++) {
                if (i == page || !tabHit(event.x(), event.y(), i)) continue;
                page = i;
                clickSound();
                rebuild();
                return true;
            }
        }
        if (retinuePage()) {
            List<String> ret = ClientPetState.guild.retinue();
            // Bounded by both the slot count and the list size, so slots past the list are never
            // hit-tested.
            for (int i = 0; i < Math.min(Guild.RETINUE, ret.size()); i++) {
                int x = left + R_X + i * R_STEP, y = top + R_Y;
                PetType t = PetType.byId(ret.get(i));
                // Unknown ids and clicks outside the slot are skipped, the same half-open bounds
                // drawRetinue uses.
                if (t == null || event.x() < x || event.x() >= x + R_W
                        || event.y() < y || event.y() >= y + R_H) continue;
                selected = t.id;
                // Here a double-click summons any retinue pet that is not already active.
                if (doubleClick && !t.id.equals(ClientPetState.active)) send(Network.ActionPayload.SUMMON, t.id);
                clickSound();
                rebuild();
                return true;
            }
            // On the retinue page the card grid is not hit-tested; other clicks go to the widgets.
            return super.mouseClicked(event, doubleClick);
        }
        List<PetType> order = order();
        // order() is recomputed so each index maps to the same pet that was drawn there.
        for (int i = 0; i < order.size(); i++) {
            int x = cardX(i), y = cardY(i);
            if (event.x() >= x && event.x() < x + CARD_W && event.y() >= y && event.y() < y + CARD_H) {
                PetType t = order.get(i);
                // Locked pets can be selected too; init then builds no detail buttons for them.
                selected = t.id;
                // Double-click summons an owned pet that is neither active
                // nor away from the retinue.
                if (doubleClick && ClientPetState.pets.containsKey(t.id)
                        && !t.id.equals(ClientPetState.active)
                        && !ClientPetState.awayFromRetinue(t.id)) {
                    send(Network.ActionPayload.SUMMON, t.id);
                }
                minecraft.getSoundManager().play(net.minecraft.client.resources.sounds
                        .SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1));
                // Rebuilding rebinds every detail button to the new selection.
                rebuild();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        // openMenu may be null, so that check is guarded; Escape always closes.
        if (event.isEscape()
                || (NorteNoClient.openMenu != null && NorteNoClient.openMenu.matches(event))) {
            onClose(); // the menu key closes the screen it opened, like an inventory
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * The game keeps running while the menu is open.
     */
    @Override public boolean isPauseScreen() { return false; }
    /**
     * rebuildWidgets clears the widgets and runs init again, which recomputes the selection,
     * downAtBuild and transfer.
     */
    void rebuild() { rebuildWidgets(); }

    /**
     * Pets that were down when the widgets were built; {@link #tick()}
     * rebuilds once one of them is up again, not on every countdown step.
     */
    private final java.util.Set<String> downAtBuild = new java.util.HashSet<>();

}
