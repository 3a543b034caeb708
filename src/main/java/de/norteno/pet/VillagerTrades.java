/*
 * Builds the companion's daily trade list from a general catalogue and a per-biome catalogue, and
 * counts finished trades against per-period counters stored in the pet data. offers() seeds a
 * RandomSource from the player UUID and the current day, so the list stays the same all day, draws
 * general and biome posts, sorts them by price and stores them in OPEN and OPEN_SKIN. onTrade()
 * matches a trade result against the list that offers() last stored, so offers() must have run
 * first for that player. cleanup() runs at the start of each offers() call to drop stale counters,
 * and forget() clears the session maps.
 */
package de.norteno.pet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * Handel mit dem Begleiter.
 *
 * <p><b>Listenaufbau:</b> Jede Sitzung bietet {@code 2 + 2×(Level/10)} Posten
 * (max. 22), davon eine levelabhängige Zahl aus der Biom-Liste, der Rest aus den
 * allgemeinen Waren. Gewürfelt wird, welche Posten heute gelistet sind
 * (Seltenheit senkt die Listungschance, Level entsperrt Tiers).
 *
 * <p>Die gelisteten Posten werden nach aufsteigendem Preis sortiert angezeigt:
 * links günstige / normale Waren mit vielen Nutzungen, rechts teure / seltene
 * Waren mit wenigen Nutzungen.
 *
 * <p>Wirkungen: ab UPPER ein Geschenk an das Training (0,5 bei UPPER, sonst 1,0);
 * jeder Handel wird an die Advancements gemeldet.
 */
public final class VillagerTrades {

    /** Preisklasse; hoch = selten nutzbar. */
    enum Tier {
        /**
         * Weight only affects the draw: UPPER weighs 5 against 10 for the other tiers, so in a
         * pool holding one COMMON and one UPPER post the total is 15, a pick of 0–9 takes COMMON
         * and 10–14 takes UPPER.
         */
        COMMON(0, 1.00, 8, 1, 10),        // (minLevel, listChance, nutzungen, tage, Gewicht)
        UPPER(20, 0.60, 4, 1, 5),
        RARE(50, 0.45, 2, 1, 10),
        VERY_RARE(80, 0.30, 1, 2, 10);

        /**
         * limit and period are only read when the Trade's own value is ≤ 0. minLevel and chance
         * decide whether a post enters the draw pool.
         */
        final int minLevel; final double chance; final int limit; final int period; final int weight;
        Tier(int minLevel, double chance, int limit, int period, int weight) {
            this.minLevel = minLevel; this.chance = chance; this.limit = limit; this.period = period; this.weight = weight;
        }
    }

    /**
     * limit/period ≤ 0 → Nutzungen & Reset nach Tier. {@code period} = Reset-Tage
     * (1 = täglich frisch, höher = seltener erneuerbar).
     */
    record Trade(String id, int price, Tier tier, Function<ServerLevel, ItemStack> stack, int limit, int period) {}

    /**
     * Passes 0 for limit and period so the tier's values apply. The lambda builds a new stack on
     * every call, so offers() and onTrade() each get their own instance.
     */
    private static Trade t(String id, int price, Tier tier, Item item, int count) {
        return new Trade(id, price, tier, level -> new ItemStack(item, count), 0, 0);
    }

    /**
     * Book posts are always VERY_RARE. The enchantment is resolved through the level's registry
     * each time the stack is built, and getOrThrow throws if the key is not registered.
     */
    private static Trade book(String id, int price, ResourceKey<Enchantment> ench, int lvl) {
        return new Trade(id, price, Tier.VERY_RARE,
                level -> EnchantmentHelper.createBook(new EnchantmentInstance(
                        level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(ench), lvl)), 0, 0);
    }

    private static final Tier C = Tier.COMMON, U = Tier.UPPER, R = Tier.RARE, V = Tier.VERY_RARE;

