/*
 * Grants advancements from the mod's namespace based on the player's pet data. award resolves a
 * path and returns early when the advancement is missing or already done, so every other method
 * can call it again and again. check scans all owned pets once, collects totals and flags, then
 * awards each threshold reached. The expedition and trade hooks mark a visited area or traded
 * region as a counter in the pet data and award completion once every known target carries a mark.
 */
package de.norteno.pet;

import de.norteno.NorteNo;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;

/** Pet advancements under the mod's own advancement tree. */
public final class PetAdvancements {
    /**
     * Key prefixes for pet-data counters; a value of 1 marks that area or region as done.
     */
    private static final String AREA = "adv_area:";
    private static final String REGION = "adv_region:";

    private PetAdvancements() {}

    /** grants a path like "collect/first" (no-op if it does not exist or is done) */
    public static void award(ServerPlayer p, String path) {
        var holder = p.level().getServer().getAdvancements().get(NorteNo.id(path));
        if (holder == null) return;
        if (p.getAdvancements().getOrStartProgress(holder).isDone()) return;
        // Only the criterion named "done" is granted.
        p.getAdvancements().award(holder, "done");
    }

    /** threshold grants for the collection */
    public static void check(ServerPlayer p) {
        var d = PetManager.data(p);
        int owned = 0, maxLvl = 0, seals = 0, skins = 0;
        boolean trained = false, full = false, complete = false;
        boolean[] rarity = new boolean[PetType.Rarity.values().length];
        for (PetType t : PetType.ALL) {
            if (!d.owns(t)) continue;
            PetData.Progress pr = d.progress(t);
            owned++;
            rarity[t.rarity.ordinal()] = true;
            maxLvl = Math.max(maxLvl, pr.lvl);
            seals += pr.gate;
            // trained is set by any talent point on any pet; full is set when any single talent
            // reaches the per-talent maximum.
            for (int v : pr.training) {
                if (v > 0) trained = true;
                if (v >= PetTraining.MAX_PER_TALENT) full = true;
            }
            skins += pr.skins.size();
            boolean all = true;
            for (String s : PetSkins.of(t)) if (!pr.hasSkin(t, s)) all = false;
            // A pet with one skin or none never counts, so owning its only skin does not complete
            // the set.
            if (all && PetSkins.of(t).size() > 1) complete = true;
        }
        if (owned >= 1) award(p, "collect/first");
        if (owned >= 5) award(p, "collect/five");
        if (owned >= 10) award(p, "collect/ten");
        if (owned >= 20) award(p, "collect/twenty");
        if (owned >= PetType.ALL.size()) award(p, "collect/all");
        for (var r : PetType.Rarity.values())
            if (rarity[r.ordinal()]) award(p, "collect/" + r.name().toLowerCase(Locale.ROOT));

        for (int l : new int[]{10, 25, 50, 75, 100})
            if (maxLvl >= l) award(p, "growth/level_" + l);
        if (seals >= 1) award(p, "growth/seal");
        if (seals >= 10) award(p, "growth/seals_10");
        if (trained) award(p, "training/point");
        if (full) award(p, "training/full");
        if (skins >= 1) award(p, "skins/first");
        if (skins >= 10) award(p, "skins/ten");
        if (complete) award(p, "skins/complete");

        int camp = de.norteno.pet.Expeditions.campLevel(d);
        if (camp >= 1) award(p, "expedition/camp_iron");
        if (camp >= 2) award(p, "expedition/camp_diamond");
        if (camp >= 3) award(p, "expedition/camp_netherite");
        // any area fully explored
        for (var t : de.norteno.pet.Expeditions.targets())
            if (de.norteno.pet.Expeditions.exploreStage(d, t) >= de.norteno.pet.Expeditions.maxExploreStage()) {
                award(p, "expedition/explored");
                break;
            }
    }

    /** records an expedition start */
    public static void onExpeditionStart(ServerPlayer p, String area, boolean team) {
        award(p, "expedition/first");
        if (team) award(p, "expedition/team");
        var d = PetManager.data(p);
        // every expedition area visited once
        d.counters.put(AREA + area, 1);
        int visited = 0;
        for (var t : de.norteno.pet.Expeditions.targets())
            if (d.counter(AREA + t.id()) > 0) visited++;
        // The visited > 0 check keeps an empty target list from granting the award.
        if (visited >= de.norteno.pet.Expeditions.targets().size() && visited > 0)
            award(p, "expedition/all_areas");
    }

    /** a villager trade happened */
    public static void onVillagerTrade(ServerPlayer p, boolean veryRare, String regionSkin) {
        award(p, "trade/first");
        if (veryRare) award(p, "trade/very_rare");
        if (regionSkin != null) {
            // completes once every region trade was done
            var d = PetManager.data(p);
            d.counters.put(REGION + regionSkin, 1);
            // Returns at the first region without a mark; the award needs a mark for every key in
            // the BIOME map.
            for (String s : de.norteno.pet.VillagerTrades.BIOME.keySet())
                if (d.counter(REGION + s) == 0) return;
            award(p, "trade/all_regions");
        }
    }
}
