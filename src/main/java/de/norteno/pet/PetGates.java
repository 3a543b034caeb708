/*
 * Defines the seal that blocks each pet at every tenth level: which tasks must be finished and
 * what items and experience levels breaking it costs. The static block registers for each pet a
 * food item, a run task whose goal grows with the stage, and special tasks for stages 5 and 9 (the
 * villager also gets stages 3 and 6). Progress reaches the tasks two ways: event() counts named
 * events as they happen, while tick() polls stat functions and adds the change since the last
 * sample. Both store counts in Progress.tasks under the task's list index and flag the player in
 * DIRTY, and the flag is sent to the client at the end of tick(). tryBreak() checks every task,
 * then experience and items, charges them and calls open(), which clears the progress; seals()
 * builds the client snapshot from the same data.
 */
package de.norteno.pet;

import de.norteno.net.Network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Versiegelungen der Tierstufen: Aufgaben, Fortschritt und Kosten je Stufe.
 */
public final class PetGates {

    /**
     * Event keys compared with Task.event in event(). Entries ending in a colon or underscore are
     * prefixes that callers complete, as the literals "kill:pillager" and "raid_omen_5" in the
     * static block show.
     */
    public static final String KILL = "kill:";
    public static final String KILL_OVERWORLD = "kill_ow:";
    public static final String KILL_HOSTILE = "kill_hostile";
    public static final String KILL_UNDEAD = "kill_undead";
    public static final String KILL_WATER = "kill_water";
    public static final String KILL_SNEAK = "kill_sneak";
    public static final String KILL_JOCKEY = "kill_chicken_jockey";
    public static final String KILL_BABY_ZOMBIE = "kill_baby_zombie";
    public static final String LOOT_BASTION = "loot_any_bastion";
    public static final String LOOT_STRONGHOLD = "loot_any_stronghold";
    public static final String LOOT_ANCIENT_CITY = "loot_any_ancient_city";
    public static final String GHAST_RETURN = "ghast_return";
    public static final String LOOT = "loot:";
    public static final String BREW = "brew:";
    public static final String TRADE = "trade";
    public static final String TRADE_MASTER = "trade_master";
    public static final String RAID_OMEN = "raid_omen_";
    public static final String CURE = "cure_zombie";
    public static final String PARROT_WARN = "parrot_warn";
    public static final String PUFFER_POISON = "puffer_poison";
    public static final String ALLAY_PULL = "allay_pull";
    public static final String MINE_ANY = "mine_any";
    public static final String MINE_UNDERWATER = "mine_underwater";
    public static final String MINE_SPAWNER = "mine_spawner";
    public static final String SILK_NEST = "silk_nest";
    public static final String HARVEST_HONEY = "harvest_honey";
    public static final String MILK_BROWN = "milk_brown";
    public static final String BRED_BROWN_PANDA = "bred_brown_panda";

    /**
     * A task is counted by event when event is set, or polled in tick() when stat is set. With
     * state true, the stat value is an absolute count that the progress is raised to. Otherwise
     * the change since the last sample is added.
     */
    public record Task(String label, int goal, String event, ToIntFunction<ServerPlayer> stat, boolean state) {}

    /**
     * One run task per pet; tasks() multiplies its goal by the stage.
     */
    private static final Map<PetType, Task> RUN = new HashMap<>();
    /**
     * Extra tasks per pet and stage, kept in registration order because that order fixes their
     * progress index.
     */
    private static final Map<PetType, Map<Integer, List<Task>>> SPECIAL = new HashMap<>();
    /**
     * Only the food item is used from these entries; costs() computes the amount from FOOD_SCALE.
     */
    private static final Map<PetType, Cost> FOOD = new HashMap<>();
    /** Je Tier {Faktor, Teiler} fuer die Futtermenge. */
    private static final Map<PetType, int[]> FOOD_SCALE = new HashMap<>();
    /** Tributkosten je Seltenheit und Stufe. */
    private static final Cost[][][] TRIBUTE = {tribute(8, 8, 3, 5, 16, 2, 1, 0, 1, 1, 8, 1, 1, 0),
            tribute(10, 10, 4, 6, 20, 3, 1, 1, 1, 1, 10, 1, 1, 0),
            tribute(12, 12, 5, 8, 24, 3, 1, 2, 1, 2, 12, 2, 1, 1),
            tribute(16, 16, 6, 10, 32, 4, 2, 0, 2, 2, 16, 2, 2, 1)};

