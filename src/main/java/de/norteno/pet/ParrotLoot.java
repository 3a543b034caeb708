/*
 * Loads the parrot loot settings into static fields and draws single item stacks from them for a
 * player. The settings come from a JSON file in the config directory, or from the bundled resource
 * when that file does not exist. roll asks rollOnce for a stack and rerolls precious results once
 * this period's precious item has been handed out, using a counter in the player's pet data.
 * rollOnce uses the first matching loot zone from poolAt with probability localShare and otherwise
 * the general list, and pick chooses an entry through a weight window that the perk band slides
 * along the list. Until load succeeds, the default windows apply and both lists are empty, so
 * rolls return an empty stack.
 */
package de.norteno.pet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.norteno.NorteNo;
import de.norteno.compat.Compat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Configurable Parrot loot (bundled norteno/parrot_loot.json or a config
 * override). A configurable weight window over a band-ordered loot table (far
 * end = most valuable): good-tier items are likely at the start, treasure
 * needs a perk band. In loot zones (structures, biomes, ...) the zone's
 * own table is used with a preference instead of an exclusive list.
 */
public final class ParrotLoot {
    /**
     * A stack size range from min to max inclusive; when the JSON omits max it equals min.
     */
    record Entry(Item item, int min, int max) {}
    /** biome/structure ids with '#' prefix = tag */
    record Pool(String id, List<String> structures, List<String> biomes,
            String dimension, Integer maxY, List<Entry> items) {}

    /**
     * Weight per window slot; the array length caps how many consecutive entries can be picked.
     * The default stays when the JSON has no "window" key.
     */
    private static int[] window = {30, 10, 10, 10, 10, 10, 10, 4, 4, 1, 1};
    private static int[] localWindow = {40, 25, 15, 10, 6, 4};
    /**
     * Caps band() and is the divisor that maps a band to a window start in pick.
     */
    private static int maxBand = 10;
    /**
     * Probability in [0,1) checks that a roll uses the zone's own table when the player stands in
     * a zone with items.
     */
    private static double localShare = 0.5;
    private static List<Entry> general = List.of();
    private static List<Pool> pools = List.of();

    private ParrotLoot() {}

    /**
     * Any exception is logged, not thrown, so a broken file leaves the previous settings in use.
     * Because parse assigns fields one after another, a failure partway through can leave the
     * earlier fields updated and the later ones unchanged.
     */
    public static void load() {
        var override = NorteNo.configFile("pet-companions-parrot-loot.json", "mcpets-parrot-loot.json");
        try {
            JsonObject root;
            if (Files.exists(override)) {
                try (var r = Files.newBufferedReader(override,
                        StandardCharsets.UTF_8)) {
                    root = JsonParser.parseReader(r).getAsJsonObject();
                }
                NorteNo.LOGGER.info("Pet Companions: parrot loot from {}", override);
            } else {
                try (InputStream in = ParrotLoot.class.getResourceAsStream("/norteno/parrot_loot.json");
                        Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    root = JsonParser.parseReader(r).getAsJsonObject();
                }
            }
            parse(root);
        } catch (Exception e) {
            NorteNo.LOGGER.error("Pet Companions: could not load parrot loot", e);
        }
    }

    private static void parse(JsonObject root) {
        if (root.has("window")) window = ints(root.getAsJsonArray("window"));
        if (root.has("local_window")) localWindow = ints(root.getAsJsonArray("local_window"));
        // Unlike the two windows, these reset to their defaults when the key is absent, so a
        // reload cannot keep old values for them.
        maxBand = root.has("max_band") ? root.get("max_band").getAsInt() : 10;
        localShare = root.has("local_share") ? root.get("local_share").getAsDouble() : 0.5;
        // "general" and "local" are required; if either is missing, iterating the null array
        // throws and load catches it.
        general = entries(root.getAsJsonArray("general"));
        var ps = new ArrayList<Pool>();
        for (JsonElement e : root.getAsJsonArray("local")) {
            var o = e.getAsJsonObject();
            ps.add(new Pool(o.get("id").getAsString(),
                    strings(o, "structures"), strings(o, "biomes"),
                    o.has("dimension") ? o.get("dimension").getAsString() : null,
                    o.has("max_y") ? o.get("max_y").getAsInt() : null,
                    entries(o.getAsJsonArray("items"))));
        }
        // Order is kept from the file and matters, because poolAt returns the first zone that
        // matches.
        pools = List.copyOf(ps);
    }

