package de.norteno.pet;

import de.norteno.ModAttachments;
import de.norteno.compat.Compat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * Treasure sense: while at sea in the Overworld the player is pointed to the nearest unfound
 * shipwreck, ocean ruin or buried treasure within a level-dependent chunk radius. The bearing is
 * shown on the actionbar, and coming within {@link #REACH} blocks of the spot counts the treasure
 * as found — a first find grants a friendship gift.
 */
public final class TreasureSense {
    /** Within this many blocks of a found treasure's spot counts as reached. */
    public static final int REACH = 16;
    /** Found-treasure cap per player. Older finds age out; the cap only bounds the attachment. */
    public static final int MAX_FOUND = 256;
    /** A found treasure must be this much closer to be switched onto while one is already tracked. */
    static final int SWITCH_MARGIN = 32;

    private record Kind(TagKey<Structure> tag, String key) {}

    /** Structure tags that are searched, each with its HUD label key. */
    private static final List<Kind> KINDS = List.of(
            new Kind(StructureTags.SHIPWRECK, "hud.mcpets.treasure.shipwreck"),
            new Kind(StructureTags.OCEAN_RUIN, "hud.mcpets.treasure.ocean_ruin"),
            new Kind(StructureTags.ON_TREASURE_MAPS, "hud.mcpets.treasure.buried"));

    /** Tracked treasure position and its label key; held in memory only, never persisted. */
    public record Target(BlockPos pos, String key) {}

    /**
     * Per-player state keyed by UUID; entries stay until dropTarget, resetCooldown or clearAll
     * removes them.
     */
    private static final Map<UUID, Target> TARGET = new HashMap<>();
    private static final Map<UUID, Long> NEXT = new HashMap<>();

    private TreasureSense() {}

    /** Ticks until the next re-scan is allowed (0 once scanning is available). */
    public static int remaining(ServerPlayer p) {
        // Never negative: a past or missing deadline reads as 0.
        return (int) Math.max(0, NEXT.getOrDefault(p.getUUID(), 0L) - p.level().getGameTime());
    }

    /** The currently tracked treasure, or null. */
    public static Target target(ServerPlayer p) {
        return TARGET.get(p.getUUID());
    }

    /** Tests: pin a target without a structure search. */
    public static void setTargetForTest(ServerPlayer p, BlockPos pos) {
        // The label is always the first kind's key.
        TARGET.put(p.getUUID(), new Target(pos, KINDS.get(0).key()));
    }

    /** Search radius in chunks for a level — grows from 16 at level 0 to 64 at level 100. */
    public static int radiusChunks(int lvl) {
        // Clamped to 0..100 with integer division, e.g. level 50 gives 16 + 2400/100 = 40 chunks
        // and level 1 still gives 16.
        return 16 + 48 * Math.min(100, Math.max(0, lvl)) / 100;
    }

    static boolean atSea(ServerPlayer p) {
        if (p.level().dimension() != Level.OVERWORLD) return false;
        Holder<Biome> b = p.level().getBiome(p.blockPosition());
        return b.is(BiomeTags.IS_OCEAN) || b.is(BiomeTags.IS_BEACH) || b.is(BiomeTags.IS_RIVER);
    }

    static void tick(ServerPlayer p, int lvl) {
        if (p.level().dimension() != Level.OVERWORLD) return;   // only searched in the Overworld
        UUID id = p.getUUID();
        long now = p.level().getGameTime();
        Target t = TARGET.get(id);
        // A distance of 0 is only a placeholder; every use below checks t first.
        double dist = t == null ? 0 : dist(p, t.pos());
        // Within reach of the spot: the treasure counts as found.
        if (t != null && dist <= REACH) {
            reached(p, t);
            // Reaching a spot also starts the cooldown, so the next target is not searched for
            // right away.
            NEXT.put(id, now + Perks.treasureInterval(lvl));
            return;
        }
        // Stale target far beyond the search radius → drop; another may apply.
        if (t != null && dist > radiusChunks(lvl) * 16 + 256) {
            TARGET.remove(id);
            t = null;
        }
        boolean sea = atSea(p);
        if (sea && now >= NEXT.getOrDefault(id, 0L)) {
            // The cooldown is set before searching, so a search that finds nothing still waits a
            // full interval.
            NEXT.put(id, now + Perks.treasureInterval(lvl));
            Target fresh = search(p, radiusChunks(lvl));
            // Switch only onto a new target that is clearly closer (or when none is tracked yet).
            if (fresh != null && (t == null || dist(p, fresh.pos()) + SWITCH_MARGIN < dist)) {
                t = fresh;
                dist = dist(p, t.pos());
                TARGET.put(id, t);
                p.level().playSound(null, p.blockPosition(), SoundEvents.DOLPHIN_PLAY,
                        SoundSource.PLAYERS, 0.6F, 1f);
            } else if (t == null) {
                p.sendSystemMessage(Component.translatable("hud.mcpets.treasure.none")
                        .withStyle(ChatFormatting.GRAY), true);
                return;
            }
        }
        // Off the sea no new search runs, and the bearing is still shown only while within 64
        // blocks.
        if (t == null || (!sea && dist > 64)) return;   // off the sea, keep guiding only within 64 blocks
        p.sendSystemMessage(Component.translatable("hud.mcpets.treasure",
                Component.translatable(t.key()).withStyle(ChatFormatting.GOLD),
                (int) Math.round(dist),
                Component.translatable(Perks.direction(t.pos().getX() + 0.5 - p.getX(),
                        t.pos().getZ() + 0.5 - p.getZ()))).withStyle(ChatFormatting.AQUA), true);
    }

    private static double dist(ServerPlayer p, BlockPos pos) {
        // Horizontal distance to the block centre; height is ignored.
        return Math.hypot(pos.getX() + 0.5 - p.getX(), pos.getZ() + 0.5 - p.getZ());
    }

    /** Target reached: clear it, and on a first find grant a friendship gift. */
    static void reached(ServerPlayer p, Target t) {
        TARGET.remove(p.getUUID());
        if (markFound(p, t.pos())) PetTraining.onGift(p, 1f);
        p.sendSystemMessage(Component.translatable("hud.mcpets.treasure.reached",
                Component.translatable(t.key()).withStyle(ChatFormatting.GOLD))
                .withStyle(ChatFormatting.GREEN), true);
        p.level().playSound(null, p.blockPosition(), SoundEvents.DOLPHIN_PLAY,
                SoundSource.PLAYERS, 0.8F, 1.3f);
    }

    /** Record a found treasure; returns {@code true} when it is new (never counted twice). */
    public static boolean markFound(ServerPlayer p, BlockPos pos) {
        long key = pos.asLong();
        // Stored lists are immutable copies, so a mutable copy is edited and then stored back.
        List<Long> list = new ArrayList<>(p.getAttachedOrCreate(ModAttachments.TREASURES_FOUND));
        if (list.contains(key)) return false;
        list.add(key);
        while (list.size() > MAX_FOUND) list.remove(0);
        p.setAttached(ModAttachments.TREASURES_FOUND, List.copyOf(list));
        return true;
    }

    /** Nearest unfound treasure of any kind within {@code radiusChunks} of the player, or null. */
    static Target search(ServerPlayer p, int radiusChunks) {
        var level = p.level();
        // A set gives constant-time lookups for the many candidate positions tested.
        Set<Long> found = new HashSet<>(p.getAttachedOrCreate(ModAttachments.TREASURES_FOUND));
        var reg = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        // Placements are world-seed specific → use the per-level generator state (per-dimension).
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        int chunkX = SectionPos.blockToSectionCoord(p.getBlockX());
        int chunkZ = SectionPos.blockToSectionCoord(p.getBlockZ());
        Target best = null;
        double bestDist = Double.MAX_VALUE;
        for (Kind k : KINDS) {
            Optional<HolderSet.Named<Structure>> set = reg.get(k.tag());
            if (set.isEmpty()) continue;
            for (Holder<Structure> s : set.get()) {
                for (StructurePlacement placement : state.getPlacementsForStructure(s)) {
                    // Only random-spread placements have a potential-chunk lattice to walk; any
                    // other placement is skipped.
                    if (!(placement instanceof RandomSpreadStructurePlacement rs)) continue;
                    BlockPos pos = nearest(level, s.value(), rs, state.getLevelSeed(),
                            chunkX, chunkZ, radiusChunks, found, p);
                    if (pos == null) continue;
                    double d = dist(p, pos);
                    if (d < bestDist) {
                        bestDist = d;
                        best = new Target(pos, k.key());
                    }
                }
            }
        }
        return best;
    }

    /** Ring search over the placement's potential-chunk lattice; returns the nearest hit of the first ring with one. */
    private static BlockPos nearest(ServerLevel level, Structure structure,
            RandomSpreadStructurePlacement placement, long seed, int chunkX, int chunkZ,
            int radiusChunks, Set<Long> found, ServerPlayer p) {
        int spacing = placement.spacing();
        // Ring count is the radius divided by spacing, rounded up and at least 1. Radius 40 with
        // spacing 24 gives 2, and since r runs 0..rings that scans three rings.
        int rings = Math.max(1, (radiusChunks + spacing - 1) / spacing);
        for (int r = 0; r <= rings; r++) {
            BlockPos best = null;
            double bestDist = Double.MAX_VALUE;
            for (int dx = -r; dx <= r; dx++) {
                boolean edgeX = (dx == -r || dx == r);
                for (int dz = -r; dz <= r; dz++) {
                    // Only cells on the square's border are visited; cells strictly inside belong
                    // to smaller rings already checked.
                    if (!edgeX && dz != -r && dz != r) continue;   // ring shell only — inner rings were already searched
                    ChunkPos chunk = placement.getPotentialStructureChunk(
                            seed, chunkX + spacing * dx, chunkZ + spacing * dz);
                    BlockPos pos = startAt(level, structure, placement, chunk);
                    // Found treasures are keyed by locate position via asLong, the same key
                    // markFound stores, so a found spot is skipped here.
                    if (pos == null || found.contains(pos.asLong())) continue;
                    double d = dist(p, pos);
                    if (d < bestDist) { bestDist = d; best = pos; }
                }
            }
            // Stops at the first ring with any hit and returns the nearest within that ring; outer
            // rings are not scanned once one yields.
            if (best != null) return best;
        }
        return null;
    }

    /** Structure-start position of a potential-structure chunk, loading the chunk only when it must be. */
    private static BlockPos startAt(ServerLevel level, Structure structure,
            StructurePlacement placement, ChunkPos chunk) {
        StructureCheckResult check =
                level.structureManager().checkStructurePresence(chunk, structure, placement, false);
        // A definite answer from the structure check avoids touching the chunk at all.
        if (check == StructureCheckResult.START_NOT_PRESENT) return null;
        if (check == StructureCheckResult.START_PRESENT) return placement.getLocatePos(chunk);
        // Otherwise load to STRUCTURE_STARTS and read the start.
        ChunkAccess access = level.getChunk(chunk.x(), chunk.z(), ChunkStatus.STRUCTURE_STARTS);
        StructureStart start = Compat.structureStart(level.structureManager(), access, structure);
        // The locate position comes from the start's own chunk, which is not assumed to equal the
        // probed chunk.
        return start != null && start.isValid() ? placement.getLocatePos(start.getChunkPos()) : null;
    }

    static void dropTarget(UUID player) {
        TARGET.remove(player);
    }

    static void resetCooldown(UUID player) {
        NEXT.remove(player);
    }

    static void clearAll() {
        TARGET.clear();
        NEXT.clear();
    }
}