    /**
     * Builds nine cost arrays, where index stage-1 holds that stage's tribute. Stages 6 and 9
     * leave out their second item when its count is 0, so no zero-count cost is listed. With the
     * first row, stage 4 costs 5 diamonds plus 16 emeralds.
     */
    private static Cost[][] tribute(int iron, int gold, int dia3, int dia4, int emerald4, int scrap5, int ingot6,
                                    int scrap6, int totem7, int ingot7, int apple8, int diaBlock8, int star9, int ingot9) {
        return new Cost[][]{{new Cost(Items.IRON_INGOT, iron)}, {new Cost(Items.GOLD_INGOT, gold)},
                {new Cost(Items.DIAMOND, dia3)}, {new Cost(Items.DIAMOND, dia4), new Cost(Items.EMERALD, emerald4)},
                {new Cost(Items.NETHERITE_SCRAP, scrap5)},
                scrap6 > 0
                        ? new Cost[]{new Cost(Items.NETHERITE_INGOT, ingot6), new Cost(Items.NETHERITE_SCRAP, scrap6)}
                        : new Cost[]{new Cost(Items.NETHERITE_INGOT, ingot6)},
                {new Cost(Items.TOTEM_OF_UNDYING, totem7), new Cost(Items.NETHERITE_INGOT, ingot7)},
                {new Cost(Items.GOLDEN_APPLE, apple8), new Cost(Items.DIAMOND_BLOCK, diaBlock8)},
                ingot9 > 0 ? new Cost[]{new Cost(Items.NETHER_STAR, star9), new Cost(Items.NETHERITE_INGOT, ingot9)}
                        : new Cost[]{new Cost(Items.NETHER_STAR, star9)}};
    }

    /**
     * Stat values from the previous tick, aligned with the task indexes of the pet and stage they
     * were taken for.
     */
    private record Sample(String pet, int stage, int[] values) {}

    private PetGates() {}

    /**
     * factor > 0 gives factor items per stage, and factor 0 uses the divisor instead (see
     * costs()). p50 goes to stage 5 and p90 to stage 9, after any tasks already registered there.
     */
    private static void def(PetType t, Item food, int factor, int divisor, Task run,
                            Task p50, Task p90) {
        FOOD.put(t, new Cost(food, 0));
        FOOD_SCALE.put(t, new int[]{factor, divisor});
        RUN.put(t, run);
        special(t, 5, p50);
        special(t, 9, p90);
    }

    /**
     * Appends, so several calls for the same pet and stage all apply. The run task has index 0, so
     * these take the following indexes in call order.
     */
    private static void special(PetType t, int stage, Task task) {
        SPECIAL.computeIfAbsent(t, k -> new HashMap<>()).computeIfAbsent(stage, k -> new ArrayList<>()).add(task);
    }

    /**
     * run/ev, stat/st and have/haveRun build identical records. Their base or goal only differs in
     * meaning because tasks() scales the RUN entry by the stage.
     */
    private static Task run(String label, int base, String event) {
        return new Task(label, base, event, null, false);
    }

    private static Task stat(String label, int base, ToIntFunction<ServerPlayer> stat) {
        return new Task(label, base, null, stat, false);
    }

    private static Task ev(String label, int goal, String event) {
        return new Task(label, goal, event, null, false);
    }

    private static Task st(String label, int goal, ToIntFunction<ServerPlayer> stat) {
        return new Task(label, goal, null, stat, false);
    }

    /**
     * Goal 1: met once the condition function returns 1 or more.
     */
    private static Task state(String label, ToIntFunction<ServerPlayer> cond) {
        return new Task(label, 1, null, cond, true);
    }

    private static Task have(String label, int goal, ToIntFunction<ServerPlayer> count) {
        return new Task(label, goal, null, count, true);
    }

    private static Task haveRun(String label, int base, ToIntFunction<ServerPlayer> count) {
        return new Task(label, base, null, count, true);
    }

