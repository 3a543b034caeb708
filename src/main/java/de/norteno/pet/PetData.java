package de.norteno.pet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** All pet progress for one player. */
public final class PetData {

    /**
     * Level cap: XP is discarded here, and this level is never sealed.
     */
    public static final int MAX_LEVEL = 100;

    /**
     * Saved as its ordinal, so reordering or inserting constants changes what existing saves load
     * as.
     */
    public enum Mode {
        AGGRESSIVE, DEFEND, PASSIVE;

        public String key() {
            // Locale.ROOT keeps the lowercased key the same under every system locale, e.g.
            // "mode.mcpets.aggressive".
            return "mode.mcpets." + name().toLowerCase(Locale.ROOT);
        }

        public MutableComponent displayName() {
            return Component.translatable(key());
        }

        public MutableComponent hint() {
            return Component.translatable(key() + ".hint");
        }

        public Mode next() {
            // Cycles in declaration order and wraps, so PASSIVE goes back to AGGRESSIVE.
            return values()[(ordinal() + 1) % values().length];
        }

        public static Mode byIndex(int i) {
            // Out-of-range indexes, such as an unknown saved ordinal, fall back to DEFEND.
            return i >= 0 && i < values().length ? values()[i] : DEFEND;
        }
    }

    /** Progress for a single pet. */
    public static final class Progress {
        /** Selected skin and unlocked skin ids. */
        record SkinState(String current, List<String> unlocked) {}

        /** State of the running expedition. */
        record ExpState(String target, int duration, long start, long end,
                        String partner, int mode, int result, boolean lead) {}

        /** Expedition fields, stored inline in the pet record. */
        private static final MapCodec<ExpState> EXP_CODEC =
                RecordCodecBuilder.mapCodec(i -> i.group(
                        Codec.STRING.optionalFieldOf("exp_target", "").forGetter(ExpState::target),
                        Codec.INT.optionalFieldOf("exp_duration", 0).forGetter(ExpState::duration),
                        Codec.LONG.optionalFieldOf("exp_start", 0L).forGetter(ExpState::start),
                        Codec.LONG.optionalFieldOf("exp_end", 0L).forGetter(ExpState::end),
                        Codec.STRING.optionalFieldOf("exp_partner", "").forGetter(ExpState::partner),
                        Codec.INT.optionalFieldOf("exp_mode", 0).forGetter(ExpState::mode),
                        Codec.INT.optionalFieldOf("exp_result", -1).forGetter(ExpState::result),
                        Codec.BOOL.optionalFieldOf("exp_lead", true).forGetter(ExpState::lead))
                        .apply(i, ExpState::new));