    /**
     * netherite_scrap sets its own limit 1 and period 1, so it allows one use per day instead of
     * the VERY_RARE default of one use per two days.
     */
    static final List<Trade> GENERAL = List.of(
            t("bread", 1, C, Items.BREAD, 6), t("torch", 1, C, Items.TORCH, 16),
            t("apple", 1, C, Items.APPLE, 4), t("iron", 4, C, Items.IRON_INGOT, 1),
            t("glass", 2, C, Items.GLASS, 8), t("book", 3, C, Items.BOOK, 4),
            t("gold", 8, C, Items.GOLD_INGOT, 1), t("arrow", 1, C, Items.ARROW, 16),
            t("lapis", 8, C, Items.LAPIS_LAZULI, 8), t("beef", 2, C, Items.COOKED_BEEF, 10),
            t("redstone", 8, C, Items.REDSTONE, 16), t("coal", 3, C, Items.COAL, 16),
            t("wool", 3, C, Items.WOOL.white(), 8),
            t("copper", 4, C, Items.COPPER_INGOT, 8), t("stone_bricks", 3, C, Items.STONE_BRICKS, 16),
            t("lantern", 2, C, Items.LANTERN, 2),
            t("ender_pearl", 5, U, Items.ENDER_PEARL, 1), t("name_tag", 5, U, Items.NAME_TAG, 1),
            t("golden_apple", 20, U, Items.GOLDEN_APPLE, 1), t("xp_bottle", 14, U, Items.EXPERIENCE_BOTTLE, 8),
            t("blaze_rod", 16, U, Items.BLAZE_ROD, 4), t("quartz", 2, U, Items.QUARTZ, 8),
            t("glowstone", 8, U, Items.GLOWSTONE_DUST, 8),
            t("diamond", 15, R, Items.DIAMOND, 1), t("anvil", 20, R, Items.ANVIL, 1),
            t("obsidian", 12, R, Items.OBSIDIAN, 4),
            new Trade("netherite_scrap", 24, V, level -> new ItemStack(Items.NETHERITE_SCRAP), 1, 1),
            book("mending", 32, Enchantments.MENDING, 1),
            t("totem", 24, V, Items.TOTEM_OF_UNDYING, 1));

