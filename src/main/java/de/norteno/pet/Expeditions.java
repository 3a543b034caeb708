package de.norteno.pet;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.norteno.ModItems;
import de.norteno.ModVillagers;
import de.norteno.NorteNo;
import de.norteno.net.Network;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.CriterionProgress;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Pet expeditions: companions are sent out for a set duration, the chance of success grows with
 * level, training and suitability, and a successful run brings back loot.
 * <p>The game is data-driven ({@code expeditions.json}); the item IDs, durations, chances and the
 * camp are configuration — the mechanics here are fixed.
 */
public final class Expeditions {

    /** Expedition modes: alone, duo with Haste, duo with Secure. */
    public static final int SINGLE = 0;
    public static final int HASTE = 1;
    public static final int SECURE = 2;

    private Expeditions() {
    }

    // ---- data ----

    /** One material drop on a target. */
    public record Loot(Item item, int min, int max, int weight, int tier, boolean veryRare, int capDays, List<ItemStack> with) {
    }

    /** A needed advancement; the expedition unlocks once ANY is achieved (empty criterion = whole thing). */
    public record Requirement(Identifier advancement, String criterion) {
    }

    /**
     * One expedition area. The hints derive from {@link #requires} — the UI shows each
     * requirement's own advancement text.
     */
    public record Target(String id, String icon, List<Requirement> requires,
            List<String> pets, List<String> home, int talent,
            List<Loot> loot, List<String> skins, int mapX, int mapY, boolean active) {

        /** Whether this pet can be sent at all. */
        public boolean suits(PetType t) {
            return pets.contains(t.id) || home.contains(t.id);
        }

        /** Whether this pet is at home here (better odds, faster with Haste). */
        public boolean isHome(PetType t) {
            return home.contains(t.id);
        }
    }

    /**
     * One trip length. {@code rolls} is how often the loot is drawn; {@code shard}, {@code crystal}
     * and {@code skin} are the chances for the rare extras of a successful trip.
     */
    public record Duration(int minutes, int rolls, double exp, int training, double shard, double crystal,
            double skin, int explore) {
    }

    public record Cost(Item item, int count) {
    }

    /** One camp stage: how many expeditions may run at once, the chance bonus and the duration factor. */
    public record CampStage(int slots, int bonus, double durationFactor, List<Cost> cost) {
    }

    /** How many exploration stages the current layout defines (for the screen). */
    public static int maxExploreStage() {
        return exploreThresholds.length;
    }

    // ---- config ----

    private static List<Target> targets = List.of();

    /** Every defined target, active or not. */
    private static List<Target> all = List.of();

    private static List<Duration> durations = List.of();
    /** Per camp stage: {@code {slots, bonus in %, durationFactor}}, index 0 = stage 1. */
    private static List<CampStage> camp = List.of(new CampStage(1, 0, 1.0, List.of()));
    private static int[] exploreThresholds = {0, 10, 30, 60, 100};
    private static int exploreBonus = 1;
    private static double exploreDuration = 0.05;
    private static double exploreExp = 0.10;
    private static int expMinLevel = 10;
    private static double maxCut = 0.50;
    private static double teamShare = 0.60;
    /** Share of experience and training a failed team run still pays to each pet. */
    private static final double PARTIAL_EXP = 0.25;
    private static double haste = 0.30;
    private static double hasteHome = 0.35;
    private static int secureBonus = 10;
    private static int failRestSeconds = 5 * 60;
    private static int veryRareMinutes = 180;
    private static int shardStage = 2;
    private static int crystalStage = 4;
    private static int rareSkinStage = 3;
    private static double skinRegionChance = 0.7;
    private static Set<String> rareSkins = Set.of();

    /** Finished, but not yet claimed by the player — told once. */
    private static final Set<String> TOLD = new HashSet<>();

    private static final String CAMP = "camp_level";
    /** {@code explore:<id>} — expedition points collected on this area. */
    private static final String EXPLORE = "explore:";
    /** {@code vrare:<id>} — keys cleared before each loot roll. */
    private static final String VERY_RARE = "vrare:";
    /** {@code vrruns:<id>} — completed very-rare-capable runs on this area. */
    private static final String VR_RUNS = "vrruns:";
    /** {@code vrlast:<id>} — run number of the last very-rare find + 1. */
    private static final String VR_LAST = "vrlast:";
    /** {@code exp_rest:<pet>} — game second at which the pet's rest ends. */
    private static final String REST = "exp_rest:";
    /** {@code found:<target>:<item>@<tier>} — this loot entry was found before. */
    private static final String FOUND = "found:";

    public static List<Target> targets() {
        return targets;
    }

    public static List<Duration> durations() {
        return durations;
    }

    public static List<CampStage> camp() {
        return camp;
    }

    public static double haste() {
        return haste;
    }

    public static double hasteHome() {
        return hasteHome;
    }

    public static int secureBonus() {
        return secureBonus;
    }

    public static double maxCut() {
        return maxCut;
    }

