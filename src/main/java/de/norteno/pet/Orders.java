/*
 * Keeps a per-player board of daily delivery orders in a persistent attachment that is copied on
 * death, and pays for finished orders in marks and emeralds. Tier definitions and the mark
 * exchange rate come from a bundled orders.json; a config-directory file replaces them entirely
 * when it parses. board() lazily rebuilds the board when the day number changes, carrying over
 * partly delivered orders and searching rescues, then lets RescueOrders adjust it. deliver and
 * reroll both call board() first, write a new immutable Board back and push it to the client. The
 * tiers list stays empty until load() runs.
 */
package de.norteno.pet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.norteno.ModItems;
import de.norteno.NorteNo;
import de.norteno.net.Network;

import java.io.InputStream;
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

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.gamerules.GameRules;

/** Daily delivery orders on the player's board, paid in marks. */
public final class Orders {
    private Orders() {
    }

    /**
     * Tier indices select entries of the tiers list, so their meaning follows the order of the
     * "tiers" array in orders.json: EASY is the first entry.
     */
    public static final int EASY = 0, MEDIUM = 1, HARD = 2;

    /** A rescue order for {@code animal} at {@code (x,y,z)}; an empty {@code animal} means no rescue.
     *  {@code bx/by/bz/bdim} is the board position, {@code cx/cz/radius} the search area. */
    public record Rescue(String animal, String owner, int x, int y, int z, String entity, int state, boolean guarded,
                          String id, int bx, int by, int bz, String bdim, int cx, int cz, int radius, int map) {
        /**
         * Short form with no id, no board position and map -1. The search-area centre starts at
         * the rescue's own x/z with radius 0.
         */
        public Rescue(String animal, String owner, int x, int y, int z, String entity, int state, boolean guarded) {
            this(animal, owner, x, y, z, entity, state, guarded, "", 0, 0, 0, "", x, z, 0, -1);
        }

        /**
         * The empty animal makes active() false. Orders without a rescue carry this value, and the
         * order codec uses it when "rescue" is missing.
         */
        static final Rescue NONE = new Rescue("", "", 0, 0, 0, "", 0, false);
        /**
         * Holds sixteen fields, the most a single RecordCodecBuilder group takes, so "map" lives
         * in CODEC below. Decoded values get map -1 here until CODEC overwrites it. Note that
         * cx/cz default to 0 here, not to x/z as in the short constructor.
         */
        private static final MapCodec<Rescue> BASE = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("animal").forGetter(Rescue::animal),
                Codec.STRING.optionalFieldOf("owner", "").forGetter(Rescue::owner),
                Codec.INT.optionalFieldOf("x", 0).forGetter(Rescue::x),
                Codec.INT.optionalFieldOf("y", 0).forGetter(Rescue::y),
                Codec.INT.optionalFieldOf("z", 0).forGetter(Rescue::z),
                Codec.STRING.optionalFieldOf("entity", "").forGetter(Rescue::entity),
                Codec.INT.optionalFieldOf("state", 0).forGetter(Rescue::state),
                Codec.BOOL.optionalFieldOf("guarded", false).forGetter(Rescue::guarded),
                Codec.STRING.optionalFieldOf("id", "").forGetter(Rescue::id),
                Codec.INT.optionalFieldOf("bx", 0).forGetter(Rescue::bx),
                Codec.INT.optionalFieldOf("by", 0).forGetter(Rescue::by),
                Codec.INT.optionalFieldOf("bz", 0).forGetter(Rescue::bz),
                Codec.STRING.optionalFieldOf("bdim", "").forGetter(Rescue::bdim),
                Codec.INT.optionalFieldOf("cx", 0).forGetter(Rescue::cx),
                Codec.INT.optionalFieldOf("cz", 0).forGetter(Rescue::cz),
                Codec.INT.optionalFieldOf("radius", 0).forGetter(Rescue::radius))
                .apply(i, (a, o, x, y, z, e, s, g, id, bx, by, bz, bdim, cx, cz, rad) ->
                        new Rescue(a, o, x, y, z, e, s, g, id, bx, by, bz, bdim, cx, cz, rad, -1)));
        /**
         * Encodes the whole record through BASE via the identity getter, adds "map" with default
         * -1, and rebuilds by calling withMap on the BASE result.
         */
        static final Codec<Rescue> CODEC = RecordCodecBuilder.create(i -> i.group(BASE.forGetter(r -> r),
                Codec.INT.optionalFieldOf("map", -1).forGetter(Rescue::map))
                .apply(i, Rescue::withMap));

        /**
         * Only the block position; the board's dimension is kept separately as the identifier
         * string bdim.
         */
        public BlockPos board() {
            return new BlockPos(bx, by, bz);
        }

        public boolean active() {
            return !animal.isEmpty();
        }

        /**
         * Replaces the position, entity UUID string, state and guarded flag. Id, board, search
         * area and map are kept.
         */
        Rescue with(int x, int y, int z, String e, int s, boolean g) {
            return new Rescue(animal, owner, x, y, z, e, s, g, id, bx, by, bz, bdim, cx, cz, radius, map);
        }

        Rescue withId(String i) {
            return new Rescue(animal, owner, x, y, z, entity, state, guarded, i, bx, by, bz, bdim, cx, cz, radius, map);
        }

        Rescue withArea(int centerX, int centerZ, int r) {
            return new Rescue(animal, owner, x, y, z, entity, state, guarded, id, bx, by, bz, bdim, centerX, centerZ, r, map);
        }

        /**
         * Stores the dimension as its identifier string so it survives the string-based codec.
         */
        Rescue withBoard(GlobalPos gp) {
            return new Rescue(animal, owner, x, y, z, entity, state, guarded, id,
                    gp.pos().getX(), gp.pos().getY(), gp.pos().getZ(), gp.dimension().identifier().toString(),
                    cx, cz, radius, map);
        }

        Rescue withMap(int m) {
            return new Rescue(animal, owner, x, y, z, entity, state, guarded, id, bx, by, bz, bdim, cx, cz, radius, m);
        }
    }

    /** One order: deliver {@code count} of {@code item}; pays {@code marks}/{@code emeralds} when full. */
    public record Order(int tier, String item, int count, int delivered, String area, int marks, int emeralds,
                         boolean done, Rescue rescue) {
        public Order(int tier, String item, int count, int delivered, String area, int marks, int emeralds, boolean done) {
            this(tier, item, count, delivered, area, marks, emeralds, done, Rescue.NONE);
        }

        /**
         * Missing fields decode to defaults: delivered 0, area "", marks 1, emeralds 0, not done,
         * no rescue.
         */
        static final Codec<Order> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("tier").forGetter(Order::tier),
                Codec.STRING.fieldOf("item").forGetter(Order::item),
                Codec.INT.fieldOf("count").forGetter(Order::count),
                Codec.INT.optionalFieldOf("delivered", 0).forGetter(Order::delivered),
                Codec.STRING.optionalFieldOf("area", "").forGetter(Order::area),
                Codec.INT.optionalFieldOf("marks", 1).forGetter(Order::marks),
                Codec.INT.optionalFieldOf("emeralds", 0).forGetter(Order::emeralds),
                Codec.BOOL.optionalFieldOf("done", false).forGetter(Order::done),
                Rescue.CODEC.optionalFieldOf("rescue", Rescue.NONE).forGetter(Order::rescue))
                .apply(i, Order::new));

        /**
         * Turns the stored registry key string back into an Item, the inverse of key().
         */
        public Item itemType() {
            return BuiltInRegistries.ITEM.getValue(Identifier.parse(item));
        }

        /**
         * Clamps progress so delivered never exceeds count and derives done from it. For example,
         * count 10, delivered 7 and amount 5 gives d = min(10, 12) = 10, and done becomes true.
         */
        Order deliver(int amount) {
            int d = Math.min(count, delivered + amount);
            return new Order(tier, item, count, d, area, marks, emeralds, d >= count, rescue);
        }

        Order withRescue(Rescue r) {
            return new Order(tier, item, count, delivered, area, marks, emeralds, done, r);
        }

        /**
         * Moves only the rescue position and keeps its entity, state and guarded flag.
         */
        public Order withRescueForTest(int x, int y, int z) {
            return withRescue(rescue.with(x, y, z, rescue.entity(), rescue.state(), rescue.guarded()));
        }
    }

    /** The player's board: a set of orders, re-rolled when a new day begins. */
    public record Board(long issued, boolean rerolled, List<Order> orders) {
        static final Codec<Board> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.optionalFieldOf("issued", 0L).forGetter(Board::issued),
                Codec.BOOL.optionalFieldOf("rerolled", false).forGetter(Board::rerolled),
                Order.CODEC.listOf().optionalFieldOf("orders", List.of()).forGetter(Board::orders))
                .apply(i, Board::new));
        /**
         * No orders and issued 0; board() treats an empty order list as needing a fresh roll.
         */
        static final Board EMPTY = new Board(0, false, List.of());

        /**
         * Copies the list, replaces one slot and freezes the result. The index must be in range,
         * because ArrayList.set throws otherwise. Callers pass rerolled explicitly so they can
         * either keep the flag or set it.
         */
        Board with(int index, Order o, boolean rerolled) {
            List<Order> l = new ArrayList<>(orders);
            l.set(index, o);
            return new Board(issued, rerolled, List.copyOf(l));
        }
    }

    /**
     * Saved through Board.CODEC, starts as EMPTY, and is copied on death so the board survives a
     * respawn.
     */
    public static final AttachmentType<Board> BOARD = AttachmentRegistry.builder()
            .persistent(Board.CODEC)
            .initializer(() -> Board.EMPTY)
            .copyOnDeath()
            .buildAndRegister(NorteNo.id("orders"));

    /** A possible order item with a count range. */
    record Pool(Item item, int min, int max) {
    }

    /**
     * One parsed "tiers" entry. The rescueMin/rescueMax and find factors get defaults in parse()
     * when their JSON keys are absent.
     */
    record Tier(String id, int count, int marks, int emMin, int emMax, double findChance, double findFactor,
                List<Pool> items, double rescueChance, int rescueMarks, int rescueMin, int rescueMax,
                double findRare, double findVeryRare) {
    }

    /** Rescue range {min, max} for tier {@code t} (clamped) -- see {@link RescueOrders}. */
    static int[] rescueRange(int t) {
        // Clamps t into the list's index range: with three tiers, t = 5 reads index 2 and t = -1
        // reads index 0.
        Tier tier = tiers.get(Math.max(0, Math.min(tiers.size() - 1, t)));
        return new int[]{tier.rescueMin(), tier.rescueMax()};
    }

    /**
     * Replaced wholesale by parse(); empty until a load succeeds.
     */
    private static List<Tier> tiers = List.of();
    /**
     * Length of one Minecraft day in ticks; both the clock-based and the game-time-based day
     * numbers divide by it.
     */
    static final long TICKS_PER_DAY = 24000L;
    /**
     * Emeralds per mark. Starts at 4, and parse() resets it to 4 when mark_value is absent.
     */
    private static int markValue = 4;

    /**
     * Loads the tiers before RescueOrders is initialised.
     */
    public static void init() {
        load();
        RescueOrders.init();
    }

    /** Rewrites one order on a board, if the index is valid. */
    static void set(ServerPlayer p, int index, Order o) {
        // Unlike board(), this neither rolls nor checks the day. An out-of-range index is silently
        // ignored.
        Board b = p.getAttachedOrCreate(BOARD);
        if (index >= 0 && index < b.orders().size()) p.setAttached(BOARD, b.with(index, o, b.rerolled()));
    }

    /** Pays out a completed order: marks (+ optional emeralds) and fanfare. */
    static void reward(ServerPlayer p, Order o) {
        Perks.give(p, new ItemStack(ModItems.EXPEDITION_MARK, o.marks()));
        if (o.emeralds() > 0) Perks.give(p, new ItemStack(Items.EMERALD, o.emeralds()));
        PetManager.msg(p, Component.translatable("msg.mcpets.orders.done", o.marks(), o.emeralds())
                .withStyle(ChatFormatting.GREEN));
        // Passing a null player to a server-level playSound sends the sound to everyone nearby,
        // including p.
        p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6F, 1.4F);
    }

    public static int markValue() {
        return markValue;
    }

    /** Marks for an emerald price: {@code ceil(price / markValue)}, at least 1. */
    public static int marksFor(int emeralds) {
        // Ceiling division: 10 emeralds at markValue 4 gives (10 + 3) / 4 = 3 marks, and 0
        // emeralds gives 3 / 4 = 0, raised to 1.
        return Math.max(1, (emeralds + markValue - 1) / markValue);
    }

    /** (Re)loads orders.json (with config-dir override). */
    public static void load() {
        // Stays null if the bundled file cannot be read or parsed.
        JsonObject root = null;
        // If the resource is missing, the stream is null and the InputStreamReader constructor
        // throws, which the catch below logs.
        try (InputStream in = Orders.class.getResourceAsStream("/norteno/orders.json");
             Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(r).getAsJsonObject();
        } catch (Exception e) {
            NorteNo.LOGGER.error("Pet Companions: could not load orders", e);
        }
        Path override = NorteNo.configFile("pet-companions-orders.json", "mcpets-orders.json");
        // When the override parses, it fully replaces the bundled definitions and the method
        // returns before the bundled root is used.
        if (Files.exists(override)) {
            try (Reader r = Files.newBufferedReader(override, StandardCharsets.UTF_8)) {
                parse(JsonParser.parseReader(r).getAsJsonObject());
                NorteNo.LOGGER.info("Pet Companions: orders from {}", override);
                return;
            } catch (Exception e) {
                NorteNo.LOGGER.error("Pet Companions: could not read {}, using built-in orders", override, e);
            }
        }
        // If both sources fail, tiers and markValue keep whatever an earlier load or the field
        // initialisers set.
        if (root != null) parse(root);
    }

    private static void parse(JsonObject root) {
        List<Tier> l = new ArrayList<>();
        // "tiers", "items", "emeralds", "id", "count" and "marks" are required. A missing one
        // throws, and load() catches and logs it.
        for (JsonElement te : root.getAsJsonArray("tiers")) {
            JsonObject t = te.getAsJsonObject();
            List<Pool> items = new ArrayList<>();
            // Each item entry is an array [id, min, max] giving the count range for plain orders.
            for (JsonElement ie : t.getAsJsonArray("items")) {
                JsonArray a = ie.getAsJsonArray();
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(a.get(0).getAsString()));
                // The ITEM registry defaults to air for unknown ids, so an unknown id is skipped
                // rather than becoming an air order.
                if (item == Items.AIR) {
                    NorteNo.LOGGER.warn("Pet Companions: unknown order item {}", a.get(0).getAsString());
                    continue;
                }
                items.add(new Pool(item, a.get(1).getAsInt(), a.get(2).getAsInt()));
            }
            JsonArray em = t.getAsJsonArray("emeralds");
            // Without rescue_range, the range defaults to 150..300.
            JsonArray range = t.has("rescue_range") ? t.getAsJsonArray("rescue_range") : null;
            // Optional keys: find_chance 0 disables find orders and rescue_chance 0 disables
            // rescues. rescue_marks falls back to marks, and every find factor defaults to 1.0.
            l.add(new Tier(t.get("id").getAsString(), t.get("count").getAsInt(), t.get("marks").getAsInt(),
                    em.get(0).getAsInt(), em.get(1).getAsInt(),
                    t.has("find_chance") ? t.get("find_chance").getAsDouble() : 0,
                    t.has("find_factor") ? t.get("find_factor").getAsDouble() : 1.0,
                    List.copyOf(items),
                    t.has("rescue_chance") ? t.get("rescue_chance").getAsDouble() : 0,
                    t.has("rescue_marks") ? t.get("rescue_marks").getAsInt() : t.get("marks").getAsInt(),
                    range == null ? 150 : range.get(0).getAsInt(),
                    range == null ? 300 : range.get(1).getAsInt(),
                    t.has("find_factor_rare") ? t.get("find_factor_rare").getAsDouble() : 1.0,
                    t.has("find_factor_very_rare") ? t.get("find_factor_very_rare").getAsDouble() : 1.0));
        }
        // Assigned only after the whole loop, so an exception inside a tier leaves the previous
        // tiers in place.
        tiers = List.copyOf(l);
        // Kept at least 1 so marksFor never divides by zero.
        markValue = root.has("mark_value") ? Math.max(1, root.get("mark_value").getAsInt()) : 4;
    }

    /** Current day number. */
    public static long day(ServerPlayer p) {
        // Always reads the overworld, whatever dimension the player is in.
        ServerLevel ov = p.level().getServer().overworld();
        return day(ov.getOverworldClockTime(), ov.getGameTime());
    }

    /** Day from the overworld clock or the game time, whichever is further along. */
    public static long day(long clock, long gameTime) {
        // For example, clock 30000 and gameTime 50000 give max(1, 2) = 2. Setting the clock back
        // cannot pull the day below gameTime / 24000.
        return Math.max(clock / TICKS_PER_DAY, gameTime / TICKS_PER_DAY);
    }

    /** The day's board, (re)rolled lazily once per day. */
    public static Board board(ServerPlayer p) {
        Board b = p.getAttachedOrCreate(BOARD);
        long day = day(p);
        // A board is rebuilt when it is empty or was issued on any other day number. The old
        // orders are passed along so fresh() can carry some over.
        if (b.orders().isEmpty() || b.issued() != day) {
            b = fresh(p, day, b.orders());
            p.setAttached(BOARD, b);
        }
        // The result is compared by reference: the attachment is rewritten only when RescueOrders
        // returns a different instance.
        Board lost = RescueOrders.applyLost(p, b);
        if (lost != b) {
            p.setAttached(BOARD, lost);
            b = lost;
        }
        return b;
    }

    /** Re-rolls the whole board from scratch at full count, clearing the re-roll flag.
     *  Rescue animals and cages of the old board are removed. */
    public static void reset(ServerPlayer p) {
        Board old = p.getAttachedOrCreate(BOARD);
        for (Order o : old.orders()) {
            RescueOrders.removeMaps(p, o.rescue());
            // The entity is stored as a UUID string; an empty string means no entity was spawned
            // for this rescue.
            if (o.rescue().entity().isEmpty()) continue;
            var id = UUID.fromString(o.rescue().entity());
            // Every server level is searched because the rescue animal may be in any dimension.
            for (ServerLevel level : p.level().getServer().getAllLevels()) {
                Entity e = level.getEntity(id);
                if (e != null) e.discard();
            }
            RescueCages.close(p.level().getServer(), id);
        }
        // Rolls with an empty previous list so nothing carries over, and rerolled starts false.
        p.setAttached(BOARD, fresh(p, day(p), List.of()));
        Network.sendOrders(p);
    }

    /** Seconds until the next day, by the same rollover rule {@link #day} uses. */
    public static int secondsLeft(ServerPlayer p) {
        ServerLevel ov = p.level().getServer().overworld();
        // ADVANCE_TIME decides whether the day clock moves, which changes which boundary ticksLeft
        // uses.
        boolean clockRuns = ov.getGameRules().get(GameRules.ADVANCE_TIME);
        // Adding 19 before dividing by 20 rounds up to whole seconds: 21 ticks shows as 2 s, 20
        // ticks as 1 s.
        return (int) ((ticksLeft(ov.getOverworldClockTime(), ov.getGameTime(), clockRuns) + 19) / 20);
    }

    /** Ticks until the next day boundary. While the clock advances, the nearest of the
     *  day-clock boundary and the game-time boundary wins; with a frozen clock only
     *  the game-time boundary applies. */
    public static long ticksLeft(long clock, long gameTime, boolean clockRuns) {
        // The next boundary is the start of the day after day(). With clock 47000 and gameTime
        // 30000, day = 1 and next = 48000, so left = 18000 and next - clock = 1000. A running
        // clock gives 1000; a frozen one gives 18000.
        long next = (day(clock, gameTime) + 1) * TICKS_PER_DAY;
        long left = next - gameTime;
        return clockRuns ? Math.min(left, next - clock) : left;
    }

    static Board fresh(ServerPlayer p, long day, List<Order> previous) {
        // Keep unfinished orders across the day change if partly delivered or with a rescue
        // in state 1. Finished orders are gone.
        List<Order> keep = new ArrayList<>();
        for (Order o : previous) if (!o.done() && (o.delivered() > 0 || o.rescue().state() == RescueOrders.SEARCHING)) keep.add(o);
        List<Order> l = new ArrayList<>();
        // Kept items seed the used set so newly rolled orders avoid them.
        Set<String> used = new HashSet<>();
        for (Order o : keep) used.add(o.item());
        // Tiers are filled in index order, with kept orders taking their tier's slots first. Kept
        // orders whose tier index is no longer in the list are dropped. If more orders are kept
        // than a tier's count, all of them stay.
        for (int t = 0; t < tiers.size(); t++) {
            final int tier = t;
            List<Order> kept = keep.stream().filter(o -> o.tier() == tier).toList();
            l.addAll(kept);
            for (int k = kept.size(); k < tiers.get(t).count(); k++) {
                // Only one rescue quest per board.
                boolean rescueFree = l.stream().noneMatch(o -> o.rescue().active())
                        && keep.stream().noneMatch(o -> o.rescue().active());
                // A null roll adds nothing, so the board can end up with fewer orders than the
                // tier counts.
                Order o = roll(p, t, used, rescueFree);
                if (o != null) {
                    used.add(o.item());
                    l.add(o);
                }
            }
        }
        // The board is stamped with the day it was rolled for, and the reroll flag is reset.
        return new Board(day, false, List.copyOf(l));
    }

    /** One roll for tier {@code tier}: a rescue quest, a find order from an unlocked area,
     *  or a plain item order -- each with its own chance, diverse by excluding {@code used}.
     *  A false {@code allowRescue} drops the rescue chance (one live quest per board). Null = none fit. */
    static Order roll(ServerPlayer p, int tier, Set<String> used, boolean allowRescue) {
        // The tier index is used unclamped here, so it must be within the tiers list.
        Tier def = tiers.get(tier);
        RandomSource rnd = p.getRandom();
        // Uniform in [emMin, emMax]: 2..5 gives 2 + nextInt(4). If emMax is below emMin, the bound
        // becomes 1 and the result is emMin.
        int emeralds = def.emMin() + rnd.nextInt(Math.max(1, def.emMax() - def.emMin() + 1));
        // The rescue draw consumes a random number only when rescues are allowed and the chance is
        // above zero.
        if (allowRescue && def.rescueChance() > 0 && rnd.nextDouble() < def.rescueChance())
            return RescueOrders.offer(tier, def.rescueMarks(), emeralds, rnd);
        // If the find roll yields nothing, the plain item order below is still tried.
        if (def.findChance() > 0 && rnd.nextDouble() < def.findChance()) {
            Order find = rollFind(p, tier, def, used, emeralds, rnd);
            if (find != null) return find;
        }
        List<Pool> pool = new ArrayList<>();
        // Prefers items not yet on the board. If every item is used, repeats are allowed rather
        // than returning nothing.
        for (Pool pl : def.items()) if (!used.contains(key(pl.item()))) pool.add(pl);
        if (pool.isEmpty()) pool = new ArrayList<>(def.items());
        if (pool.isEmpty()) return null;
        Pool pick = pool.get(rnd.nextInt(pool.size()));
        // Uniform count in [min, max]: min 8 and max 16 gives 8 + nextInt(9).
        int count = pick.min() + rnd.nextInt(Math.max(1, pick.max() - pick.min() + 1));
        // An empty area marks a plain order, as opposed to a find order.
        return new Order(tier, key(pick.item()), count, 0, "", def.marks(), emeralds, false);
    }

    /** A "find" order: an item one of the player's unlocked expedition areas yields at the
     *  reached explore stage. Very rare loot, loot with a {@code with} condition, already used
     *  items and emeralds are excluded. Null if nothing fits. */
    private static Order rollFind(ServerPlayer p, int tier, Tier def, Set<String> used,
                                  int emeralds, RandomSource rnd) {
        PetData d = PetManager.data(p);
        List<Expeditions.Target> areas = new ArrayList<>();
        for (Expeditions.Target t : Expeditions.targets()) if (Expeditions.unlocked(p, t)) areas.add(t);
        if (areas.isEmpty()) return null;
        // The area is picked before the loot is filtered. An area with no eligible loot returns
        // null even when another area would have fitted, and roll() then falls back to a plain
        // order.
        Expeditions.Target area = areas.get(rnd.nextInt(areas.size()));
        // Loot whose tier exceeds the player's explore stage in this area is left out.
        int stage = Expeditions.exploreStage(d, area);
        List<Expeditions.Loot> loot = new ArrayList<>();
        for (Expeditions.Loot l : area.loot()) if (!l.veryRare() && l.tier() <= stage && l.with().isEmpty()
                && !used.contains(key(l.item())) && l.item() != Items.EMERALD) loot.add(l);
        if (loot.isEmpty()) return null;
        Expeditions.Loot pick = loot.get(rnd.nextInt(loot.size()));
        // The count comes from the picked loot's own tier and max, and the order records the area
        // id.
        return new Order(tier, key(pick.item()), findCount(tier, pick.tier(), pick.max()), 0,
                area.id(), def.marks(), emeralds, false);
    }

    /** Count for a find order: the loot's max scaled by the tier's factor for the loot's
     *  rarity (from orders.json), at least 1. */
    public static int findCount(int tier, int lootTier, int lootMax) {
        Tier t = tiers.get(Math.max(0, Math.min(tiers.size() - 1, tier)));
        // Loot tier 4 or above uses the very-rare factor, tier 3 the rare factor, and anything
        // lower the base factor.
        double factor = lootTier >= 4 ? t.findVeryRare() : lootTier == 3 ? t.findRare() : t.findFactor();
        // lootMax 6 at factor 1.5 gives round(9.0) = 9. lootMax 1 at 0.3 gives round(0.3) = 0,
        // raised to 1.
        return Math.max(1, (int) Math.round(lootMax * factor));
    }

    private static String key(Item item) {
        // Produces the namespaced id string that Order.item stores and itemType() parses back.
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    /** Deliver from the player's inventory toward order slot {@code index}: partial
     *  deliveries count, oversupply stays in their inventory. */
    public static void deliver(ServerPlayer p, int index) {
        // Going through board() first means an order from a past day is replaced before the index
        // is used.
        Board b = board(p);
        if (index < 0 || index >= b.orders().size()) {
            return;
        }
        Order o = b.orders().get(index);
        if (o.done()) {
            return;
        }
        if (o.rescue().active()) {
            // Rescue orders are handled by RescueOrders.
            RescueOrders.act(p, index);
            return;
        }
        Item item = o.itemType();
        int have = count(p.getInventory(), item);
        // Capped at the outstanding amount, so extra items stay in the inventory.
        int take = Math.min(have, o.count() - o.delivered());
        // The order is not done at this point, so the outstanding amount is positive and take is
        // zero only when the player holds none of the item.
        if (take <= 0) {
            PetManager.msg(p, Component.translatable("msg.mcpets.orders.none",
                    new ItemStack(item).getHoverName()).withStyle(ChatFormatting.RED));
            return;
        }
        // Items are removed before the board is updated; count() has already confirmed that take
        // is available.
        remove(p.getInventory(), item, take);
        Order now = o.deliver(take);
        // Keeps the board's reroll flag unchanged.
        p.setAttached(BOARD, b.with(index, now, b.rerolled()));
        // Pays only on the delivery that completes the order. Later calls stop at the done check
        // above, so payment happens once.
        if (now.done()) {
            Perks.give(p, new ItemStack(ModItems.EXPEDITION_MARK, now.marks()));
            if (now.emeralds() > 0) Perks.give(p, new ItemStack(Items.EMERALD, now.emeralds()));
            PetManager.msg(p, Component.translatable("msg.mcpets.orders.done", now.marks(), now.emeralds())
                    .withStyle(ChatFormatting.GREEN));
            p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6F, 1.4F);
        } else {
            PetManager.msg(p, Component.translatable("msg.mcpets.orders.partial", take,
                    new ItemStack(item).getHoverName(), now.delivered(), now.count())
                    .withStyle(ChatFormatting.YELLOW));
            p.level().playSound(null, p.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.6F, 1.0F);
        }
        // Sends the updated board to the client for both partial and complete deliveries.
        Network.sendOrders(p);
    }

    /** Swaps order slot {@code index} for a fresh one - once per day, and only untouched
     *  orders (nothing delivered yet, no rescue started). */
    public static void reroll(ServerPlayer p, int index) {
        Board b = board(p);
        if (index < 0 || index >= b.orders().size()) {
            return;
        }
        Order o = b.orders().get(index);
        // One reroll per board; fresh() clears the flag when a new day's board is rolled.
        if (b.rerolled()) {
            PetManager.msg(p, Component.translatable("msg.mcpets.orders.reroll_used").withStyle(ChatFormatting.RED));
            return;
        }
        if (o.done() || o.delivered() > 0 || o.rescue().state() != RescueOrders.OFFERED) {
            PetManager.msg(p, Component.translatable("msg.mcpets.orders.reroll_started").withStyle(ChatFormatting.RED));
            return;
        }
        Set<String> used = new HashSet<>();
        // Includes the slot's own item, so the replacement differs from it unless the tier's pool
        // has to allow repeats.
        for (Order other : b.orders()) used.add(other.item());
        // A live rescue on another slot keeps the rescue chance off for the replacement.
        boolean otherRescue = false;
        // Only other slots are checked, so a rescue slot that has not started can be rerolled into
        // another rescue.
        for (int k = 0; k < b.orders().size(); k++)
            if (k != index && b.orders().get(k).rescue().active()) otherRescue = true;
        Order next = roll(p, o.tier(), used, !otherRescue);
        // With no replacement available, the board and the reroll flag stay untouched.
        if (next == null) return;
        // Spends the day's reroll by setting the flag.
        p.setAttached(BOARD, b.with(index, next, true));
        p.level().playSound(null, p.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.8F, 1.0F);
        Network.sendOrders(p);
    }

    public static int count(Inventory inv, Item item) {
        int n = 0;
        // Sums matching stacks across every slot the Inventory container exposes.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    /** Removes up to {@code amount} of the item. */
    public static void remove(Inventory inv, Item item, int amount) {
        // Walks the slots in order, shrinking matching stacks until the amount is met. If less is
        // available, it removes all that exists.
        for (int i = 0; i < inv.getContainerSize() && amount > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) {
                int take = Math.min(amount, s.getCount());
                s.shrink(take);
                amount -= take;
            }
        }
    }
}