    /**
     * Keyed by the skin string passed to offers(); an unknown skin falls back to the "plains"
     * list. Every list holds four COMMON, two UPPER, one RARE and one VERY_RARE post.
     */
    static final Map<String, List<Trade>> BIOME = new HashMap<>();
    static {
        BIOME.put("plains", List.of(t("wheat", 2, C, Items.WHEAT, 16), t("carrot", 2, C, Items.CARROT, 12),
                t("potato", 2, C, Items.POTATO, 12), t("hay", 4, C, Items.HAY_BLOCK, 2),
                t("golden_carrot", 4, U, Items.GOLDEN_CARROT, 4), t("saddle", 6, U, Items.SADDLE, 1),
                t("bell", 12, R, Items.BELL, 1), book("silk_touch", 30, Enchantments.SILK_TOUCH, 1)));
        BIOME.put("desert", List.of(t("sand", 2, C, Items.SAND, 16), t("sandstone", 3, C, Items.SANDSTONE, 16),
                t("cactus", 3, C, Items.CACTUS, 8), t("bone", 3, C, Items.BONE, 8),
                t("gunpowder", 2, U, Items.GUNPOWDER, 4), t("tnt", 6, U, Items.TNT, 2),
                t("sherd", 8, R, Items.BREWER_POTTERY_SHERD, 1),
                t("dune_trim", 24, V, Items.DUNE_ARMOR_TRIM_SMITHING_TEMPLATE, 1)));
        BIOME.put("jungle", List.of(t("cocoa", 2, C, Items.COCOA_BEANS, 8), t("bamboo", 2, C, Items.BAMBOO, 16),
                t("melon", 2, C, Items.MELON_SLICE, 8), t("jungle_log", 2, C, Items.JUNGLE_LOG, 8),
                t("cookie", 2, U, Items.COOKIE, 12), t("jungle_sapling", 6, U, Items.JUNGLE_SAPLING, 4),
                new Trade("poison_arrow", 4, R, level -> {
                    // Trade matching in onTrade uses isSameItemSameComponents, which ignores
                    // count, so the potion contents must equal those of the result for the arrows
                    // to be recognised.
                    ItemStack s = PotionContents.createItemStack(Items.TIPPED_ARROW, Potions.POISON);
                    s.setCount(8);
                    return s; }, 0, 0),
                t("wild_trim", 24, V, Items.WILD_ARMOR_TRIM_SMITHING_TEMPLATE, 1)));
        BIOME.put("savanna", List.of(t("acacia_log", 2, C, Items.ACACIA_LOG, 8), t("leather", 4, C, Items.LEATHER, 4),
                t("rabbit_hide", 3, C, Items.RABBIT_HIDE, 4), t("hay", 4, C, Items.HAY_BLOCK, 2),
                t("armadillo_scute", 8, U, Items.ARMADILLO_SCUTE, 2),
                t("iron_horse_armor", 10, U, Items.IRON_HORSE_ARMOR, 1),
                t("golden_horse_armor", 14, R, Items.GOLDEN_HORSE_ARMOR, 1),
                t("diamond_horse_armor", 24, V, Items.DIAMOND_HORSE_ARMOR, 1)));
        BIOME.put("snow", List.of(t("ice", 3, C, Items.ICE, 8), t("snow", 2, C, Items.SNOW_BLOCK, 16),
                t("packed_ice", 5, C, Items.PACKED_ICE, 8), t("salmon", 5, C, Items.COOKED_SALMON, 8),
                t("blue_ice", 10, U, Items.BLUE_ICE, 4), t("powder_snow", 6, U, Items.POWDER_SNOW_BUCKET, 1),
                t("spyglass", 10, R, Items.SPYGLASS, 1), book("frost_walker", 28, Enchantments.FROST_WALKER, 2)));
        BIOME.put("swamp", List.of(t("clay", 3, C, Items.CLAY_BALL, 16), t("lily_pad", 1, C, Items.LILY_PAD, 4),
                t("mangrove", 3, C, Items.MANGROVE_PROPAGULE, 4), t("mushroom", 3, C, Items.RED_MUSHROOM, 8),
                t("froglight", 10, U, Items.OCHRE_FROGLIGHT, 2), t("slime", 12, U, Items.SLIME_BALL, 8),
                new Trade("water_breathing", 14, R, level -> PotionContents.createItemStack(Items.POTION, Potions.WATER_BREATHING), 0, 0),
                book("respiration", 24, Enchantments.RESPIRATION, 3)));
        BIOME.put("taiga", List.of(t("spruce_log", 2, C, Items.SPRUCE_LOG, 8), t("sweet_berries", 2, C, Items.SWEET_BERRIES, 8),
                t("pumpkin", 3, C, Items.PUMPKIN, 4), t("fern", 2, C, Items.FERN, 8),
                t("campfire", 4, U, Items.CAMPFIRE, 2), t("spruce_sapling", 6, U, Items.SPRUCE_SAPLING, 4),
                t("compass", 4, R, Items.COMPASS, 1), book("luck_of_the_sea", 24, Enchantments.LUCK_OF_THE_SEA, 3)));
    }

    /** Präfix der Handelszähler in den Pet-Daten. */
    private static final String USED = "vtrade:";

    /** Gemeinsamer Zählerschlüssel für alle sehr seltenen Biom-Posten. */
    private static final String BIOME_VERY_RARE = "biome_very_rare";

    /** Tageszahl für die Resets: Wechsel um Mitternacht der Overworld-Uhr, nie kleiner
     *  als die vergangene Spielzeit in Tagen. */
    static int day(ServerPlayer p) {
        // Both terms are taken from the overworld, so every dimension shares one day count.
        ServerLevel ow = p.level().getServer().overworld();
        // The clock term advances when clock time + 6000 crosses a multiple of 24000. For example,
        // a clock time of 18000 gives day 1. Taking the max with game time / 24000 keeps the count
        // from falling below the elapsed game days if the clock is set back.
        return (int) Math.max((ow.getOverworldClockTime() + 6000L) / 24000L, ow.getGameTime() / 24000L);
    }

    /**
     * Example: netherite_scrap gives 1; bread has limit 0 and gets COMMON's 8.
     */
    private static int limit(Trade t) { return t.limit() > 0 ? t.limit() : t.tier().limit; }
    private static int period(Trade t) { return t.period() > 0 ? t.period() : t.tier().period; }