    private static int[] ints(JsonArray a) {
        int[] out = new int[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsInt();
        return out;
    }

    private static List<String> strings(JsonObject o, String key) {
        var out = new ArrayList<String>();
        if (o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsString());
        return List.copyOf(out);
    }

    private static List<Entry> entries(JsonArray arr) {
        var out = new ArrayList<Entry>();
        for (JsonElement e : arr) {
            var o = e.getAsJsonObject();
            var item = BuiltInRegistries.ITEM.getValue(Identifier.parse(o.get("item").getAsString()));
            // Unknown ids resolve to air here; they are skipped with a warning, so later entries
            // move up one index in the band-ordered list.
            if (item == Items.AIR) {
                NorteNo.LOGGER.warn("Pet Companions: unknown parrot loot item {}", o.get("item").getAsString());
                continue;
            }
            int min = o.has("min") ? o.get("min").getAsInt() : 1;
            // min is not checked against max; rollOnce clamps the spread to at least 1, so max
            // below min always yields min.
            out.add(new Entry(item, min, o.has("max") ? o.get("max").getAsInt() : min));
        }
        return List.copyOf(out);
    }

    /** the perk band for a level: +1 per 10 levels, capped */
    static int band(int perkLevel) {
        // Example: level 37 gives 37/10 = 3; a negative level gives 0; level 250 gives 25, capped
        // to maxBand 10.
        return Math.min(maxBand, Math.max(0, perkLevel) / 10);
    }

    // the precious top items (netherite scrap, golden apples, diamonds, trims...)
    // can appear at most once per PRECIOUS_PERIOD
    private static final Set<Item> PRECIOUS = Set.of(
            Items.NETHERITE_SCRAP, Items.ENCHANTED_GOLDEN_APPLE,
            Items.ANCIENT_DEBRIS, Items.TOTEM_OF_UNDYING,
            Items.HEART_OF_THE_SEA, Items.WITHER_SKELETON_SKULL, Items.OMINOUS_TRIAL_KEY,
            Items.DIAMOND, Items.ECHO_SHARD, Items.SHULKER_SHELL);

    /**
     * Holds the period index plus one, so an absent counter (0) never equals the value stored for
     * period 0.
     */
    private static final String PRECIOUS_DAY = "parrot_precious_hour"; // kept as "day": now stores the hour
    /** length of one precious period in game ticks */
    private static final long PRECIOUS_PERIOD = 72_000L;

    private static boolean precious(ItemStack s) {
        if (PRECIOUS.contains(s.getItem())) return true;
        // armor trim smithing templates count as precious too
        var key = BuiltInRegistries.ITEM.getKey(s.getItem());
        return key.getPath().endsWith("_armor_trim_smithing_template");
    }

    /** one loot roll; a precious item is handed out at most once per period,
     *  further precious rolls are rerolled */
    static ItemStack roll(ServerPlayer p, int perkLevel) {
        var d = PetManager.data(p);
        // drop the old day-based counter
        d.counters.remove("parrot_precious_day");
        // Index of the current period in world game time; players in the same world share the
        // period boundaries.
        int hour = (int) (p.level().getGameTime() / PRECIOUS_PERIOD);
        // At most eight draws; a non-precious draw ends the loop at once.
        for (int attempt = 0; attempt < 8; attempt++) {
            ItemStack s = rollOnce(p, perkLevel);
            if (!precious(s)) return s;
            // A precious item is given if the counter holds any value other than this period's
            // marker, including a marker from an older period, and the marker is then updated.
            if (d.counter(PRECIOUS_DAY) != hour + 1) {
                d.counters.put(PRECIOUS_DAY, hour + 1);
                return s;
            }
        }
        return ItemStack.EMPTY; // only precious rolls and this period's one is taken: nothing
    }

    private static ItemStack rollOnce(ServerPlayer p, int perkLevel) {
        RandomSource rnd = p.getRandom();
        var local = poolAt(p.level(), p.blockPosition());
        List<Entry> list; int[] w;
        // Because of the short-circuit, the random double is only drawn when a zone with items
        // applies.
        if (local != null && !local.items.isEmpty() && rnd.nextDouble() < localShare) {
            list = local.items; w = localWindow;
        } else {
            list = general; w = window;
        }
        if (list.isEmpty()) return ItemStack.EMPTY;
        var e = pick(list, w, band(perkLevel), rnd);
        // Example: min 2, max 5 gives nextInt(4), so 2 to 5 items.
        return new ItemStack(e.item, e.min + rnd.nextInt(Math.max(1, e.max - e.min + 1)));
    }

    /** fixed-size weight window over the tier-sorted list; the perk band slides it
     *  from the start toward the end of the list */
    private static Entry pick(List<Entry> list, int[] w, int band, RandomSource rnd) {
        int slots = Math.min(w.length, list.size());
        // Example: 20 entries, 11 weights, band 5, maxBand 10: start = 9*5/10 = 4. At band 10,
        // start is 9 and the window ends on the last entry. When the list is shorter than the
        // window, start is always 0 and only the first weights are used.
        int start = (list.size() - slots) * band / Math.max(1, maxBand);
        int total = 0;
        for (int i = 0; i < slots; i++) total += w[i];
        // Example with the default window: total 100, and r in 0..29 selects slot 0. An all-zero
        // window gives total 0, nextInt(1) returns 0, no slot matches, and the first windowed
        // entry is returned.
        int r = rnd.nextInt(Math.max(1, total));
        for (int i = 0; i < slots; i++) {
            r -= w[i];
            if (r < 0) return list.get(start + i);
        }
        return list.get(start);
    }

    /** the first loot zone whose structure, dimension and optional biome/depth conditions match */
    static Pool poolAt(ServerLevel level, BlockPos pos) {
        var biome = level.getBiome(pos);
        for (var pool : pools) {
            if (pool.dimension != null
                    && !level.dimension().identifier().equals(Identifier.parse(pool.dimension))) continue;
            // max_y is inclusive: a block exactly at that height still matches.
            if (pool.maxY != null && pos.getY() > pool.maxY) continue;
            if (!pool.biomes.isEmpty() && !matchesBiome(biome, pool.biomes)) continue;
            if (pool.structures.isEmpty() || insideStructure(level, pos, pool.structures)) return pool;
        }
        return null;
    }

    private static boolean matchesBiome(Holder<Biome> biome,
            List<String> ids) {
        for (String s : ids) {
            // Entries starting with '#' are tested as biome tags, the others as single biome ids;
            // one match is enough.
            boolean ok = s.startsWith("#")
                    ? biome.is(TagKey.create(
                    Registries.BIOME, Identifier.parse(s.substring(1))))
                    : biome.is(Identifier.parse(s));
            if (ok) return true;
        }
        return false;
    }

    private static boolean insideStructure(ServerLevel level, BlockPos pos, List<String> ids) {
        var reg = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (String s : ids) {
            HolderSet<Structure> set;
            if (s.startsWith("#")) {
                var tag = TagKey.<Structure>create(
                        Registries.STRUCTURE, Identifier.parse(s.substring(1)));
                var named = reg.get(tag);
                // Unknown tags or structure ids are skipped without a warning.
                if (named.isEmpty()) continue;
                set = named.get();
            } else {
                var holder = reg.get(ResourceKey.<Structure>create(
                        Registries.STRUCTURE, Identifier.parse(s)));
                if (holder.isEmpty()) continue;
                set = HolderSet.direct(holder.get());
            }
            // The position test for the resolved set is delegated to Compat; the first structure
            // entry that contains the position ends the search.
            if (Compat.isInStructure(level, pos, set)) return true;
        }
        return false;
    }
}