    /**
     * Sums the stack counts of the given items over every inventory slot.
     */
    private static ToIntFunction<ServerPlayer> carried(Item... items) {
        Set<Item> set = Set.of(items);
        return p -> {
            int n = 0;
            for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
                ItemStack s = p.getInventory().getItem(i);
                if (set.contains(s.getItem())) n += s.getCount();
            }
            return n;
        };
    }

    /** Jukebox-Disc-Sorte, nicht Anzahl: 50 einzelne Platten sind keine Sammlung. */
    private static ToIntFunction<ServerPlayer> discsCarried() {
        // Counts distinct items that carry the jukebox-playable component; five copies of one disc
        // give 1.
        return p -> {
            Set<Item> kinds = new HashSet<>();
            for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
                ItemStack s = p.getInventory().getItem(i);
                if (s.has(DataComponents.JUKEBOX_PLAYABLE)) kinds.add(s.getItem());
            }
            return kinds.size();
        };
    }

    private static ToIntFunction<ServerPlayer> custom(Identifier stat) {
        return p -> p.getStats().getValue(Stats.CUSTOM.get(stat));
    }

    /**
     * Sums the use statistics of all given items, so the three egg kinds count together.
     */
    private static ToIntFunction<ServerPlayer> used(Item... items) {
        return p -> {
            int n = 0;
            for (Item i : items) n += p.getStats().getValue(Stats.ITEM_USED.get(i));
            return n;
        };
    }

    // Ueber onSelfPickup gemeldete Aufnahmen werden von ITEM_PICKED_UP abgezogen.
    private static final Set<Item> PICKUP_TASKS = new HashSet<>();
    private static final String SELF_PICKUP = "selfpick:";
    private static ToIntFunction<ServerPlayer> picked(Item... items) {
        return pickedNotSelf(items);
    }
    /**
     * Registers the items at build time, so onSelfPickup only records items whose task has been
     * created. The self-pickup counter is subtracted from the pickup statistic per item, clamped
     * at 0.
     */
    static ToIntFunction<ServerPlayer> pickedNotSelf(Item... items) {
        PICKUP_TASKS.addAll(List.of(items));
        return p -> {
            int n = 0; PetData d = PetManager.data(p);
            for (Item i : items) n += Math.max(0, p.getStats().getValue(Stats.ITEM_PICKED_UP.get(i))
                    - d.counter(SELF_PICKUP + BuiltInRegistries.ITEM.getKey(i)));
            return n;
        };
    }
    /**
     * Zero or negative counts and untracked items are ignored.
     */
    public static void onSelfPickup(ServerPlayer p, Item item, int count) {
        if (count > 0 && PICKUP_TASKS.contains(item)) PetManager.data(p).addCounter(SELF_PICKUP + BuiltInRegistries.ITEM.getKey(item), count);
    }

    // -- Schwimmmeter -------------------------------------------------------
    static ToIntFunction<ServerPlayer> swum() {
        return SwimTracker::meters;
    }

    // Aus Bloecken zurueckgecraftete Schleimbaelle (neun je Block) ziehen die
    // gecrafteten Bloecke wieder ab.
    private static ToIntFunction<ServerPlayer> craftedSlimeBlocks() {
        // Crafting one slime block back into nine balls takes that block off again: 10 blocks and
        // 18 crafted balls give 10 - 18/9 = 8. The result is clamped at 0.
        return p -> Math.max(0, p.getStats().getValue(Stats.ITEM_CRAFTED.get(Items.SLIME_BLOCK))
                - p.getStats().getValue(Stats.ITEM_CRAFTED.get(Items.SLIME_BALL)) / 9);
    }

    private static ToIntFunction<ServerPlayer> crafted(Item item) {
        return p -> p.getStats().getValue(Stats.ITEM_CRAFTED.get(item));
    }


    // Ueber onSelfMined gemeldete Abbauten werden von BLOCK_MINED abgezogen.
    private static final Set<Block> MINE_TASKS = new HashSet<>();
    private static final String SELF_MINE = "selfmine:";
    /**
     * PetData counter key for bamboo stalks that broke along with a mined one.
     */
    static final String BAMBOO_STALK = "bamboo_stalk";
    private static ToIntFunction<ServerPlayer> mined(Block... blocks) {
        return minedNotSelf(blocks);
    }
    /**
     * Same scheme as pickedNotSelf, using block mined statistics and the onSelfMined counter.
     */
    static ToIntFunction<ServerPlayer> minedNotSelf(Block... blocks) {
        MINE_TASKS.addAll(List.of(blocks));
        return p -> {
            int n = 0; PetData d = PetManager.data(p);
            for (Block b : blocks) n += Math.max(0, p.getStats().getValue(Stats.BLOCK_MINED.get(b))
                    - d.counter(SELF_MINE + BuiltInRegistries.BLOCK.getKey(b)));
            return n;
        };
    }
    /**
     * Abgebauter Bambus plus die mitgebrochenen Halme aus onBambooBroken.
     */
    static ToIntFunction<ServerPlayer> bambooMined() {
        // The bamboo block's mined statistic counts the stalk broken directly, and the counter
        // adds the stalks above it that fell with it.
        var own = minedNotSelf(Blocks.BAMBOO);
        return p -> own.applyAsInt(p) + PetManager.data(p).counter(BAMBOO_STALK);
    }

    /**
     * Zaehlt die Bambushalme ueber einem gebrochenen Halm, die nicht als
     * gesetzte Bloecke vermerkt sind.
     */
    public static void onBambooBroken(ServerPlayer p, Level level, BlockPos pos) {
        // Reads the blocks above pos, so it must run while the column above still stands. Stalks
        // for which PlacedBlocks.consume returns true are not counted.
        int n = 0; var up = pos.above();
        while (level.getBlockState(up).is(Blocks.BAMBOO)) {
            if (!PlacedBlocks.consume(level, up)) n++;
            up = up.above();
        }
        if (n > 0) PetManager.data(p).addCounter(BAMBOO_STALK, n);
    }

    /**
     * Handel mit einem Meister: jede Profession zaehlt je Versiegelung nur einmal.
     */
    public static void onMasterTrade(ServerPlayer p, String profession) {
        // Applies the same guards as event() so that the profession mark is not spent while
        // nothing would be counted.
        PetData d = PetManager.data(p);
        PetType t = d.activeType();
        if (t == null || !d.owns(t) || !PetManager.presentForTasks(p, t) || !Perks.isActive(p)) return;
        PetData.Progress pr = d.progress(t);
        if (sealStage(pr) == 0) return;
        // The "master:" key lives in the same map as the index keys and is cleared by open().
        // putIfAbsent returns null only the first time, so each profession counts once per seal.
        if (pr.tasks.putIfAbsent("master:" + profession, 1) == null) event(p, TRADE_MASTER, 1);
    }
    public static void onSelfMined(ServerPlayer p, Block block) {
        if (!MINE_TASKS.contains(block)) return;
        PetManager.data(p).addCounter(SELF_MINE + BuiltInRegistries.BLOCK.getKey(block), 1);
    }

    /** Mehrere Statistiken zu Metern addieren. */
    private static ToIntFunction<ServerPlayer> meters(Identifier... stats) {
        // Sums in a long so that several large centimetre statistics cannot overflow before the
        // division: 250 000 cm give 2 500 m.
        return p -> {
            long cm = 0;
            for (Identifier s : stats) cm += p.getStats().getValue(Stats.CUSTOM.get(s));
            return (int) (cm / 100L);
        };
    }

    /** Mehrere Statistiken zu Kilometern addieren. */
    private static ToIntFunction<ServerPlayer> km(Identifier... stats) {
        return p -> {
            long cm = 0;
            for (Identifier s : stats) cm += p.getStats().getValue(Stats.CUSTOM.get(s));
            return (int) (cm / 100_000L);
        };
    }

    // ---- Aufgaben je Stufe --------------------------------------------------

    /** Aufgaben einer Stufe: die mit der Stufe skalierte Laufaufgabe plus die Sonderaufgaben der Stufe. */
    public static List<Task> tasks(PetType t, int stage) {
        // Builds a new list on every call. Index 0 is the run task and the specials follow in
        // registration order. Progress is stored under these indexes as strings, so changing the
        // registration order moves stored progress to other tasks. Wolf at stage 5 gives [defeat
        // 125 hostile mobs, defeat 10 pillagers].
        List<Task> out = new ArrayList<>();
        Task r = RUN.get(t);
        // Laufen skaliert mit der Stufe.
        if (r != null) out.add(new Task(r.label, r.goal * stage, r.event, r.stat, r.state));
        out.addAll(SPECIAL.getOrDefault(t, Map.of()).getOrDefault(stage, List.of()));
        return out;
    }

    public record Cost(Item item, int count) {}

    /** Futter und Tribut einer Stufe, gleiche Items zusammengefasst. */
    public static List<Cost> costs(PetType t, int stage) {
        // LinkedHashMap keeps the food first, followed by the tribute in array order. Merging adds
        // up an item that appears in both, such as emeralds for the villager at stage 4.
        Map<Item, Integer> sum = new LinkedHashMap<>();
        Cost food = FOOD.get(t);
        int[] scale = FOOD_SCALE.get(t);
        if (food != null) {
            // Mit Faktor: Faktor je Stufe, sonst eins je angefangene Teiler-Stufen.
            int n = scale[0] > 0 ? scale[0] * stage : (stage + scale[1] - 1) / scale[1];
            sum.merge(food.item, n, Integer::sum);
        }
        // Indexed by rarity ordinal and stage-1, so the stage must be between 1 and 9.
        for (Cost c : TRIBUTE[t.rarity.ordinal()][stage - 1]) sum.merge(c.item, c.count, Integer::sum);
        List<Cost> out = new ArrayList<>();
        sum.forEach((item, count) -> out.add(new Cost(item, count)));
        return out;
    }

    public static int xpCost(int stage) {
        // Stages 1 and 2 are free, stages 3 to 8 cost 5 levels per stage (15 to 40), and stage 9
        // costs 45.
        return stage <= 2 ? 0 : (stage == 9 ? 45 : 5 * stage);
    }

    public static int xpCost(PetType t, int stage) {
        double factor = switch (t.rarity) {
            case EPIC -> 1.15;
            case LEGENDARY -> 1.30;
            default -> 1.0;
        };
        // Epic at stage 3: 15 * 1.15 = 17.25, which rounds to 17.
        return (int) Math.round(xpCost(stage) * factor);
    }

    /** Stufe der aktuellen Versiegelung; 0, wenn das Tier nicht versiegelt ist. */
    public static int sealStage(PetData.Progress pr) {
        // Level 30 on a sealed pet gives stage 3.
        return pr == null || !pr.sealed() ? 0 : pr.lvl / 10;
    }

    private static int done(PetData.Progress pr, int index, Task task) {
        // A missing key means 0. Stored counts above the goal are reported as the goal.
        return Math.min(task.goal, pr.tasks.getOrDefault(String.valueOf(index), 0));
    }

    // ---- Fortschritt ---------------------------------------------------------

    /** Ein Spieler-Event (Kill, Loot, Zucht, Trade ...). Alle offenen Aufgaben
     *  derselben Stufe, deren Event passt, zaehlen um amount. Stat-Aufgaben
     *  laufen nur in tick() und werden hier uebersprungen. */
    public static void event(ServerPlayer p, String key, int amount) {
        PetData d = PetManager.data(p);
        PetType t = d.activeType();
        // Counts only for the active, owned pet while it is present for tasks and perks are
        // active.
        if (t == null || !d.owns(t) || !PetManager.presentForTasks(p, t)) return;
        if (!Perks.isActive(p)) return;
        PetData.Progress pr = d.progress(t);
        int stage = sealStage(pr);
        if (stage == 0) return;
        List<Task> list = tasks(t, stage);
        // Every task with a matching key counts, so two tasks sharing a key at one stage would
        // both advance.
        for (int i = 0; i < list.size(); i++) {
            Task task = list.get(i);
            if (key.equals(task.event)) add(p, pr, i, task, amount);
        }
    }

    private static void add(ServerPlayer p, PetData.Progress pr, int index, Task task, int amount) {
        // Non-positive amounts are ignored, so progress never goes down, not even for state tasks
        // whose count has dropped.
        if (amount <= 0) return;
        int before = done(pr, index, task);
        if (before >= task.goal) return;
        int now = Math.min(task.goal, before + amount);
        pr.tasks.put(String.valueOf(index), now);
        DIRTY.add(p.getUUID());
        // The message and chime fire only on the call that reaches the goal, because the call
        // returns earlier once the goal is already met.
        if (now >= task.goal) {
            PetManager.msg(p, Component.translatable("msg.mcpets.seal.task_done",
                    Component.translatable(task.label).withStyle(ChatFormatting.WHITE)).withStyle(ChatFormatting.GREEN));
            p.level().playSound(null, p.blockPosition(), SoundEvents.NOTE_BLOCK_CHIME.value(),
                    SoundSource.PLAYERS, 0.7f, 1.4f);
        }
    }

    /** Zaehlt die Stat-Aufgaben des aktiven Tiers seit dem letzten Sample und
     * prueft Zustandsaufgaben. Schickt danach geaenderten Fortschritt an den Client. */
    public static void tick(ServerPlayer p) {
        PetData d = PetManager.data(p);
        PetType t = d.activeType();
        PetData.Progress pr = t != null && d.owns(t) ? d.progress(t) : null;
        int stage = sealStage(pr);
        if (stage != 0 && PetManager.presentForTasks(p, t)) {
            List<Task> list = tasks(t, stage);
            boolean active = Perks.isActive(p);
            int[] now = new int[list.size()];
            // All stat values are read before any progress changes, so the stored sample matches
            // one moment.
            for (int i = 0; i < list.size(); i++) now[i] = list.get(i).stat == null ? 0 : list.get(i).stat.applyAsInt(p);
            Sample s = SAMPLES.get(p.getUUID());
            for (int i = 0; i < list.size(); i++) {
                Task task = list.get(i);
                if (task.stat == null) continue;
                // State tasks need no sample; the progress is raised to the current value.
                if (task.state) add(p, pr, i, task, now[i] - done(pr, i, task));
                else if (s != null && s.pet.equals(t.id) && s.stage == stage && active) {
                    add(p, pr, i, task, now[i] - s.values[i]);
                }
            }
            // Stored even while perks are inactive, so counting starts from this value once they
            // are active again.
            SAMPLES.put(p.getUUID(), new Sample(t.id, stage, now));
        } else {
            // With no sealed stage or an absent pet, the baseline is dropped; the next tick with a
            // sample only records values.
            SAMPLES.remove(p.getUUID());
        }
        // Sends at most once per tick, however many tasks changed.
        if (DIRTY.remove(p.getUUID())) Network.sendState(p);
    }

    private static final Map<UUID, Sample> SAMPLES = new HashMap<>();
    private static final Set<UUID> DIRTY = new HashSet<>();
    /**
     * Drops the per-player sample and dirty flag.
     */
    public static void forget(UUID player) { SAMPLES.remove(player); DIRTY.remove(player); }

    // ---- Tiere: Futter, Faktor, Teiler, Laufaufgabe, Aufgabe fuer Stufe 5 und 9 ----

    static {
        // Arguments per pet: food, factor, divisor, run task, stage-5 task, stage-9 task.
        def(PetType.WOLF, Items.BONE, 8, 0, run("task.mcpets.defeat_hostile_mobs", 25, "kill_hostile"),
                ev("task.mcpets.defeat_pillagers", 10, "kill:pillager"),
                ev("task.mcpets.defeat_an_evoker", 1, "kill:evoker"));
        def(PetType.CAT, Items.COD, 8, 0, stat("task.mcpets.catch_fish", 8, custom(Stats.FISH_CAUGHT)),
                ev("task.mcpets.defeat_a_witch", 1, "kill:witch"),
                ev("task.mcpets.defeat_phantoms", 20, "kill:phantom"));
        def(PetType.PARROT, Items.PUMPKIN_SEEDS, 16, 0,
                run("task.mcpets.mark_enemies_with_a_warning_call", 20, "parrot_warn"),
                ev("task.mcpets.open_a_jungle_temple_chest", 1, "loot:jungle_temple"),
                have("task.mcpets.carry_different_music_discs", 3, discsCarried()));
        def(PetType.CHICKEN, Items.WHEAT_SEEDS, 16, 0,
                stat("task.mcpets.throw_eggs", 16, used(Items.EGG, Items.BROWN_EGG, Items.BLUE_EGG)),
                ev("task.mcpets.breed_chickens", 10, "bred_chicken"),
                ev("task.mcpets.defeat_baby_zombies", 5, "kill_baby_zombie"));
        def(PetType.RABBIT, Items.CARROT, 8, 0,
                stat("task.mcpets.walk_m", 1000, meters(Stats.WALK_ONE_CM, Stats.SPRINT_ONE_CM)),
                st("task.mcpets.eat_golden_carrots", 16, used(Items.GOLDEN_CARROT)),
                have("task.mcpets.carry_rabbit_s_feet", 5, carried(Items.RABBIT_FOOT)));
        // Both specials use the same label and event, with goals 5 at stage 5 and 15 at stage 9.
        def(PetType.PANDA, Items.BAMBOO, 32, 0, stat("task.mcpets.mine_bamboo", 256, bambooMined()),
                ev("task.mcpets.breed_pandas", 5, "bred_panda"), ev("task.mcpets.breed_pandas", 15, "bred_panda"));
        def(PetType.TURTLE, Items.SEAGRASS, 16, 0, stat("task.mcpets.travel_underwater_m", 500, swum()),
                ev("task.mcpets.breed_turtles", 5, "bred_turtle"),
                ev("task.mcpets.brew_a_potion_of_the_turtle_master", 1, "brew:turtle_master"));
        def(PetType.AXOLOTL, Items.TROPICAL_FISH_BUCKET, 0, 3,
                run("task.mcpets.defeat_mobs_in_water", 10, "kill_water"),
                ev("task.mcpets.breed_axolotls", 10, "bred_axolotl"),
                ev("task.mcpets.defeat_guardians", 10, "kill:guardian"));
        def(PetType.DOLPHIN, Items.COD, 8, 0, stat("task.mcpets.swim_m", 1000, swum()),
                ev("task.mcpets.open_a_shipwreck_treasure_chest", 1, "loot:shipwreck_treasure"),
                ev("task.mcpets.dig_up_buried_treasure", 3, "loot:buried_treasure"));
        def(PetType.PUFFERFISH, Items.KELP, 16, 0, run("task.mcpets.hit_enemies_with_puff_up", 10, "puffer_poison"),
                ev("task.mcpets.brew_potions_of_poison", 3, "brew:poison"),
                ev("task.mcpets.defeat_an_elder_guardian", 1, "kill:elder_guardian"));
        def(PetType.ELDER_GUARDIAN, Items.PRISMARINE_CRYSTALS, 4, 0,
                run("task.mcpets.mine_blocks_underwater", 64, "mine_underwater"),
                st("task.mcpets.dry_wet_sponges", 10, crafted(Items.SPONGE)),
                st("task.mcpets.craft_a_conduit", 1, crafted(Items.CONDUIT)));
        def(PetType.GHAST, Items.GHAST_TEAR, 1, 0, run("task.mcpets.defeat_ghasts", 5, "kill:ghast"),
                ev("task.mcpets.kill_a_ghast_with_its_own_fireball", 1, "ghast_return"),
                ev("task.mcpets.kill_ghasts_with_their_own_fireball", 3, "ghast_return"));
        def(PetType.WARDEN, Items.ECHO_SHARD, 0, 2,
                stat("task.mcpets.mine_sculk", 128,
                        mined(Blocks.SCULK, Blocks.SCULK_VEIN, Blocks.SCULK_SENSOR, Blocks.SCULK_CATALYST,
                                Blocks.SCULK_SHRIEKER)), st("task.mcpets.craft_a_recovery_compass", 1, crafted(Items.RECOVERY_COMPASS)),
                ev("task.mcpets.open_ancient_city_chests", 10, "loot_any_ancient_city"));
        def(PetType.ZOMBIE, Items.ROTTEN_FLESH, 16, 0, run("task.mcpets.defeat_undead_mobs", 25, "kill_undead"),
                ev("task.mcpets.cure_zombie_villagers", 1, "cure_zombie"),
                ev("task.mcpets.cure_zombie_villagers", 3, "cure_zombie"));
        def(PetType.ENDERMITE, Items.ENDER_PEARL, 1, 0,
                stat("task.mcpets.throw_ender_pearls", 4, used(Items.ENDER_PEARL)),
                ev("task.mcpets.open_a_stronghold_chest", 1, "loot_any_stronghold"),
                ev("task.mcpets.defeat_shulkers", 20, "kill:shulker"));
        def(PetType.ALLAY, Items.AMETHYST_SHARD, 8, 0,
                run("task.mcpets.items_pulled_in_by_the_allay", 64, "allay_pull"),
                ev("task.mcpets.give_allays_an_item", 5, "give_allay"),
                ev("task.mcpets.open_pillager_outpost_chests", 3, "loot:pillager_outpost"));
        def(PetType.POLAR_BEAR, Items.SALMON, 8, 0, run("task.mcpets.defeat_salmon", 8, "kill:salmon"),
                st("task.mcpets.mine_blue_ice", 64, mined(Blocks.BLUE_ICE)),
                ev("task.mcpets.defeat_strays", 50, "kill:stray"));
        def(PetType.BLAZE, Items.BLAZE_ROD, 2, 0, run("task.mcpets.defeat_blazes", 10, "kill:blaze"),
                ev("task.mcpets.brew_potions_of_fire_resistance", 5, "brew:fire_resistance"),
                st("task.mcpets.ride_striders_m", 5000, meters(Stats.STRIDER_ONE_CM)));
        def(PetType.WITHER_SKELETON, Items.WITHER_SKELETON_SKULL, 0, 3,
                run("task.mcpets.defeat_wither_skeletons", 15, "kill:wither_skeleton"),
                ev("task.mcpets.defeat_the_wither", 1, "kill:wither"),
                ev("task.mcpets.defeat_the_wither", 3, "kill:wither"));
        def(PetType.SILVERFISH, Items.COBBLESTONE, 64, 0, run("task.mcpets.mine_blocks", 500, "mine_any"),
                ev("task.mcpets.mine_a_monster_spawner", 1, "mine_spawner"),
                st("task.mcpets.mine_ancient_debris", 8, mined(Blocks.ANCIENT_DEBRIS)));
        def(PetType.ENDERMAN, Items.CHORUS_FRUIT, 8, 0, run("task.mcpets.defeat_endermen", 25, "kill:enderman"),
                ev("task.mcpets.open_an_end_city_chest", 1, "loot:end_city_treasure"),
                ev("task.mcpets.respawn_and_defeat_the_ender_dragon", 1, "kill:ender_dragon"));
        def(PetType.PIGLIN_BRUTE, Items.GOLD_INGOT, 4, 0, run("task.mcpets.trade_gold_with_piglins", 32, "barter"),
                ev("task.mcpets.defeat_piglin_brutes", 3, "kill:piglin_brute"),
                st("task.mcpets.craft_netherite_ingots", 4, crafted(Items.NETHERITE_INGOT)));
        def(PetType.BEE, Items.DANDELION, 16, 0, run("task.mcpets.harvest_honey_or_honeycomb", 4, "harvest_honey"),
                ev("task.mcpets.move_a_bee_nest_with_silk_touch", 1, "silk_nest"),
                ev("task.mcpets.breed_bees", 20, "bred_bee"));
        def(PetType.MOOSHROOM, Items.RED_MUSHROOM, 8, 0, run("task.mcpets.milk_mooshrooms", 8, "milk_mooshroom"),
                st("task.mcpets.eat_suspicious_stews", 10, used(Items.SUSPICIOUS_STEW)),
                ev("task.mcpets.breed_mooshrooms", 10, "bred_mooshroom"));
        def(PetType.VILLAGER, Items.EMERALD, 8, 0, run("task.mcpets.trade_with_villagers", 25, "trade"),
                ev("task.mcpets.trade_with_masters_of_different_professions", 3, "trade_master"),
                ev("task.mcpets.win_a_raid_with_bad_omen_v", 1, "raid_omen_5"));
        // Added after def, so for the villager at stage 3 the raid task has index 1, behind the
        // run goal of 75 trades.
        special(PetType.VILLAGER, 3, ev("task.mcpets.win_a_raid", 1, "raid_omen_1"));
        special(PetType.VILLAGER, 6, ev("task.mcpets.win_a_raid_with_bad_omen_ii", 1, "raid_omen_2"));
        def(PetType.SLIME, Items.SLIME_BALL, 4, 0, run("task.mcpets.defeat_slimes", 20, "kill:slime"),
                st("task.mcpets.craft_slime_blocks", 8, craftedSlimeBlocks()),
                ev("task.mcpets.defeat_magma_cubes", 50, "kill:magma_cube"));
    }

    // ---- Knacken -------------------------------------------------------------

    public static void tryBreak(ServerPlayer p, PetType t) {
        PetData d = PetManager.data(p);
        // Works on the given pet, with no check that it is active or present.
        PetData.Progress pr = d.owns(t) ? d.progress(t) : null;
        int stage = sealStage(pr);
        if (stage == 0) return;
        List<Task> list = tasks(t, stage);

        // Erst ALLE Aufgaben pruefen.
        for (int i = 0; i < list.size(); i++) {
            if (done(pr, i, list.get(i)) >= list.get(i).goal) continue;
            PetManager.msg(p, Component.translatable("msg.mcpets.seal.not_done",
                    Component.translatable(list.get(i).label)).withStyle(ChatFormatting.RED));
            return;
        }

        // Creative players skip both the experience check and the item checks.
        boolean free = p.isCreative();
        int xp = xpCost(t, stage); List<Cost> costs = costs(t, stage);
        if (!free) {
            if (p.experienceLevel < xp) {
                PetManager.msg(p, Component.translatable("msg.mcpets.seal.missing_xp",
                        p.experienceLevel, xp).withStyle(ChatFormatting.RED));
                return;
            }
            // All items are checked before any are removed, so a missing item never leaves a
            // partial payment.
            for (Cost c : costs) {
                int have = count(p.getInventory(), c.item);
                if (have < c.count) {
                    PetManager.msg(p, Component.translatable("msg.mcpets.seal.missing_item",
                            new ItemStack(c.item).getHoverName(), have, c.count).withStyle(ChatFormatting.RED));
                    return;
                }
            }
            for (Cost c : costs) remove(p.getInventory(), c.item, c.count);
            PetManager.payLevels(p, xp);
        }
        open(p, t, pr);
    }

    public static void open(ServerPlayer p, PetType t, PetData.Progress pr) {
        // Sets gate to the current stage, then clears the index counts and the "master:" marks, so
        // the next seal starts empty.
        pr.gate = pr.lvl / 10;
        pr.tasks.clear();
        // Without this, the next seal's first delta would be computed against values from this
        // one.
        SAMPLES.remove(p.getUUID());
        PetManager.msg(p, Component.translatable("msg.mcpets.seal.broken")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)
                .append(Component.translatable("msg.mcpets.seal.can_level", t.displayName())
                        .withStyle(ChatFormatting.GREEN)));
        p.level().playSound(null, p.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                SoundSource.PLAYERS, 0.8f, 1.0f);
        // Called last, after progress is reset and the player has been told.
        PetManager.afterSealBroken(p, t, pr);
    }

    private static int count(Inventory inv, Item item) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    private static void remove(Inventory inv, Item item, int amount) {
        // Takes from slots in inventory order until the amount is covered. Callers check count()
        // first, so the amount is always available.
        for (int i = 0; i < inv.getContainerSize() && amount > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (!s.is(item)) continue;
            int take = Math.min(amount, s.getCount());
            s.shrink(take); amount -= take;
        }
        inv.setChanged();
    }

    // ---- Netzwerk-Snapshot ---------------------------------------------------

    public static List<Network.Seal> seals(ServerPlayer p) {
        PetData d = PetManager.data(p);
        List<Network.Seal> out = new ArrayList<>();
        // Covers every stored pet with a sealed stage, not just the active one. Ids that
        // PetType.byId does not resolve are skipped.
        d.pets.forEach((id, pr) -> {
            PetType t = PetType.byId(id);
            int stage = sealStage(pr);
            if (t == null || stage == 0) return;
            List<Network.ReqState> tasks = new ArrayList<>();
            List<Task> list = tasks(t, stage);
            for (int i = 0; i < list.size(); i++) {
                tasks.add(new Network.ReqState(list.get(i).label, done(pr, i, list.get(i)), list.get(i).goal));
            }
            List<Network.CostState> costs = new ArrayList<>();
            for (Cost c : costs(t, stage)) {
                costs.add(new Network.CostState(BuiltInRegistries.ITEM.getKey(c.item).toString(), c.count));
            }
            // Uses the same tasks(), done(), costs() and xpCost() as tryBreak, so the client sees
            // exactly the requirements that breaking the seal checks.
            out.add(new Network.Seal(id, stage, xpCost(t, stage), costs, tasks));
        });
        return out;
    }
}