    /** Sehr seltene Biom-Posten teilen sich einen Zähler. */
    private static String counterId(Trade t, boolean biome) {
        // Because of the shared key, buying any VERY_RARE biome post uses up the count for every
        // other VERY_RARE biome post in the same period, whichever biome it comes from.
        return biome && t.tier() == Tier.VERY_RARE ? BIOME_VERY_RARE : t.id();
    }

    /** Zählerschlüssel je Posten und Reset-Zeitraum (Tag abgerundet auf ein Vielfaches von period). */
    private static String key(ServerPlayer p, String id, int period) {
        int day = day(p);
        // Rounds the day down to the start of its period. With day 7 and period 2 the key ends in
        // "@6" for days 6 and 7, so the counter starts fresh on day 8. With period 1 the key uses
        // the day itself.
        return USED + id + "@" + (day - Math.floorMod(day, period));
    }

    /**
     * Wählt reproduzierbar aus dem Seed bis zu n Posten: erst Listungswurf und
     * Mindestlevel je Posten, dann gewichtete Ziehung ohne Zurücklegen. */
    private static List<Trade> draw(List<Trade> tier, int n, int level, long seed) {
        // The same seed always gives the same pool and order, which keeps the list stable across
        // reopenings on one day.
        RandomSource r = RandomSource.create(seed);
        List<Trade> pool = new ArrayList<>();
        for (Trade t : tier) {
            // Der Chance-Wurf wird immer gezogen, damit der Zufallsstrom
            // unabhängig vom Level gleich bleibt.
            boolean chance = r.nextDouble() < t.tier().chance;
            // A post enters the pool only if its chance roll passes and the level reaches its
            // tier's minLevel.
            if (chance && level >= t.tier().minLevel) pool.add(t);
        }
        List<Trade> sel = new ArrayList<>();   // Gewichtet ziehen
        // Stops when n posts are chosen or the pool is empty, so fewer than n can be returned, and
        // none if n ≤ 0.
        while (sel.size() < n && !pool.isEmpty()) {
            int totalWeight = 0;
            for (Trade t : pool) totalWeight += t.tier().weight;
            // The pool is non-empty here and every weight is positive, so totalWeight is above 0
            // as nextInt requires.
            int pick = r.nextInt(totalWeight);
            for (int i = 0; i < pool.size(); i++) {
                pick -= pool.get(i).tier().weight;
                // Subtracting weights walks cumulative ranges; the first post whose range holds
                // the pick is removed so it cannot be drawn twice.
                if (pick < 0) { sel.add(pool.remove(i)); break; }
            }
        }
        return sel;
    }

    // ===================================================== Menge & Angebot

    /** Zuletzt angebotene Posten je Spieler, für {@link #onTrade}. */
    private static final Map<UUID, List<Trade>> OPEN = new HashMap<>();
    /** Biom der zuletzt angebotenen Liste je Spieler. */
    private static final Map<UUID, String> OPEN_SKIN = new HashMap<>();

