/*
 * Defines the unlock requirements for each pet type and evaluates a player's progress toward them.
 * A static block fills an enum-keyed map with one or more requirements per pet. Each requirement
 * reads a number from the player's stats, advancements, inventory or the earned-action counters in
 * the pet data, and clamps it to its goal. check first runs passive polar-bear detection and then
 * unlocks every unowned pet whose requirements are all met. count records an earned action and
 * then calls check, and lockedProgress packages per-requirement progress for the client menu.
 * fresh keeps a static, server-wide map of expiry ticks that throttles repeated triggers.
 */
package de.norteno.pet;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/** Unlock requirements per pet and the evaluation of the player's progress toward them. */
public final class PetUnlocks {
    // Keys of earned-action counters kept in the player's pet data.
    public static final String BRED = "bred_";                  // + entity path, e.g. bred_bee
    public static final String FEED_DOLPHIN = "feed_dolphin";
    public static final String MILK_MOOSHROOM = "milk_mooshroom";
    public static final String GIVE_ALLAY = "give_allay";
    public static final String BARTER = "barter";
    public static final String SEEN_POLAR_BEAR = "seen_polar_bear";
    public static final String FISHED_PUFFERFISH = "fished_pufferfish";
    public static final String FISHED_FISH = "fished_fish";
    public static final String LOOT_BURIED_TREASURE = "loot_buried_treasure";
    public static final String KILLED_BIG_SLIME = "killed_big_slime";
    public static final String DRAGON_FIGHT = "dragon_fight";
    /**
     * Unlike BRED, this prefix carries its own separator, so bossKilled builds keys such as
     * boss_fight:warden from the entity's registry path.
     */
    public static final String BOSS_FIGHT = "boss_fight:";      // + entity path

    /** One requirement: shown in the progress menu as {@code label current/goal}. */
    public record Req(String label, int goal, ToIntFunction<ServerPlayer> value) {
        /**
         * Clamping keeps the menu from showing overshoot, so 40 bones against a goal of 32 display
         * as 32/32. Completion is unchanged, because complete only asks whether current reaches
         * goal.
         */
        public int current(ServerPlayer p) {
            return Math.min(goal, value.applyAsInt(p));
        }
    }

    /**
     * A pet type with no entry here gets an empty list from requirements, and complete then
     * returns true for it, so check unlocks it on the first pass.
     */
    private static final Map<PetType, List<Req>> REQS = new EnumMap<>(PetType.class);