        /** Skin fields, stored as one nested "skins" object. */
        private static final Codec<SkinState> SKINS_CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("current", "").forGetter(SkinState::current),
                Codec.STRING.listOf().optionalFieldOf("unlocked", List.of())
                        .forGetter(SkinState::unlocked))
                .apply(i, SkinState::new));

        /**
         * Only lvl, exp and next are required; every other field has a default, so records without
         * newer fields still load. The expedition fields sit flat in this object, while the skins
         * are nested under "skins".
         */
        public static final Codec<Progress> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("lvl").forGetter(p -> p.lvl),
                Codec.INT.fieldOf("exp").forGetter(p -> p.exp),
                Codec.INT.fieldOf("next").forGetter(p -> p.next),
                Codec.INT.optionalFieldOf("gate", -1).forGetter(p -> p.gate),
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("tasks", Map.of())
                        .forGetter(p -> p.tasks),
                Codec.FLOAT.optionalFieldOf("hp", 1f).forGetter(p -> p.hp),
                Codec.LONG.optionalFieldOf("hp_time", 0L).forGetter(p -> p.hpTime),
                Codec.STRING.optionalFieldOf("name", "").forGetter(p -> p.name),
                Codec.INT.listOf().optionalFieldOf("talents", List.of())
                        .forGetter(p -> toList(p.talents)),
                Codec.INT.listOf().optionalFieldOf("training", List.of())
                        .forGetter(p -> toList(p.training)),
                Codec.INT.optionalFieldOf("train_units", 0).forGetter(p -> p.trainUnits),
                Codec.INT.optionalFieldOf("focus", -2).forGetter(p -> p.focus),
                EXP_CODEC.forGetter(p -> new ExpState(p.expTarget, p.expDuration, p.expStart,
                        p.expEnd, p.expPartner, p.expMode, p.expResult, p.expLead)),
                SKINS_CODEC.optionalFieldOf("skins", new SkinState("", List.of()))
                        .forGetter(p -> new SkinState(p.skin, List.copyOf(p.skins))),
                Codec.STRING.optionalFieldOf("liked", "").forGetter(p -> p.liked))
                .apply(i, (lvl, exp, next, gate, tasks, hp, hpTime, name, talents, training,
                           trainUnits, focus, exped, skins, liked) ->
                        new Progress(lvl, exp, next, gate, tasks, hp, hpTime, name, talents,
                                training, trainUnits, focus, exped, skins, liked)));

        public int lvl;
        /** XP toward the next level; held at most {@link #next} while sealed. */
        public int exp;
        /**
         * Recomputed from the species curve on load for known species, so the saved value only
         * survives for unknown ids.
         */
        public int next;
        /** Highest cleared band (level / 10); a negative saved value falls back to {@link #grandfathered}. */
        public int gate;
        public final Map<String, Integer> tasks;
        /** Current health fraction, 0..1. */
        public float hp;
        public long hpTime;
        /** Chosen pet name, empty if none. */
        public String name;
        /** Talent per branch, -1 = none. */
        public int[] talents;
        /** Training units per track. */
        public int[] training;
        public int trainUnits;
        /** Focus choice, -2 by default. */
        public int focus;
        /** Running expedition: target id (empty = idle), duration, end and start times, partner, mode, result and lead flag. */
        public String expTarget;
        public int expDuration;
        public long expEnd;
        public long expStart;
        public String expPartner;
        public int expMode;
        public int expResult;
        public boolean expLead;
        public String liked;
        /** Selected skin id; see {@link #currentSkin}. */
        public String skin;
        /** Unlocked skin ids; the species default counts as owned without being listed. */
        public final List<String> skins;

        /** XP tuning: fast early levels, flat steps from level 30. */
        static final int FLAT_FROM = 30;
        static final int STEP = 8;
        static final int FLAT_STEP = 4;

        private static List<Integer> toList(int[] arr) {
            return Arrays.stream(arr).boxed().toList();
        }

        /** Copies the first three entries, padding missing ones with {@code fill}. */
        private static int[] toArray(List<Integer> list, int fill) {
            int[] arr = new int[3];
            for (int k = 0; k < arr.length; k++) arr[k] = k < list.size() ? list.get(k) : fill;
            return arr;
        }

        public Progress(int lvl, int exp, int next) {
            // Gate defaults to every band below lvl; the expedition starts idle with result -1,
            // and no skins are unlocked.
            this(lvl, exp, next, grandfathered(lvl), Map.of(),
                    1f, 0L, "", List.of(), List.of(), 0, -2,
                    new ExpState("", 0, 0L, 0L, "", 0, -1, true),
                    new SkinState("", List.of()), "");
        }

        private Progress(int lvl, int exp, int next, int gate, Map<String, Integer> tasks,
                         float hp, long hpTime, String name,
                         List<Integer> talents, List<Integer> training,
                         int trainUnits, int focus,
                         ExpState expState, SkinState skinState, String liked) {
            this.liked = liked == null ? "" : liked;
            this.skin = skinState.current();
            // Copied into a mutable list because mergeInto clears and extends it.
            this.skins = new ArrayList<>(skinState.unlocked());
            // Talents pad with -1 (none), training with 0.
            this.talents = toArray(talents, -1);
            this.training = toArray(training, 0);
            this.trainUnits = trainUnits;
            this.focus = focus;
            this.expTarget = expState.target() == null ? "" : expState.target();
            this.expDuration = expState.duration();
            this.expEnd = expState.end();
            this.expStart = expState.start();
            this.expPartner = expState.partner() == null ? "" : expState.partner();
            this.expMode = expState.mode();
            this.expResult = expState.result();
            this.expLead = expState.lead();
            this.name = name == null ? "" : name;
            // Clamped, so a saved value outside 0..1 loads as the nearest bound.
            this.hp = Math.max(0f, Math.min(1f, hp));
            this.hpTime = hpTime;
            this.lvl = lvl;
            this.exp = exp;
            this.next = next;
            // A missing gate decodes as -1 and is replaced by the grandfathered value for the
            // level.
            this.gate = gate < 0 ? grandfathered(lvl) : gate;
            // Copied so the map stays mutable even when it was decoded or defaulted to Map.of().
            this.tasks = new HashMap<>(tasks);
        }

        /** The species default skin is always owned. */
        public boolean hasSkin(PetType type, String id) {
            return id.equals(PetSkins.defaultSkin(type)) || skins.contains(id);
        }

        /** The skin this companion renders with: the selected {@link #skin} when it still
         * exists and is owned, else the species default. */
        public String currentSkin(PetType type) {
            return !skin.isEmpty() && PetSkins.exists(type, skin) && hasSkin(type, skin)
                    ? skin : PetSkins.defaultSkin(type);
        }

        /** Default gate for a level: every band below the current one counts as cleared. */
        public static int grandfathered(int lvl) {
            // Levels 1 to 10 give 0 and 11 to 20 give 1. A level-20 pet loaded without a gate
            // therefore stays sealed at 20. Level 0 gives (-1)/10 = 0 because Java division
            // truncates toward zero.
            return Math.max(0, (lvl - 1) / 10);
        }

        /** Fresh level-1 progress for a species. */
        public static Progress fresh(PetType type) {
            Progress pr = new Progress(1, 0, nextFor(type, 1));
            PetTraining.ensureRolled(type, pr);
            return pr;
        }

        /** XP needed to leave the current level — the shared base curve scaled by the
         *  species' {@link PetType#expFactor}. */
        public static int nextFor(PetType type, int lvl) {
            // Never below 1: with a cost of 0 the loop in addExp would gain a level on every pass.
            // Example: base 28 with a factor of 1.5 gives 42.
            return Math.max(1, (int) Math.round(nextFor(lvl) * type.expFactor()));
        }

        /** True when the pet sits at a multiple of 10 whose band is not yet cleared. */
        public boolean sealed() {
            // Example: level 20 with gate 1 stays sealed until gate reaches 2.
            return lvl < MAX_LEVEL && lvl % 10 == 0 && gate < lvl / 10;
        }

        /** XP needed to leave level {@code lvl}. */
        public static int nextFor(int lvl) {
            // Level 1 needs 20 + 8 = 28, level 29 needs 252, level 30 needs 20 + 240 = 260, and
            // level 31 needs 264.
            return lvl >= FLAT_FROM
                    ? 20 + STEP * FLAT_FROM + FLAT_STEP * (lvl - FLAT_FROM)
                    : 20 + STEP * lvl;
        }

        /** Total XP that can still be gained before the next seal or the level cap. */
        public long room(PetType type) {
            // A sealed pet has no room until its gate is raised.
            if (lvl >= MAX_LEVEL || sealed()) return 0;
            // Clamped because exp can exceed next.
            long total = Math.max(0, next - exp);
            // Summed as a long across many levels. Level 99 is the last cost counted, since
            // leaving it reaches the cap.
            for (int level = lvl + 1; level < MAX_LEVEL; level++) {
                if (level % 10 == 0 && gate < level / 10) break;   // the seal that will stop it
                total += nextFor(type, level);
            }
            return total;
        }

        /** Adds XP, returns how many levels were gained. */
        public int addExp(PetType type, int amount) {
            // At the cap the XP is dropped without being added.
            if (lvl >= MAX_LEVEL) return 0;
            int gained = 0;
            exp += amount;
            // Stops on a multiple of 10 whose band is uncleared; the leftover XP stays in exp.
            while (exp >= next && lvl < MAX_LEVEL && !sealed()) {
                exp -= next;
                lvl++;
                gained++;
                // Each new level takes its own cost, so one large grant can span several levels.
                next = nextFor(type, lvl);
            }
            if (lvl >= MAX_LEVEL) exp = 0;        // no pool at the cap
            else if (sealed()) exp = Math.min(exp, next);   // hold the plateau while sealed
            return gained;
        }
    }

    /**
     * Insertion-ordered, so pets iterate and encode in the order they were added.
     */
    public final Map<String, Progress> pets = new LinkedHashMap<>();
    public String active;
    public String last;
    public int findTimer;
    public int dayTimer;
    /** Game time until which each species stays down, keyed by species id. */
    public final Map<String, Long> down;
    public final Map<String, Integer> counters;
    public Mode mode;
    public boolean roam;
    /** Species ids in order of recruitment, without duplicates. */
    public final List<String> retinue;
    /** Guild rank index; -1 = none. */
    public int rank;
    public String guildId;

    public PetData() {
        // Defaults: no pets, mode DEFEND, roaming on, guild rank -1.
        this(Map.of(), "", "", 0, 0, "", 0, Map.of(), Mode.DEFEND.ordinal(),
                Map.of(), true, List.of(), -1, "");
    }

    private PetData(Map<String, Progress> pets, String active, String last, int findTimer,
                    int dayTimer, String downPet, long downUntil, Map<String, Integer> counters,
                    int mode, Map<String, Long> down, boolean roam,
                    List<String> retinue, int rank, String guildId) {
        // Merged ids are folded into their successor after all other pets are in place.
        Map<String, Progress> mergedPets = new HashMap<>();
        // Non-merged ids go in first, so mergeInto compares against the successor's own saved
        // record.
        pets.forEach((key, pr) -> {
            if (PetType.merged(key)) mergedPets.put(key, pr);
            else this.pets.put(PetType.migrateId(key), pr);
        });
        // Several merged ids folding into one successor are applied one after another in HashMap
        // order. Each one compares against the current survivor.
        mergedPets.forEach(this::mergeInto);
        for (Progress pr : this.pets.values()) {
            // Runs after merging, because mergeInto matches partners by their unmigrated ids.
            pr.expPartner = PetType.migrateId(pr.expPartner);
        }
        // Refresh rolls and the XP curve for every known pet on load.
        this.pets.forEach((key, pr) -> {
            PetType t = PetType.byId(key);
            // Unknown species keep their saved next and exp untouched.
            if (t == null) return;
            PetTraining.ensureRolled(t, pr);
            pr.next = Progress.nextFor(t, pr.lvl);
            // Re-clamps a sealed pet whose saved XP exceeds the freshly computed cost.
            if (pr.sealed()) pr.exp = Math.min(pr.exp, pr.next);
        });
        this.active = PetType.migrateId(active);
        this.last = PetType.migrateId(last);
        this.findTimer = findTimer;
        this.dayTimer = dayTimer;
        this.down = new HashMap<>();
        // Math::max keeps the later time when two saved ids migrate to the same species.
        down.forEach((k, until) -> this.down.merge(PetType.migrateId(k), until, Math::max));
        // Legacy single down-time entry from older saves.
        if (!downPet.isEmpty() && downUntil > 0) this.down.merge(PetType.migrateId(downPet), downUntil, Math::max);
        this.counters = new HashMap<>(counters);
        this.mode = Mode.byIndex(mode);
        this.roam = roam;
        this.retinue = new ArrayList<>();
        // Migration can map two saved ids to one species; the first occurrence keeps its place.
        for (String id : retinue) {
            String migrated = PetType.migrateId(id);
            if (!this.retinue.contains(migrated)) this.retinue.add(migrated);
        }
        this.rank = rank;
        this.guildId = guildId == null ? "" : guildId;
    }

    /**
     * Folds the progress stored under a merged id into its successor id. The higher level
     * (then higher XP) wins; the merged id becomes an unlocked skin of the survivor, and
     * expedition partners pointing at the dropped record are cleared.
     */
    private void mergeInto(String from, Progress old) {
        String to = PetType.migrateId(from);
        Progress have = pets.get(to);
        // When level and XP tie, the record already under the successor id wins.
        boolean takeOld = have == null || old.lvl > have.lvl
                || (old.lvl == have.lvl && old.exp > have.exp);
        Progress keep = takeOld ? old : have;
        // This is the id whose record is dropped. It is none when the successor had no record yet,
        // the successor id when the merged record wins, and otherwise the merged id.
        String lost = have == null ? null : (takeOld ? to : from);
        if (takeOld) {
            // A winning merged record takes over the successor's unlocked skins in place of its
            // own, and selects the merged id as its skin.
            old.skins.clear();
            if (have != null) old.skins.addAll(have.skins);
            old.skin = from;
            pets.put(to, old);
        }
        // The survivor lists the merged id once, whichever record it is.
        if (!keep.skins.contains(from)) keep.skins.add(from);
        if (lost == null) return;
        // Partner ids are still unmigrated at this point.
        for (Map.Entry<String, Progress> e : pets.entrySet()) {
            Progress pr = e.getValue();
            if (pr.expPartner.equals(lost)) { pr.expPartner = ""; pr.expLead = true; }
            else if (pr.expPartner.equals(from) && pr != keep) pr.expPartner = to;
        }
    }

    public int counter(String key) { return counters.getOrDefault(key, 0); }

    public void addCounter(String key, int amount) { counters.merge(key, amount, Integer::sum); }

    /** Ticks left before {@code pet} is up again — 0 when it is up. */
    public long downTicks(PetType pet, long now) {
        // An entry that is absent counts as time 0, so the species is up.
        return Math.max(0, down.getOrDefault(pet.id, 0L) - now);
    }

    public boolean owns(PetType type) { return pets.containsKey(type.id); }

    /**
     * null when no pet is active or the id is not a known species.
     */
    public PetType activeType() { return active.isEmpty() ? null : PetType.byId(active); }

    public Progress progress(PetType type) { return pets.get(type.id); }

    /**
     * Field order must match the private constructor's parameters, which apply passes through by
     * position.
     */
    public static final Codec<PetData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Progress.CODEC).optionalFieldOf("pets", Map.of())
                    .forGetter(d -> d.pets),
            Codec.STRING.optionalFieldOf("active", "").forGetter(d -> d.active),
            Codec.STRING.optionalFieldOf("last", "").forGetter(d -> d.last),
            Codec.INT.optionalFieldOf("find_timer", 0).forGetter(d -> d.findTimer),
            Codec.INT.optionalFieldOf("day_timer", 0).forGetter(d -> d.dayTimer),
            Codec.STRING.optionalFieldOf("down_pet", "").forGetter(d -> ""),
            Codec.LONG.optionalFieldOf("down_until", 0L).forGetter(d -> 0L),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("counters", Map.of())
                    .forGetter(d -> d.counters),
            Codec.INT.optionalFieldOf("mode", Mode.DEFEND.ordinal()).forGetter(d -> d.mode.ordinal()),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("down", Map.of())
                    .forGetter(d -> d.down),
            Codec.BOOL.optionalFieldOf("roam", true).forGetter(d -> d.roam),
            Codec.STRING.listOf().optionalFieldOf("retinue", List.of())
                    .forGetter(d -> List.copyOf(d.retinue)),
            Codec.INT.optionalFieldOf("guild_rank", -1).forGetter(d -> d.rank),
            Codec.STRING.optionalFieldOf("guild_id", "").forGetter(d -> d.guildId)
    ).apply(i, PetData::new));
}