    public static MerchantOffers offers(ServerPlayer p, int level, String skin) {
        // Runs before the counters are read, so expired keys never show as used.
        cleanup(p);
        List<Trade> biome = BIOME.getOrDefault(skin, BIOME.get("plains"));
        // Example: level 35 gives 2 + 2×3 = 8 posts; level 100 and above is capped at 22.
        int total = Math.min(22, 2 + 2 * (level / 10));   // 2+2×(Level/10): 2/4/.../22
        // At level 35 this gives 2 biome posts, leaving 6 for the general draw.
        int biomeTarget = level >= 90 ? 4 : level >= 60 ? 3 : level >= 30 ? 2 : 1;
        // Mixing the day into the seed changes the list daily while keeping it fixed within a day.
        long seed = p.getUUID().getMostSignificantBits() ^ p.getUUID().getLeastSignificantBits()
                ^ (long) day(p) * 0x9E3779B97F4A7C15L;

        List<Trade> handpicked = new ArrayList<>(draw(GENERAL, total - biomeTarget, level, seed));
        // XORing in the skin hash gives the biome draw its own random stream, which also differs
        // between biomes.
        List<Trade> biomePicks = draw(biome, biomeTarget,
                level, seed ^ (long) skin.hashCode() * 0xC2B2AE3D27D4EB4FL);
        handpicked.addAll(biomePicks);
        // List.sort is stable, so posts with equal prices keep their draw order: general posts
        // before biome posts.
        handpicked.sort(Comparator.comparingInt(Trade::price));
        // Stored so that onTrade can match results against exactly what was shown.
        OPEN.put(p.getUUID(), handpicked);
        // Stores "plains" for unknown skins, matching the list used above, so advancements report
        // the biome whose posts were shown.
        OPEN_SKIN.put(p.getUUID(), BIOME.containsKey(skin) ? skin : "plains");

        ServerLevel level_ = p.level();
        PetData data = PetManager.data(p);
        MerchantOffers result = new MerchantOffers();
        for (Trade t : handpicked) {
            int n = limit(t) == 0 ? 99999 : limit(t);
            // Clamped to n so the offer displays as sold out rather than above its maximum. Biome
            // membership is taken from biomePicks here, but from GENERAL in onTrade.
            int used = Math.min(n, data.counter(key(p, counterId(t, biomePicks.contains(t)), period(t))));
            // Emerald cost at the post's price, with no second cost item, zero villager XP and a
            // zero price multiplier.
            result.add(new MerchantOffer(new ItemCost(Items.EMERALD, t.price()), Optional.empty(),
                    t.stack().apply(level_), used, n, 0, 0f));
        }
        return result;
    }

    /** Zählt einen abgeschlossenen Handel gegen die zuletzt angebotene Liste. */
    public static void onTrade(ServerPlayer p, ItemStack result) {
        List<Trade> picked = OPEN.get(p.getUUID());
        // Without a stored list nothing is counted or reported.
        if (picked == null) return;
        for (Trade t : picked) {
            // The first post whose stack matches wins; stack count is not compared.
            if (!ItemStack.isSameItemSameComponents(t.stack().apply(p.level()), result)) continue;
            // Im Tageszähler indizieren
            boolean biome = !GENERAL.contains(t);
            if (limit(t) > 0) {
                // Adds to the key of the current period, which is the same key offers() reads for
                // the used count.
                PetManager.data(p).addCounter(key(p, counterId(t, biome), period(t)), 1);
            }
            if (t.tier() != Tier.COMMON) {
                // UPPER gives 0.5; RARE and VERY_RARE give 1.0.
                PetTraining.onGift(p, t.tier() == Tier.UPPER ? 0.5f : 1.0f);
            }
            // The biome name is only passed for biome posts; general posts report null.
            PetAdvancements.onVillagerTrade(p, t.tier() == Tier.VERY_RARE,
                    biome ? OPEN_SKIN.get(p.getUUID()) : null);
            return;
        }
        // A result that matches no listed post is reported as an ordinary, non-biome trade.
        PetAdvancements.onVillagerTrade(p, false, null);
    }

    /** Entfernt abgelaufene und veraltete Handelszähler. */
    private static void cleanup(ServerPlayer p) {
        int today = day(p);
        PetManager.data(p).counters.keySet().removeIf(k -> {
            // Keys outside the prefix are kept, except the single "vtrade_day" key.
            if (!k.startsWith(USED)) return k.equals("vtrade_day"); // alter Tageszähler
            int at = k.lastIndexOf('@');
            try {
                // Removes prefixed keys with no '@', with a day before today − 2, or with a digit
                // right after the prefix. For example, with today 10, "@7" is removed and "@8" is
                // kept, so two-day VERY_RARE keys survive their whole period. A day that does not
                // parse removes the key through the catch.
                return at < 0 || Integer.parseInt(k.substring(at + 1)) < today - 2
                        || Character.isDigit(k.charAt(USED.length())); // altes Schlüsselschema
            } catch (NumberFormatException e) { return true; }
        });
    }

    /** Sitzungsspeicher löschen. */
    public static void forget(UUID player) { OPEN.remove(player); OPEN_SKIN.remove(player); }
}