    static {
        // Each add call stores the requirements in the listed order, and lockedProgress sends them
        // in that order; all of a pet's requirements must be met together.
        add(PetType.WOLF, req("task.mcpets.have_32_bones_in_your_inventory", 32, inInventory(Items.BONE)),
                req("task.mcpets.tame_a_wolf", 1, PetUnlocks::tamedWolf));
        add(PetType.CAT, req("task.mcpets.catch_fish", 32, counter(FISHED_FISH)),
                req("task.mcpets.tame_a_cat", 1, PetUnlocks::tamedCat));
        add(PetType.PARROT, req("task.mcpets.find_a_jungle", 1, PetUnlocks::visitedJungle),
                req("task.mcpets.collect_seeds", 128,
                        picked(Items.WHEAT_SEEDS, Items.PUMPKIN_SEEDS, Items.MELON_SEEDS, Items.BEETROOT_SEEDS,
                                Items.TORCHFLOWER_SEEDS, Items.PITCHER_POD)));
        add(PetType.CHICKEN, req("task.mcpets.throw_eggs", 64, used(Items.EGG, Items.BROWN_EGG, Items.BLUE_EGG)));
        // meters divides the summed walk and sprint centimeters by 100, so this goal of 10000
        // means 1,000,000 cm walked or sprinted in total.
        add(PetType.RABBIT, req("task.mcpets.walk_m", 10000, meters(Stats.WALK_ONE_CM, Stats.SPRINT_ONE_CM)));
        add(PetType.PANDA, req("task.mcpets.mine_bamboo", 128, PetGates.bambooMined()));
        add(PetType.TURTLE, req("task.mcpets.breed_turtles", 1, counter(BRED + "turtle")),
                req("task.mcpets.swim_m", 1000, PetGates.swum()));
        add(PetType.AXOLOTL, req("task.mcpets.breed_axolotls", 1, counter(BRED + "axolotl")));
        // The swim requirement is the same one the turtle uses, so swimming progress counts toward
        // both pets at once.
        add(PetType.DOLPHIN, req("task.mcpets.swim_m", 1000, PetGates.swum()),
                req("task.mcpets.feed_dolphins", 5, counter(FEED_DOLPHIN)),
                req("task.mcpets.loot_a_buried_treasure", 1, counter(LOOT_BURIED_TREASURE)));
        add(PetType.PUFFERFISH, req("task.mcpets.fish_up_pufferfish", 6, counter(FISHED_PUFFERFISH)),
                req("task.mcpets.eat_a_pufferfish", 1, used(Items.PUFFERFISH)));
        add(PetType.ELDER_GUARDIAN, req("task.mcpets.kill_elder_guardians", 1, bossKilled(EntityTypes.ELDER_GUARDIAN)));
        // A dried ghast counts whether it was picked up or crafted.
        ToIntFunction<ServerPlayer> driedGhastPicked = picked(Items.DRIED_GHAST);
        // For the dried ghast, the pickup count and the crafted stat are added together. For
        // example, 0 picked up plus 1 crafted gives 1, which meets the goal.
        add(PetType.GHAST, req("task.mcpets.kill_ghasts", 10, killed(EntityTypes.GHAST)),
                req("task.mcpets.find_a_dried_ghast", 1,
                        p -> driedGhastPicked.applyAsInt(p)
                                + p.getStats().getValue(Stats.ITEM_CRAFTED.get(Items.DRIED_GHAST))));
        add(PetType.WARDEN, req("task.mcpets.kill_a_warden", 1, bossKilled(EntityTypes.WARDEN)));
        add(PetType.ZOMBIE, req("task.mcpets.kill_zombies", 50, killed(EntityTypes.ZOMBIE)));
        add(PetType.ENDERMITE, req("task.mcpets.throw_ender_pearls", 16, used(Items.ENDER_PEARL)));
        add(PetType.ALLAY, req("task.mcpets.give_allays_an_item", 3, counter(GIVE_ALLAY)));
        add(PetType.POLAR_BEAR, req("task.mcpets.mine_ice", 64, mined(Blocks.ICE, Blocks.PACKED_ICE, Blocks.BLUE_ICE)),
                req("task.mcpets.find_a_polar_bear", 1, counter(SEEN_POLAR_BEAR)));
        add(PetType.BLAZE, req("task.mcpets.kill_blazes", 50, killed(EntityTypes.BLAZE)));
        add(PetType.WITHER_SKELETON,
                req("task.mcpets.collect_a_wither_rose_grows_where_the_wither_kills_a_mob", 1,
                        picked(Items.WITHER_ROSE)),
                req("task.mcpets.kill_wither_skeletons", 50, killed(EntityTypes.WITHER_SKELETON)));
        add(PetType.SILVERFISH,
                req("task.mcpets.mine_stone", 1024,
                        mined(Blocks.STONE, Blocks.COBBLESTONE, Blocks.GRANITE, Blocks.DIORITE, Blocks.ANDESITE,
                                Blocks.TUFF, Blocks.DEEPSLATE, Blocks.COBBLED_DEEPSLATE)));
        // Yields 0 only when the kill_dragon advancement is missing and the DRAGON_FIGHT counter
        // is not positive. Either one alone gives 1.
        add(PetType.ENDERMAN,
                req("task.mcpets.defeat_the_ender_dragon", 1,
                        p -> !advancementDone(p, "end/kill_dragon") && PetManager.data(p).counter(DRAGON_FIGHT) <= 0
                                ? 0 : 1),
                req("task.mcpets.kill_endermen", 25, killed(EntityTypes.ENDERMAN)));
        add(PetType.PIGLIN_BRUTE,
                req("task.mcpets.loot_a_bastion_chest", 1, p -> advancementDone(p, "nether/loot_bastion") ? 1 : 0),
                req("task.mcpets.defeat_a_piglin_brute", 1, killed(EntityTypes.PIGLIN_BRUTE)),
                req("task.mcpets.barter_with_piglins", 128, counter(BARTER)));
        add(PetType.BEE, req("task.mcpets.breed_bees", 5, counter(BRED + "bee")));
        add(PetType.MOOSHROOM, req("task.mcpets.milk_mushroom_stew_from_mooshrooms", 2, counter(MILK_MOOSHROOM)));
        add(PetType.VILLAGER,
                req("task.mcpets.cure_a_zombie_villager", 1,
                        p -> advancementDone(p, "story/cure_zombie_villager") ? 1 : 0),
                req("task.mcpets.win_a_raid", 1, p -> advancementDone(p, "adventure/hero_of_the_village") ? 1 : 0));
        add(PetType.SLIME, req("task.mcpets.defeat_a_big_slime", 1, counter(KILLED_BIG_SLIME)),
                req("task.mcpets.have_32_slimeballs_in_your_inventory", 32, inInventory(Items.SLIME_BALL)));
    }