    public static Target target(String id) {
        for (Target t : all) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    // ---- loading ----

    public static void load() {
        JsonObject builtIn = null;
        // A missing resource makes the reader constructor throw, which lands in the catch with
        // builtIn still null.
        try (var in = Expeditions.class.getResourceAsStream("/norteno/expeditions.json");
                Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            builtIn = JsonParser.parseReader(r).getAsJsonObject();
        } catch (Exception e) {
            NorteNo.LOGGER.error("Pet Companions: could not load expeditions", e);
        }
        // A user copy is used as-is, but only one of the current layout (with a "camp" section);
        // an outdated override must not replace the built-in expeditions.
        JsonObject root = builtIn;
        Path override = NorteNo.configFile("pet-companions-expeditions.json", "mcpets-expeditions.json");
        if (Files.exists(override)) {
            try (Reader r = Files.newBufferedReader(override, StandardCharsets.UTF_8)) {
                JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                // The camp section marks the current layout.
                if (o.has("camp")) {
                    root = o;
                    NorteNo.LOGGER.info("Pet Companions: expeditions from {}", override);
                } else {
                    NorteNo.LOGGER.warn("Pet Companions: {} uses the old format (before 1.1.2) and is ignored"
                            + " – built-in expeditions are used", override);
                }
            } catch (Exception e) {
                NorteNo.LOGGER.error("Pet Companions: could not read {}, using built-in expeditions", override, e);
            }
        }
        // With nothing readable, the previous values stay, which are the defaults on first load.
        if (root == null) {
            return;
        }
        try {
            parse(root);
        } catch (Exception e) {
            NorteNo.LOGGER.error("Pet Companions: invalid expeditions file, using built-in", e);
            // The built-in file is retried only when the failing file was the override.
            if (root != builtIn && builtIn != null) {
                parse(builtIn);
            }
        }
    }

    private static Item item(String id) {
        // Unknown ids come back as AIR; callers drop those entries.
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        if (item == Items.AIR) {
            NorteNo.LOGGER.warn("Pet Companions: unknown expedition item {}", id);
        }
        return item;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> l = new ArrayList<>();
        if (o.has(key)) {
            for (var e : o.getAsJsonArray(key)) {
                // Ids of merged species are dropped silently; old ids are migrated.
                if (!PetType.merged(e.getAsString())) {
                    l.add(PetType.migrateId(e.getAsString()));
                }
            }
        }
        return List.copyOf(l);
    }

    private static void parse(JsonObject root) {
        List<Duration> ds = new ArrayList<>();
        for (var e : root.getAsJsonArray("durations")) {
            JsonObject o = e.getAsJsonObject();
            ds.add(new Duration(o.get("minutes").getAsInt(), o.get("rolls").getAsInt(), o.get("exp").getAsDouble(),
                    o.get("training").getAsInt(),
                    o.has("shard") ? o.get("shard").getAsDouble() : 0,
                    o.has("crystal") ? o.get("crystal").getAsDouble() : 0,
                    o.has("skin") ? o.get("skin").getAsDouble() : 0,
                    o.has("explore") ? o.get("explore").getAsInt() : 1));
        }
        List<CampStage> cs = new ArrayList<>();
        for (var e : root.getAsJsonArray("camp")) {
            JsonObject o = e.getAsJsonObject();
            List<Cost> cost = new ArrayList<>();
            if (o.has("cost")) {
                for (var c : o.getAsJsonArray("cost")) {
                    JsonObject co = c.getAsJsonObject();
                    Item it = item(co.get("item").getAsString());
                    if (it != Items.AIR) {
                        cost.add(new Cost(it, co.get("count").getAsInt()));
                    }
                }
            }
            cs.add(new CampStage(o.get("slots").getAsInt(), o.get("bonus").getAsInt(), o.get("duration").getAsDouble(),
                    List.copyOf(cost)));
        }
        JsonObject ex = root.getAsJsonObject("exploration");
        JsonArray th = ex.getAsJsonArray("thresholds");
        int[] thresholds = new int[th.size()];
        for (int i = 0; i < th.size(); i++) {
            thresholds[i] = th.get(i).getAsInt();
        }
        JsonObject rules = root.getAsJsonObject("rules");
        List<Target> ts = new ArrayList<>();
        for (var e : root.getAsJsonArray("targets")) {
            JsonObject o = e.getAsJsonObject();
            List<Loot> loot = new ArrayList<>();
            for (var l : o.getAsJsonArray("loot")) {
                JsonObject lo = l.getAsJsonObject();
                Item it = item(lo.get("item").getAsString());
                if (it == Items.AIR) {
                    continue;
                }
                List<ItemStack> with = new ArrayList<>();
                if (lo.has("with")) {
                    for (var w : lo.getAsJsonArray("with")) {
                        JsonObject wo = w.getAsJsonObject();
                        Item wi = item(wo.get("item").getAsString());
                        if (wi != Items.AIR) {
                            with.add(new ItemStack(wi, wo.has("count") ? wo.get("count").getAsInt() : 1));
                        }
                    }
                }
                loot.add(new Loot(it, lo.get("min").getAsInt(), lo.get("max").getAsInt(),
                        lo.get("weight").getAsInt(), lo.has("tier") ? lo.get("tier").getAsInt() : 1,
                        lo.has("very_rare") && lo.get("very_rare").getAsBoolean(),
                        lo.has("cap_days") ? Math.max(1, lo.get("cap_days").getAsInt()) : 1, List.copyOf(with)));
            }
            List<Requirement> req = new ArrayList<>();
            if (o.has("requires")) {
                for (var r : o.getAsJsonArray("requires")) {
                    JsonObject ro = r.getAsJsonObject();
                    req.add(new Requirement(Identifier.parse(ro.get("advancement").getAsString()),
                            ro.has("criterion") ? ro.get("criterion").getAsString() : ""));
                }
            }
            JsonArray map = o.has("map") ? o.getAsJsonArray("map") : null;
            ts.add(new Target(o.get("id").getAsString(),
                    o.has("icon") ? o.get("icon").getAsString() : "minecraft:map",
                    List.copyOf(req),
                    strings(o, "pets"), strings(o, "home"),
                    talentIndex(o.has("talent") ? o.get("talent").getAsString() : "gift"),
                    List.copyOf(loot), strings(o, "skins"),
                    map == null ? 50 : map.get(0).getAsInt(), map == null ? 50 : map.get(1).getAsInt(),
                    !o.has("active") || o.get("active").getAsBoolean()));
        }
        // Lists and thresholds are built in full before any field is set, so a broken entry in
        // them leaves the previous config in place.
        durations = List.copyOf(ds);
        camp = List.copyOf(cs);
        exploreThresholds = thresholds;
        exploreBonus = ex.get("bonus").getAsInt();
        exploreDuration = ex.get("duration").getAsDouble();
        exploreExp = ex.has("exp") ? ex.get("exp").getAsDouble() : 0.10;
        expMinLevel = rules.has("exp_min_level") ? rules.get("exp_min_level").getAsInt() : 10;
        maxCut = rules.get("max_duration_cut").getAsDouble();
        teamShare = rules.get("team_share").getAsDouble();
        haste = rules.get("haste").getAsDouble();
        hasteHome = rules.get("haste_home").getAsDouble();
        secureBonus = rules.get("secure_bonus").getAsInt();
        failRestSeconds = rules.get("fail_rest_seconds").getAsInt();
        veryRareMinutes = rules.get("very_rare_minutes").getAsInt();
        shardStage = rules.get("shard_stage").getAsInt();
        crystalStage = rules.get("crystal_stage").getAsInt();
        rareSkinStage = rules.get("rare_skin_stage").getAsInt();
        skinRegionChance = rules.get("skin_region_chance").getAsDouble();
        rareSkins = new java.util.HashSet<>(strings(rules, "rare_skins"));
        all = List.copyOf(ts);
        // Only active targets are offered; inactive ones stay reachable through target(id).
        targets = ts.stream().filter(Target::active).toList();
    }

    private static int talentIndex(String name) {
        return switch (name) {
            case "vitality" -> 0;
            case "strength" -> 1;
            // Any other name, gift included, maps to 2.
            default -> 2;
        };
    }

    // ---- camp / exploration ----

    public static int campLevel(PetData d) {
        // Clamps the stored counter so that a shorter camp list or a stray value still picks an
        // existing stage.
        return Math.max(0, Math.min(camp.size() - 1, d.counter(CAMP)));
    }

    public static CampStage campStage(PetData d) {
        return camp.get(campLevel(d));
    }

    /** Collected expedition points on an area. */
    public static int explorePoints(PetData d, Target t) {
        return d.counter(EXPLORE + t.id);
    }

    /** Exploration stage on an area (1 = unexplored). */
    public static int exploreStage(PetData d, Target t) {
        // The stage is 1 plus the number of thresholds from index 1 on that the points reach;
        // index 0 is never checked. With {0, 10, 30, 60, 100}, 35 points give stage 3 and 100
        // points give stage 5. Stage 5 equals the array length, and the "last stage" tests
        // elsewhere rely on that.
        int pts = explorePoints(d, t);
        int stage = 1;
        for (int i = 1; i < exploreThresholds.length; i++) {
            if (pts >= exploreThresholds[i]) {
                stage = i + 1;
            }
        }
        return stage;
    }

    /** Point threshold of the next stage, or -1 at the last stage. */
    public static int nextExploreThreshold(PetData d, Target t) {
        int stage = exploreStage(d, t);
        // Stage s is reached at thresholds[s - 1], so the next one is thresholds[s]: stage 3 → 60.
        return stage >= exploreThresholds.length ? -1 : exploreThresholds[stage];
    }

    // ---- status ----

    /**
     * Whether the player may send anyone at all — any requirement is enough. Goes through the
     * player's own advancement progress.
     */
    public static boolean unlocked(ServerPlayer p, Target t) {
        if (t.requires().isEmpty()) {
            return true;
        }
        for (Requirement r : t.requires()) {
            // Unknown advancements are skipped; if all of them are unknown, the area stays locked.
            AdvancementHolder h = p.level().getServer().getAdvancements().get(r.advancement());
            if (h == null) {
                continue; // unknown advancement: skip this requirement
            }
            AdvancementProgress prog = p.getAdvancements().getOrStartProgress(h);
            if (r.criterion().isEmpty()) {
                if (prog.isDone()) {
                    return true;
                }
            } else {
                CriterionProgress c = prog.getCriterion(r.criterion());
                if (c != null && c.isDone()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean onExpedition(PetData.Progress pr) {
        return pr != null && !pr.expTarget.isEmpty();
    }

    public static long remainingTicks(ServerPlayer p, PetData.Progress pr) {
        return onExpedition(pr) ? Math.max(0, pr.expEnd - p.level().getGameTime()) : 0;
    }

    public static int running(PetData d) {
        int n = 0;
        for (PetData.Progress pr : d.pets.values()) {
            // A duo is one expedition, not two: only the lead counts against the camp size.
            if (onExpedition(pr) && pr.expLead) {
                n++;
            }
        }
        return n;
    }

    /** Whether ANY pet is on this target — one expedition per area. */
    public static boolean busy(PetData d, Target t) {
        for (PetData.Progress pr : d.pets.values()) {
            // Any pet counts here, partners included.
            if (onExpedition(pr) && pr.expTarget.equals(t.id)) {
                return true;
            }
        }
        return false;
    }

    /** Seconds the pet still rests after a failed expedition. */
    public static int restSeconds(ServerPlayer p, PetType t) {
        long now = p.level().getGameTime() / 20;
        // Stored as a game second (ticks / 20), the same unit the failure paths write.
        return (int) Math.max(0, PetManager.data(p).counter(REST + t.id) - now);
    }

    /**
     * Chance of success on this target, 0..100. Readable in the menu before sending.
     */
    public static int chance(ServerPlayer p, PetType t, Target expedition) {
        return chance(p, t, PetManager.data(p).progress(t), expedition);
    }

    /** Chance of the lent pet on this target. */
    public static int loanChance(ServerPlayer p, Loans.Loan loan, Target t) {
        return loan.type() == null ? 0 : chance(p, loan.type(), Loans.progressFor(p, loan), t);
    }

    private static int chance(ServerPlayer p, PetType t, PetData.Progress pr, Target expedition) {
        PetData d = PetManager.data(p);
        if (pr == null || !expedition.suits(t)) {
            return 0;
        }
        // Home areas start from a higher base.
        double c = expedition.isHome(t) ? 50 : 40;
        c += 40.0 * Math.min(100, pr.lvl) / 100.0;
        c += 20.0 * Math.min(15, PetTraining.percent(pr, expedition.talent())) / 15.0;
        c += campStage(d).bonus();
        // The -1L makes stage 1 add nothing.
        c += exploreBonus * (exploreStage(d, expedition) - 1L);
        return (int) Math.min(100, Math.round(c));
    }

    /**
     * Chance of a run with an optional partner: the better of both chances counts, and Secure
     * mode adds a bonus when there is a partner.
     */
    public static int chance(ServerPlayer p, PetType lead, PetType partner, Target t, int mode) {
        int c = chance(p, lead, t);
        if (partner != null) {
            c = Math.max(c, chance(p, partner, t)); // two who aren't suited are still nobodies
        }
        // The bonus needs a partner and Secure (2). A pair whose better chance is 0 stays at 0.
        if (c > 0 && partner != null && mode == SECURE) {
            c += secureBonus;
        }
        return Math.min(100, c);
    }

    /** The trip's share of the base duration. */
    public static double durationFactor(PetData d, Target t) {
        // The factor without Haste, for display. Camp factor 0.9 and stage 5 at 0.05 per stage
        // give 0.9 × 0.8 = 0.72. The result never drops below 1 - maxCut (0.5 by default).
        return Math.max(1.0 - maxCut,
                campStage(d).durationFactor() * (1.0 - exploreDuration * (exploreStage(d, t) - 1L)));
    }

    /** Trip length in ticks; Haste shortens a duo's trip, more if both are at home here. */
    public static long durationTicks(PetData d, Target t, Duration dur, PetType lead, PetType partner, int mode) {
        // Without a partner there is only exploration here, the Haste buff needs the duo.
        double f = campStage(d).durationFactor() * (1.0 - exploreDuration * (exploreStage(d, t) - 1L));
        // Haste 0.30 turns 0.72 into 0.504. With both pets at home, 0.35 gives 0.468, which the
        // floor below raises to 0.5.
        if (partner != null && mode == HASTE) {
            f *= 1.0 - (t.isHome(lead) && t.isHome(partner) ? hasteHome : haste);
        }
        f = Math.max(1.0 - maxCut, f);
        // Minutes × 60 s × 20 ticks: 60 minutes at factor 0.5 are 36000 ticks.
        return Math.round(dur.minutes() * 60L * 20L * f);
    }

    // ---- actions ----

    /** Why a pet can't be sent anywhere right now (null = good to go). */
    private static String blocked(ServerPlayer p, PetData d, PetType type, Target t) {
        PetData.Progress pr = d.progress(type);
        if (pr == null || !d.owns(type)) {
            return "msg.mcpets.expedition.unknown_pet";
        }
        if (type.id.equals(d.active)) {
            return "msg.mcpets.expedition.active";
        }
        if (onExpedition(pr)) {
            return "msg.mcpets.expedition.already";
        }
        if (Loans.locked(p, type)) {
            return "msg.mcpets.expedition.lent";
        }
        // Either a down timer or a rest after a failed trip blocks sending.
        if (d.downTicks(type, p.level().getGameTime()) > 0 || restSeconds(p, type) > 0) {
            return "msg.mcpets.expedition.recovering";
        }
        if (!t.suits(type)) {
            return "msg.mcpets.expedition.unsuitable";
        }
        return null;
    }

    /**
     * Sends {@code lead}, optionally with a {@code partner}; with a partner the mode is
     * {@link #HASTE} or {@link #SECURE}, without one it is {@link #SINGLE}.
     */
    public static void start(ServerPlayer p, PetType lead, PetType partner, String targetId, int durIndex, int mode) {
        PetData d = PetManager.data(p);
        Target t = target(targetId);
        // A pet paired with itself would share one progress record. The index range must hold
        // before durations.get below.
        if (t == null || !t.active() || durIndex < 0 || durIndex >= durations.size() || partner == lead) {
            return;
        }
        // Without a partner the mode is SINGLE; any unknown duo mode becomes HASTE.
        if (partner == null) {
            mode = SINGLE;
        } else if (mode != HASTE && mode != SECURE) {
            mode = HASTE;
        }
        // Checks run in order and the first failure is reported. who picks the pet named in the
        // message; it becomes the partner only once the lead has passed.
        String reason = null;
        PetType who = lead;
        if (!unlocked(p, t)) {
            reason = "msg.mcpets.expedition.unknown";
        } else if (busy(d, t)) {
            reason = "msg.mcpets.expedition.area_busy";
        } else if (running(d) >= campStage(d).slots()) {
            reason = "msg.mcpets.expedition.full";
        } else {
            reason = blocked(p, d, lead, t);
            if (reason == null && partner != null) {
                reason = blocked(p, d, partner, t);
                who = partner;
            }
        }
        if (reason != null) {
            // Every reason key gets the same arguments (pet name, camp slots, area name) and uses
            // the ones it needs.
            PetManager.msg(p, Component.translatable(reason, PetManager.petName(p, who),
                    campStage(d).slots(), Component.translatable("expedition.mcpets." + t.id))
                    .withStyle(ChatFormatting.RED));
            return;
        }
        Duration dur = durations.get(durIndex);
        // Rolled now, revealed only when the expedition is claimed.
        int chance = chance(p, lead, partner, t, mode);
        // nextInt(100) yields 0..99, so a chance of 0 never succeeds and 100 always does.
        boolean success = p.getRandom().nextInt(100) < chance;

        long now = p.level().getGameTime();
        long end = now + durationTicks(d, t, dur, lead, partner, mode);
        set(d.progress(lead), t, durIndex, now, end, partner == null ? "" : partner.id, mode, success, true);
        if (partner != null) {
            set(d.progress(partner), t, durIndex, now, end, lead.id, mode, success, false);
        }
        // A new trip must be able to raise a fresh return notice.
        TOLD.remove(key(p, lead));

        MutableComponent names = PetManager.petName(p, lead);
        if (partner != null) {
            names = names.append(Component.literal(" + ")).append(PetManager.petName(p, partner));
        }
        PetManager.msg(p, Component.translatable(partner == null
                        ? "msg.mcpets.expedition.started" : "msg.mcpets.expedition.started_team", names,
                Component.translatable("expedition.mcpets." + t.id).withStyle(ChatFormatting.GOLD),
                PetManager.clock((int) ((end - p.level().getGameTime() + 19) / 20)), chance)
                .withStyle(ChatFormatting.GREEN));
        PetAdvancements.onExpeditionStart(p, t.id, partner != null);
        Network.sendState(p);
    }

    /**
     * The duo variant — the second animal is a pet another player offered for loan. The reward for
     * the lent pet goes through {@link Loans#reward}.
     */
    public static void startLoan(ServerPlayer p, PetType lead, String owner, String targetId, int durIndex, int mode) {
        PetData d = PetManager.data(p);
        Target t = target(targetId);
        if (t == null || !t.active() || durIndex < 0 || durIndex >= durations.size()) {
            return;
        }
        if (mode != HASTE && mode != SECURE) {
            mode = HASTE;
        }
        long now = p.level().getGameTime();
        Loans.Loan loan = Loans.get(p.level().getServer(), owner);

        String reason = null;
        if (!unlocked(p, t)) {
            reason = "msg.mcpets.expedition.unknown";
        } else if (busy(d, t)) {
            reason = "msg.mcpets.expedition.area_busy";
        } else if (running(d) >= campStage(d).slots()) {
            reason = "msg.mcpets.expedition.full";
        } else {
            reason = blocked(p, d, lead, t);
        }
        if (reason == null) {
            // A player can't borrow their own offered pet. The owner is compared as a UUID string.
            if (loan == null || !loan.offered() || loan.type() == null
                    || loan.owner().equals(p.getUUID().toString())) {
                reason = "msg.mcpets.loan.gone";
            } else if (loan.busy(now)) {
                reason = "msg.mcpets.loan.busy";
            } else if (!t.suits(loan.type())) {
                reason = "msg.mcpets.loan.unsuitable";
            }
        }
        if (reason != null) {
            PetManager.msg(p, Component.translatable(reason, PetManager.petName(p, lead),
                    campStage(d).slots(), Component.translatable("expedition.mcpets." + t.id))
                    .withStyle(ChatFormatting.RED));
            return;
        }

        Duration dur = durations.get(durIndex);
        // The same rule as the duo overload of chance, with the lent pet's chance taken from its
        // loan progress.
        int chance = Math.max(chance(p, lead, t), loanChance(p, loan, t));
        if (chance > 0 && mode == SECURE) {
            chance = Math.min(100, chance + secureBonus);
        }
        boolean success = p.getRandom().nextInt(100) < chance;
        // The end is needed before locking, since the loan stays locked until then.
        long end = now + durationTicks(d, t, dur, lead, loan.type(), mode);

        // The loan may have been taken in the meantime.
        if (!Loans.lock(p, loan, end)) {
            PetManager.msg(p, Component.translatable("msg.mcpets.loan.busy").withStyle(ChatFormatting.RED));
            return;
        }
        String partner = Loans.partnerId(loan);
        set(d.progress(lead), t, durIndex, now, end, partner, mode, success, true);
        TOLD.remove(key(p, lead));

        MutableComponent names = PetManager.petName(p, lead).copy()
                .append(Component.literal(" + ")).append(Loans.displayName(partner));
        PetManager.msg(p, Component.translatable("msg.mcpets.expedition.started_team", names,
                Component.translatable("expedition.mcpets." + t.id).withStyle(ChatFormatting.GOLD),
                PetManager.clock((int) ((end - now + 19) / 20)), chance).withStyle(ChatFormatting.GREEN));
        PetAdvancements.onExpeditionStart(p, t.id, true);
        Network.sendState(p);
    }

    private static void set(PetData.Progress pr, Target t, int dur, long start, long end, String partner,
            int mode, boolean success, boolean lead) {
        pr.expTarget = t.id;
        pr.expDuration = dur;
        pr.expEnd = end;
        pr.expStart = start;
        pr.expPartner = partner;
        pr.expMode = mode;
        pr.expResult = success ? 1 : 0;
        pr.expLead = lead;
    }

    /**
     * expDuration and expStart are kept. expResult -1 means no stored outcome.
     */
    private static void clear(PetData.Progress pr) {
        pr.expTarget = "";
        pr.expEnd = 0;
        pr.expPartner = "";
        pr.expMode = 0;
        pr.expResult = -1;
        pr.expLead = true;
    }

    /**
     * The experience base for one expedition of this pet: the smaller of the pet's own next-level
     * cost and the generic cost at its level (each at least the cost at {@link #expMinLevel}),
     * raised per exploration stage. Pets at level 100 get nothing.
     */
    static int expBase(PetType t, PetData.Progress pr, int stage) {
        if (pr == null || t == null || pr.lvl >= PetData.MAX_LEVEL) {
            return 0;
        }
        // The own-cost floor uses this pet's cost at expMinLevel, and the generic floor uses the
        // generic cost at expMinLevel. At stage 5 with exploreExp 0.10 the smaller value is
        // multiplied by 1.4, e.g. 500 → 700.
        int own = Math.max(pr.next, PetData.Progress.nextFor(t, expMinLevel)); // what levelling costs THIS pet
        int base = Math.max(PetData.Progress.nextFor(pr.lvl), PetData.Progress.nextFor(expMinLevel));
        return (int) Math.round(Math.min(own, base) * (1.0 + exploreExp * (stage - 1L)));
    }

    /** Test hook — {@link #expBase} without a whole MC world around it. */
    public static int expBaseForTest(PetType t, PetData.Progress pr, int stage) {
        return expBase(t, pr, stage);
    }

    /** Text for a pet that is already at level 100 before the gain, otherwise null. */
    private static Component gainText(PetData.Progress pr) {
        return pr.lvl >= PetData.MAX_LEVEL ? Component.translatable("msg.mcpets.expedition.gain_max") : null;
    }

    /** {@code before} is {@link #gainText(PetData.Progress)}, taken before the experience was added. */
    private static Component gainText(Component before, PetData.Progress pr, int exp) {
        if (before != null) {
            return before;
        }
        if (pr.lvl >= PetData.MAX_LEVEL) {
            return Component.translatable("msg.mcpets.expedition.gain_reached_max", exp);
        }
        if (pr.sealed()) {
            return Component.translatable("msg.mcpets.expedition.gain_cap", exp);
        }
        return Component.translatable("msg.mcpets.expedition.gain", exp);
    }

    /** Called once a second: tells the player which pets are back. */
    public static void everySecond(ServerPlayer p) {
        PetData d = PetManager.data(p);
        long now = p.level().getGameTime();
        boolean changed = false;
        for (PetType type : PetType.ALL) {
            PetData.Progress pr = d.progress(type);
            if (!onExpedition(pr) || !pr.expLead) {
                continue; // a duo is one homecoming, not two — and the partner is claimed through it
            }
            // TOLD.add returns false once told, so each return is announced once.
            if (now >= pr.expEnd && TOLD.add(key(p, type))) {
                PetType mate = pr.expPartner.isEmpty() ? null : PetType.byId(pr.expPartner);
                // A loan partner shows its loan name; an unknown partner id falls back to the solo
                // message.
                Component mateName = Loans.isLoan(pr.expPartner)
                        ? Loans.displayName(pr.expPartner)
                        : mate == null ? null : PetManager.petName(p, mate);
                PetManager.msg(p, (mateName == null
                        ? Component.translatable("msg.mcpets.expedition.back", PetManager.petName(p, type))
                        : Component.translatable("msg.mcpets.expedition.back_team",
                                PetManager.petName(p, type).copy().append(" + ").append(mateName)))
                        .withStyle(ChatFormatting.GOLD));
                p.level().playSound(null, p.blockPosition(), SoundEvents.NOTE_BLOCK_BELL.value(),
                        SoundSource.PLAYERS, 0.8f, 1.2f);
                changed = true;
            }
        }
        if (changed) {
            Network.sendState(p);
        }
    }

    /** Claims a returned expedition and hands out its rewards. */
    public static void claim(ServerPlayer p, PetType type) {
        PetData d = PetManager.data(p);
        PetData.Progress pr = d.progress(type);
        if (!onExpedition(pr)) {
            return;
        }
        // A duo is steered by the lead — a claim aimed at the second animal means the lead.
        if (!pr.expLead) {
            // A partner whose lead is unknown or no longer out is cleared alone, with no reward.
            PetType lead = PetType.byId(pr.expPartner);
            if (lead == null || !onExpedition(d.progress(lead))) {
                clear(pr);
                Network.sendState(p);
                return;
            }
            type = lead;
            pr = d.progress(lead);
        }
        // Checked after the switch, so the lead's end time is the one that counts.
        if (remainingTicks(p, pr) > 0) {
            return;
        }

        Target t = target(pr.expTarget);
        // A duration index outside the current config counts as missing; the trip is then cleared
        // below without reward.
        Duration dur = pr.expDuration >= 0 && pr.expDuration < durations.size() ? durations.get(pr.expDuration) : null;
        PetType partner = pr.expPartner.isEmpty() || Loans.isLoan(pr.expPartner) ? null
                : PetType.byId(pr.expPartner);
        String loan = Loans.isLoan(pr.expPartner) ? pr.expPartner : null;
        PetData.Progress ppr = partner == null ? null : d.progress(partner);
        // With no stored outcome (-1), the trip counts as a success if the target suits the lead.
        boolean success = pr.expResult == 1 || (pr.expResult < 0 && t != null && t.suits(type));
        // Cleared before paying out, so a second claim finds nothing.
        clear(pr);
        if (ppr != null) {
            clear(ppr);
        }
        // Without a reward for the lent pet the loan ends right away.
        if (loan != null && !(success && t != null && dur != null)) {
            Loans.release(p, loan);
        }
        TOLD.remove(key(p, type));

        if (t == null || dur == null) {
            Network.sendState(p);
            return;
        }
        RandomSource rnd = p.getRandom();
        boolean team = partner != null || loan != null;
        // Team runs pay each pet teamShare (0.6 by default) of experience and training.
        double share = team ? teamShare : 1.0;

        MutableComponent names = PetManager.petName(p, type);
        if (partner != null) {
            names = names.append(Component.literal(" + ")).append(PetManager.petName(p, partner));
        }
        if (loan != null) {
            names = names.copy().append(Component.literal(" + ")).append(Loans.displayName(loan));
        }

        // A failed team run still pays a partial reward.
        if (!success && team) {
            partialTeam(p, d, t, dur, type, partner, ppr, loan, names, rnd);
            return;
        }

        // A failed solo run gives half the training and a rest period.
        if (!success) {
            PetTraining.addUnits(p, type, d.progress(type), (int) Math.round(dur.training() * 0.5));
            // The rest end is stored in game seconds and read back by restSeconds.
            d.counters.put(REST + type.id, (int) (p.level().getGameTime() / 20) + failRestSeconds);
            PetManager.msg(p, Component.translatable("msg.mcpets.expedition.failed", names,
                    Component.translatable("expedition.mcpets." + t.id + ".fail")).withStyle(ChatFormatting.RED));
            p.level().playSound(null, p.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.6f, 1.0f);
            Network.sendState(p);
            return;
        }

        int stage = exploreStage(d, t);
        // Team runs split experience and training by the team share.
        PetData.Progress lpr = d.progress(type);
        // Worked example: base 400, dur.exp 1.5 and share 0.6 give 360.
        int exp = (int) Math.round(expBase(type, lpr, stage) * dur.exp() * share);
        int pexp = ppr == null ? 0 : (int) Math.round(expBase(partner, ppr, stage) * dur.exp() * share);
        // Taken before addExp, so a pet already at 100 shows "max" rather than "reached max".
        Component lgain = gainText(lpr);
        int ups = exp > 0 ? lpr.addExp(type, exp) : 0;
        lgain = gainText(lgain, lpr, exp);
        PetTraining.addUnits(p, type, lpr, (int) Math.round(dur.training() * share));
        int pups = 0;
        Component pgain = Component.empty();
        if (ppr != null) {
            pgain = gainText(ppr);
            pups = pexp > 0 ? ppr.addExp(partner, pexp) : 0;
            pgain = gainText(pgain, ppr, pexp);
            PetTraining.addUnits(p, partner, ppr, (int) Math.round(dur.training() * share));
        }

        List<ItemStack> found = new ArrayList<>();
        // Runs that can find very rare loot count towards its cap.
        if (stage >= exploreThresholds.length && dur.minutes() >= veryRareMinutes) {
            // Counted before the rolls, so the current run is already part of the run number that
            // the cap gap in rollLoot compares. The condition is the same as rareStage there.
            d.addCounter(VR_RUNS + t.id, 1);
        }
        // The stage before this run's points are added, for the stage-up message.
        int before = stage;
        for (int i = 0; i < dur.rolls(); i++) {
            for (ItemStack s : rollLoot(p, d, t, dur, stage, rnd)) {
                merge(found, s);
            }
        }
        // Rare extras unlocked by the exploration stage.
        if (stage >= shardStage && dur.shard() > 0 && rnd.nextDouble() < dur.shard()) {
            found.add(new ItemStack(ModVillagers.TALENT_SHARD));
        }
        if (stage >= crystalStage && dur.crystal() > 0 && rnd.nextDouble() < dur.crystal()) {
            found.add(new ItemStack(ModItems.TALENT_CRYSTAL));
        }
        // Hand the finds to the player.
        for (ItemStack s : found) {
            Perks.give(p, s.copy());
        }
        // Exploration points only come from successful trips; failures return earlier.
        d.addCounter(EXPLORE + t.id, dur.explore());
        int after = exploreStage(d, t);

        // Skins go to whoever of the two lacks more of the set.
        String newSkin = null;
        PetType skinPet = type;
        if (dur.skin() > 0 && rnd.nextDouble() < dur.skin()) {
            // On a tie the lead gets the skin.
            if (ppr != null && missingSkins(partner, ppr) > missingSkins(type, lpr)) {
                skinPet = partner;
            }
            PetData.Progress spr = d.progress(skinPet);
            newSkin = pickSkin(skinPet, spr, t, stage, rnd);
            // pickSkin returns null when no skin is missing at this stage; then nothing is added
            // and no message is sent.
            if (newSkin != null) {
                spr.skins.add(newSkin);
            }
        }

        // One summary instead of a line per item.
        MutableComponent loot = Component.empty();
        for (int i = 0; i < found.size(); i++) {
            if (i > 0) {
                loot.append(", ");
            }
            loot.append(Component.literal(found.get(i).getCount() + "× ")).append(found.get(i).getHoverName());
        }
        PetManager.msg(p, (loan != null
                ? Component.translatable("msg.mcpets.expedition.reward_team",
                        PetManager.petName(p, type), lgain, Loans.displayName(loan),
                        Component.translatable("msg.mcpets.loan.helped"))
                : partner == null ? Component.translatable("msg.mcpets.expedition.reward", names, exp)
                :
                Component.translatable("msg.mcpets.expedition.reward_team",
                        PetManager.petName(p, type), lgain, PetManager.petName(p, partner), pgain))
                .withStyle(ChatFormatting.GREEN));
        // The lent pet is rewarded, then the loan ends.
        if (loan != null) {
            // Reward first, then release.
            Loans.reward(p, loan, dur.exp(), stage);
            Loans.release(p, loan);
        }
        // The longest trip of the current config is the guild's long-expedition exam.
        if (dur == durations.get(durations.size() - 1)) {
            GuildHall.examEvent(p, GuildHall.EXAM_LONG);
        }
        if (!found.isEmpty()) {
            PetManager.msg(p, Component.translatable("msg.mcpets.expedition.loot", loot).withStyle(ChatFormatting.GRAY));
        }
        if (after > before) {
            PetManager.msg(p, Component.translatable("msg.mcpets.expedition.explored",
                    Component.translatable("expedition.mcpets." + t.id), after).withStyle(ChatFormatting.AQUA));
        }
        if (newSkin != null) {
            PetManager.msg(p, Component.translatable("msg.mcpets.skin.found",
                    PetManager.petName(p, skinPet), Component.translatable(PetSkins.key(newSkin)).withStyle(ChatFormatting.GOLD))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.7f, 1.5f);
        }
        if (ups > 0) {
            PetManager.afterExpeditionLevelUp(p, type, lpr);
        }
        if (pups > 0) {
            PetManager.afterExpeditionLevelUp(p, partner, ppr);
        }
        p.level().playSound(null, p.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.8f, 1.0f);
        Network.sendState(p);
    }

    /**
     * A failed team run: a reduced share of experience and training, a rest period for both pets
     * and a single loot roll at the lowest tier.
     */
    private static void partialTeam(ServerPlayer p, PetData d, Target t, Duration dur, PetType type,
            PetType partner, PetData.Progress ppr, String loan, MutableComponent names, RandomSource rnd) {
        PetData.Progress lpr = d.progress(type);
        int stage = exploreStage(d, t);
        // A failed team run pays base × exp × teamShare × PARTIAL_EXP, which is 0.6 × 0.25 = 0.15
        // by default. Training only gets PARTIAL_EXP, e.g. 40 → 10.
        int exp = (int) Math.round(expBase(type, lpr, stage) * dur.exp() * teamShare * PARTIAL_EXP);
        Component lgain = gainText(lpr);
        int ups = exp > 0 ? lpr.addExp(type, exp) : 0;
        lgain = gainText(lgain, lpr, exp);
        PetTraining.addUnits(p, type, lpr, (int) Math.round(dur.training() * PARTIAL_EXP));
        int until = (int) (p.level().getGameTime() / 20) + failRestSeconds;
        d.counters.put(REST + type.id, until); // both pets of the team rest after a failure

        // A borrowed pet gains nothing from a failed run.
        Component pgain = loan != null ? Component.translatable("msg.mcpets.loan.helped") : gainText(ppr);
        int pups = 0;
        if (partner != null) {
            int pexp = (int) Math.round(expBase(partner, ppr, stage) * dur.exp() * teamShare * PARTIAL_EXP);
            pups = pexp > 0 ? ppr.addExp(partner, pexp) : 0;
            pgain = gainText(pgain, ppr, pexp);
            PetTraining.addUnits(p, partner, ppr, (int) Math.round(dur.training() * PARTIAL_EXP));
            d.counters.put(REST + partner.id, until);
        }

        // One roll only, at the lowest tier.
        List<ItemStack> rolled = rollLoot(p, d, t, dur, 1, rnd);
        ItemStack s = rolled.isEmpty() ? ItemStack.EMPTY : rolled.get(0);
        if (!s.isEmpty()) {
            Perks.give(p, s.copy());
        }

        PetManager.msg(p, Component.translatable("msg.mcpets.expedition.partial_team", names,
                Component.translatable("expedition.mcpets." + t.id + ".fail_team"))
                .withStyle(ChatFormatting.GOLD));
        PetManager.msg(p, Component.translatable("msg.mcpets.expedition.reward_team",
                PetManager.petName(p, type), lgain,
                loan != null ? Loans.displayName(loan) : PetManager.petName(p, partner), pgain)
                .withStyle(ChatFormatting.YELLOW));
        if (!s.isEmpty()) {
            PetManager.msg(p, Component.translatable("msg.mcpets.expedition.loot",
                    Component.literal(s.getCount() + "× ").append(s.getHoverName())).withStyle(ChatFormatting.GRAY));
        }
        if (ups > 0) {
            PetManager.afterExpeditionLevelUp(p, type, lpr);
        }
        if (pups > 0) {
            PetManager.afterExpeditionLevelUp(p, partner, ppr);
        }
        p.level().playSound(null, p.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.6f, 0.8f);
        Network.sendState(p);
    }

    /** Makes the camp one stage bigger, paid for from the carried inventory. */
    public static void upgradeCamp(ServerPlayer p) {
        PetData d = PetManager.data(p);
        int lvl = campLevel(d);
        if (lvl + 1 >= camp.size()) {
            return;
        }
        CampStage next = camp.get(lvl + 1);
        Inventory inv = p.getInventory();
        if (!p.isCreative()) {
            // All costs are checked before any item is taken, so a short inventory never loses
            // part of the payment. Creative players pay nothing.
            for (Cost c : next.cost()) {
                if (inv.countItem(c.item()) < c.count()) {
                    PetManager.msg(p, Component.translatable("msg.mcpets.camp.missing",
                            c.count(), new ItemStack(c.item()).getHoverName()).withStyle(ChatFormatting.RED));
                    return;
                }
            }
            for (Cost c : next.cost()) {
                int left = c.count();
                // Taken slot by slot until the count is met.
                for (int i = 0; left > 0 && i < inv.getContainerSize(); i++) {
                    ItemStack s = inv.getItem(i);
                    if (s.is(c.item())) {
                        int take = Math.min(left, s.getCount());
                        s.shrink(take);
                        left -= take;
                    }
                }
            }
        }
        // The counter holds the stage index (0 = stage 1); campLevel clamps it to the configured
        // stages.
        d.counters.put(CAMP, lvl + 1);
        PetManager.msg(p, Component.translatable("msg.mcpets.camp.upgraded",
                Component.translatable("camp.mcpets." + (lvl + 1)), next.slots()).withStyle(ChatFormatting.GOLD));
        p.level().playSound(null, p.blockPosition(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.6f, 1.2f);
        Network.sendState(p);
    }

    // ---- loot ----

    private static String foundKey(Target t, Loot l) {
        return FOUND + t.id + ":" + BuiltInRegistries.ITEM.getKey(l.item()) + "@" + l.tier();
    }

    /** Whether this loot entry was found on this target before. */
    public static boolean found(PetData d, Target t, Loot l) {
        return d.counter(foundKey(t, l)) > 0;
    }

    /**
     * How hard a loot entry is to get, for display: very rare entries and weights of 2 or less are
     * rare, weights of 6 or more are reliable, everything in between occasional.
     *
     * @return 0 = reliable, 1 = occasional, 2 = rare
     */
    public static int rarity(Loot l) {
        if (l.veryRare() || l.weight() <= 2) {
            return 2;
        }
        return l.weight() >= 6 ? 0 : 1;
    }

    /**
     * The hints an undiscovered area gives away — the translation keys of the advancements it
     * asks for. Duplicates collapse.
     */
    public static List<String> hints(Target t) {
        List<String> out = new ArrayList<>();
        for (Requirement r : t.requires()) {
            String key;
            // For adventuring_time the criterion is a biome id, so the biome name is the hint.
            if (!r.criterion().isEmpty() && r.advancement().getPath().equals("adventure/adventuring_time")) {
                Identifier biome = Identifier.parse(r.criterion());
                key = "biome." + biome.getNamespace() + "." + biome.getPath();
            } else {
                // E.g. story/mine_stone gives advancements.story.mine_stone.title.
                key = "advancements." + r.advancement().getPath().replace('/', '.') + ".title";
            }
            if (!out.contains(key)) {
                out.add(key);
            }
        }
        return out;
    }

    /** One roll from the loot table — empty when no entry is available at this stage. */
    private static List<ItemStack> rollLoot(ServerPlayer p, PetData d, Target t, Duration dur, int stage,
            RandomSource rnd) {
        d.counters.keySet().removeIf(k -> k.startsWith(VERY_RARE + t.id));
        int run = d.counter(VR_RUNS + t.id);
        String capKey = VR_LAST + t.id;
        // VR_LAST holds the run number plus one, so a stored 0 reads as -1, meaning no very rare
        // find on this area yet.
        int last = d.counter(capKey) - 1;
        // Very rare entries need the last exploration stage and a long enough trip.
        boolean rareStage = stage >= exploreThresholds.length && dur.minutes() >= veryRareMinutes;
        // A very rare entry needs the final stage, a long enough trip and a gap since the last
        // find. With VR_LAST 6 (found on run 5, so last = 5) and cap_days 3, it is back from run 8
        // on. Since && binds tighter than ||, normal entries pass on their tier alone.
        Predicate<Loot> ok = l -> l.tier() <= stage
                && (!l.veryRare() || rareStage && (last < 0 || run - last >= l.capDays()));
        int total = 0;
        for (Loot l : t.loot()) {
            if (ok.test(l)) {
                total += l.weight();
            }
        }
        if (total <= 0) {
            return List.of();
        }
        // Weighted draw. Weights 5, 3, 2 give a total of 10. With r = 6, the first entry leaves 1
        // and the second leaves -2, so the second entry wins. Both loops must filter and order
        // t.loot() the same way.
        int r = rnd.nextInt(total);
        for (Loot l : t.loot()) {
            if (!ok.test(l)) {
                continue;
            }
            r -= l.weight();
            if (r < 0) {
                if (l.veryRare()) {
                    // Stored as run + 1 so that 0 keeps meaning "never found".
                    d.counters.put(capKey, run + 1);
                    PetAdvancements.award(p, "expedition/very_rare");
                }
                // Marks the entry as found for the screen, also on the single roll of a failed
                // team run.
                d.counters.put(foundKey(t, l), 1);
                List<ItemStack> out = new ArrayList<>();
                // The count is uniform in min..max, e.g. 2..4 for min 2 and max 4. When max is
                // below min the bound falls to 1 and the count is always min.
                out.add(new ItemStack(l.item(), l.min() + rnd.nextInt(Math.max(1, l.max() - l.min() + 1))));
                for (ItemStack w : l.with()) {
                    out.add(w.copy());
                }
                return out;
            }
        }
        return List.of();
    }

    private static int missingSkins(PetType type, PetData.Progress pr) {
        int n = 0;
        for (String s : PetSkins.of(type)) {
            if (!pr.hasSkin(type, s)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Which missing skin this area produces for this pet, or null if none is missing. Skins tied
     * to the area are preferred with {@link #skinRegionChance}.
     */
    static String pickSkin(PetType type, PetData.Progress pr, Target t, int stage, RandomSource rnd) {
        List<String> missing = new ArrayList<>();
        List<String> region = new ArrayList<>();
        for (String s : PetSkins.of(type)) {
            if (pr.hasSkin(type, s)) {
                continue;
            }
            // Rare skins need a higher exploration stage.
            if (stage < rareSkinStage && (rareSkins.contains(s) || rareSkins.contains(type.id + ":" + s))) {
                continue;
            }
            missing.add(s);
            // Skins tied to this area: by pet-specific id, or for tints also by the plain id.
            if (t.skins().contains(type.id + ":" + s) || s.startsWith("tint_") && t.skins().contains(s)) {
                region.add(s);
            }
        }
        if (missing.isEmpty()) {
            return null;
        }
        // With 0.7, seven in ten picks come from the area's skins when there are any; otherwise
        // the pick comes from all missing skins, which include them.
        List<String> pool = !region.isEmpty() && rnd.nextDouble() < skinRegionChance ? region : missing;
        return pool.get(rnd.nextInt(pool.size()));
    }

    private static void merge(List<ItemStack> list, ItemStack s) {
        for (ItemStack o : list) {
            // Merged only while the sum fits one stack, so every stack handed out stays within its
            // maximum.
            if (ItemStack.isSameItemSameComponents(o, s) && o.getCount() + s.getCount() <= o.getMaxStackSize()) {
                o.grow(s.getCount());
                return;
            }
        }
        list.add(s);
    }

    private static String key(ServerPlayer p, PetType type) {
        // The format is <uuid>|<pet>; forget relies on the uuid| prefix.
        return p.getUUID() + "|" + type.id;
    }

    /** Drops the pending return notices of a player. */
    public static void forget(UUID player) {
        TOLD.removeIf(k -> k.startsWith(player + "|"));
    }

    /** Finishes all running expeditions immediately (claiming is up to the player). */
    public static void finishAll(ServerPlayer p) {
        long now = p.level().getGameTime();
        for (PetData.Progress pr : PetManager.data(p).pets.values()) {
            if (onExpedition(pr)) {
                // TOLD is not touched, so everySecond announces these returns on its next run.
                pr.expEnd = now;
            }
        }
    }
}