    private PetUnlocks() {}

    /**
     * If the same pet type is added twice, the later call replaces the earlier list.
     */
    private static void add(PetType t, Req... r) { REQS.put(t, List.of(r)); }

    private static Req req(String label, int goal, ToIntFunction<ServerPlayer> value) {
        return new Req(label, goal, value);
    }

    public static List<Req> requirements(PetType t) {
        return REQS.getOrDefault(t, List.of());
    }

    // ---- value extractors ----------------------------------------------

    private static java.util.function.ToIntFunction<net.minecraft.server.level.ServerPlayer> picked(net.minecraft.world.item.Item... it) {
        return PetGates.pickedNotSelf(it);
    }

    private static java.util.function.ToIntFunction<net.minecraft.server.level.ServerPlayer> used(net.minecraft.world.item.Item... it) {
        return p -> {
            int n = 0;
            // Sums the use stat over all given items. For example, 30 eggs, 20 brown eggs and 12
            // blue eggs give 62, two short of the chicken goal.
            for (net.minecraft.world.item.Item i : it) n += p.getStats().getValue(net.minecraft.stats.Stats.ITEM_USED.get(i));
            return n;
        };
    }

    private static java.util.function.ToIntFunction<net.minecraft.server.level.ServerPlayer> mined(net.minecraft.world.level.block.Block... b) {
        return PetGates.minedNotSelf(b);
    }

    private static java.util.function.ToIntFunction<net.minecraft.server.level.ServerPlayer> killed(net.minecraft.world.entity.EntityType<?> t) {
        return p -> p.getStats().getValue(net.minecraft.stats.Stats.ENTITY_KILLED.get(t));
    }

    /** Kills of the boss or the recorded boss-fight counter, whichever is higher. */
    private static java.util.function.ToIntFunction<net.minecraft.server.level.ServerPlayer> bossKilled(net.minecraft.world.entity.EntityType<?> t) {
        // The key is built once, when the extractor is created, rather than on every evaluation.
        String key = BOSS_FIGHT + net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(t).getPath();
        // Taking the higher of the two values means either source alone can meet the goal. For
        // example, 0 kills and a counter of 1 still give 1.
        return p -> Math.max(p.getStats().getValue(net.minecraft.stats.Stats.ENTITY_KILLED.get(t)),
                PetManager.data(p).counter(key));
    }

    private static java.util.function.ToIntFunction<net.minecraft.server.level.ServerPlayer> custom(net.minecraft.resources.Identifier stat) {
        return p -> p.getStats().getValue(net.minecraft.stats.Stats.CUSTOM.get(stat));
    }

    /** Summed stat values, converted to meters: custom stats are tracked in centimeters. */
    private static java.util.function.ToIntFunction<net.minecraft.server.level.ServerPlayer> meters(
            net.minecraft.resources.Identifier... stats) {
        return p -> {
            // A long accumulator keeps the sum of several int stats from overflowing before the
            // division. The cast back to int is clamped at Integer.MAX_VALUE.
            long cm = 0;
            for (net.minecraft.resources.Identifier s : stats) {
                cm += p.getStats().getValue(net.minecraft.stats.Stats.CUSTOM.get(s));
            }
            // For example, 734,250 cm walked plus 265,750 cm sprinted makes 1,000,000 cm, which
            // gives 10000 m. Any remainder below one meter is dropped.
            return (int) Math.min(Integer.MAX_VALUE, cm / 100);
        };
    }

    private static java.util.function.ToIntFunction<net.minecraft.server.level.ServerPlayer> counter(String name) {
        return p -> PetManager.data(p).counter(name);
    }

    private static java.util.function.ToIntFunction<net.minecraft.server.level.ServerPlayer> inInventory(net.minecraft.world.item.Item item) {
        return p -> {
            int n = 0;
            net.minecraft.world.entity.player.Inventory inv = p.getInventory();
            // Walks every container slot and adds the stack sizes of matching items. For example,
            // stacks of 20 and 12 bones give 32.
            for (int i = 0; i < inv.getContainerSize(); i++) {
                if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
            }
            return n;
        };
    }

    private static int tamedWolf(net.minecraft.server.level.ServerPlayer p) {
        var prog = progress(p, net.minecraft.resources.Identifier.withDefaultNamespace("husbandry/whole_pack"));
        // Any single completed criterion counts, so the player does not have to finish the whole
        // advancement.
        return prog != null && prog.getCompletedCriteria().iterator().hasNext() ? 1 : 0;
    }

    private static int tamedCat(net.minecraft.server.level.ServerPlayer p) {
        var prog = progress(p, net.minecraft.resources.Identifier.withDefaultNamespace("husbandry/complete_catalogue"));
        return prog != null && prog.getCompletedCriteria().iterator().hasNext() ? 1 : 0;
    }

    private static int visitedJungle(net.minecraft.server.level.ServerPlayer p) {
        var prog = progress(p, net.minecraft.resources.Identifier.withDefaultNamespace("adventure/adventuring_time"));
        if (prog == null) return 0;
        // Visiting any one of these three biome criteria is enough. The loop returns on the first
        // criterion that is done.
        for (String c : List.of("minecraft:jungle", "minecraft:sparse_jungle", "minecraft:bamboo_jungle")) {
            var cp = prog.getCriterion(c);
            if (cp != null && cp.isDone()) return 1;
        }
        return 0;
    }

    private static boolean advancementDone(net.minecraft.server.level.ServerPlayer p, String path) {
        var prog = progress(p, net.minecraft.resources.Identifier.withDefaultNamespace(path));
        return prog != null && prog.isDone();
    }

    private static net.minecraft.advancements.AdvancementProgress progress(
            net.minecraft.server.level.ServerPlayer p, net.minecraft.resources.Identifier id) {
        // When the server has no advancement with this id, the method returns null. Every caller
        // here treats null as 0 or false.
        var holder = p.level().getServer().getAdvancements().get(id);
        return holder == null ? null : p.getAdvancements().getOrStartProgress(holder);
    }

    // ---- evaluation / award --------------------------------------------

    public static boolean complete(ServerPlayer p, PetType t) {
        for (Req r : requirements(t)) {
            // Stops at the first requirement below its goal. A pet with an empty requirement list
            // counts as complete.
            if (r.current(p) < r.goal()) return false;
        }
        return true;
    }

    /** Run passive detection and unlock anything newly completed. */
    public static void check(ServerPlayer p) {
        PetData d = PetManager.data(p);
        // The area scan runs only until the first sighting is recorded, and the counter then stays
        // nonzero, so later calls skip it.
        if (d.counter(SEEN_POLAR_BEAR) == 0) {
            // A pet polar bear near the player doesn't count as finding one.
            if (!p.level().getEntitiesOfClass(net.minecraft.world.entity.animal.polarbear.PolarBear.class,
                    p.getBoundingBox().inflate(16), b -> !de.norteno.pet.PetManager.isPet(b)).isEmpty()) {
                d.addCounter(SEEN_POLAR_BEAR, 1);
            }
        }
        // A single call can unlock several pets if several became complete at once.
        for (PetType t : PetType.ALL) {
            if (!d.owns(t) && complete(p, t)) {
                PetManager.unlock(p, t);
            }
        }
    }

    /** Throttle: true at most once per {@code ticks} for this player, entity and key. */
    private static final java.util.Map<String, Long> RECENT = new java.util.HashMap<>();

    public static boolean fresh(ServerPlayer p, net.minecraft.world.entity.Entity e, String key, int ticks) {
        long now = p.level().getGameTime();
        // The key joins the player UUID, the entity UUID and the caller's key, so each combination
        // is throttled separately.
        String k = p.getUUID() + "|" + e.getUUID() + "|" + key;
        // The map stores an expiry tick. For example, a call at tick 100 with ticks 20 stores 120,
        // so a call at 119 returns false and a call at 120 returns true again.
        if (now < RECENT.getOrDefault(k, 0L)) return false;
        // Once the map holds more than 4096 entries, entries whose expiry is already past are
        // removed before the new one is stored.
        if (RECENT.size() > 4096) RECENT.values().removeIf(t -> t < now);   // bound memory
        RECENT.put(k, now + ticks);
        return true;
    }

    /** Drop the transient throttle state. */
    public static void clearAll() { RECENT.clear(); }

    /** Increment an earned counter and re-check unlocks. */
    public static void count(ServerPlayer p, String counter) { count(p, counter, 1); }

    public static void count(ServerPlayer p, String counter, int by) {
        // The counter is incremented first, so that both the PetGates event and check see the new
        // value.
        PetManager.data(p).addCounter(counter, by);
        de.norteno.pet.PetGates.event(p, counter, by);
        check(p);
    }

    /** Award the "unlock" criterion of the pet's advancement. */
    public static void award(ServerPlayer p, PetType t) {
        // The advancement id is the mod namespace plus pets/ and the pet's id. If the server has
        // no such advancement, nothing is awarded.
        var holder = p.level().getServer().getAdvancements().get(de.norteno.NorteNo.id("pets/" + t.id));
        if (holder != null) p.getAdvancements().award(holder, "unlock");
    }

    /** Revoke the "unlock" criterion of the pet's advancement. */
    public static void revoke(ServerPlayer p, PetType t) {
        var holder = p.level().getServer().getAdvancements().get(de.norteno.NorteNo.id("pets/" + t.id));
        // As with award, the call is a no-op when the advancement is not loaded.
        if (holder != null) p.getAdvancements().revoke(holder, "unlock");
    }

    /**
     * Requirement progress for every still-locked pet, as (label, current, goal). Labels are
     * translation keys.
     */
    public static List<de.norteno.net.Network.Locked> lockedProgress(ServerPlayer p) {
        PetData d = PetManager.data(p);
        List<de.norteno.net.Network.Locked> out = new ArrayList<>();
        for (PetType t : PetType.ALL) {
            // Only unowned pets are listed. A pet that is already complete but not yet unlocked
            // still appears here until check runs.
            if (d.owns(t)) continue;
            List<de.norteno.net.Network.ReqState> reqs = new ArrayList<>();
            for (Req r : requirements(t)) {
                // current is clamped to the goal, so the client never receives a value above it.
                reqs.add(new de.norteno.net.Network.ReqState(r.label(), r.current(p), r.goal()));
            }
            Guild.Rank need = Guild.neededRank(p.level().getServer(), d, t);
            // A null needed rank is sent as -1. Otherwise the rank's ordinal is sent.
            out.add(new de.norteno.net.Network.Locked(t.id, reqs, need == null ? -1 : need.ordinal()));
        }
        return out;
    }
}
