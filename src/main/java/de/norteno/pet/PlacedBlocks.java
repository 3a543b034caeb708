package de.norteno.pet;

import com.mojang.serialization.Codec;

import de.norteno.NorteNo;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Player-placed block bookkeeping: each block a player places is recorded as a persistent attachment
 * on the chunk that contains it, so breaking that block later can be recognised as breaking a placed
 * block.
 *
 * <p>A per-chunk cap bounds memory for heavy builders; once it is hit the oldest placements stop
 * being tracked.
 */
public final class PlacedBlocks {
    /**
     * Per-chunk cap on tracked positions.
     */
    private static final int LIMIT = 4096;

    /**
     * Persisted with the chunk as a list of packed BlockPos longs.
     */
    public static final AttachmentType<List<Long>> PLACED = AttachmentRegistry
            .builder()
            .persistent(Codec.LONG.listOf())
            .buildAndRegister(NorteNo.id("placed_blocks"));

    private PlacedBlocks() {
    }

    /** Loads the class so the static attachment registration runs. */
    public static void init() {
    }

    /** Remember a player-placed block (a no-op outside a server level). */
    public static void mark(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel)) return;
        LevelChunk chunk = level.getChunkAt(pos);
        // The attached list is never modified in place. Each change builds a new list and attaches
        // it again. The default List.of() is immutable.
        List<Long> cur = chunk.getAttachedOrElse(PLACED, List.of());
        long key = pos.asLong();
        // A position already recorded is not added twice, so it does not use up the cap again.
        if (cur.contains(key)) return;
        List<Long> next = new ArrayList<>(cur);
        next.add(key);
        // Entries are kept in insertion order, so index 0 is the oldest placement still tracked.
        if (next.size() > LIMIT) next.remove(0);    // stop tracking the oldest once the cap is reached
        chunk.setAttached(PLACED, next);
    }

    /** Forget a block (it was just broken). Returns {@code true} if it had been player-placed here. */
    public static boolean consume(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel)) return false;
        LevelChunk chunk = level.getChunkAt(pos);
        List<Long> cur = chunk.getAttached(PLACED);
        // Returns false when the chunk has no list or the position was never recorded or has been
        // evicted.
        if (cur == null || !cur.contains(pos.asLong())) return false;
        List<Long> next = new ArrayList<>(cur);
        // Boxing selects remove(Object). A primitive long argument would not compile, and an int
        // argument would remove by index.
        next.remove(Long.valueOf(pos.asLong()));
        // Null removes the attachment, so chunks with no tracked blocks keep no entry.
        chunk.setAttached(PLACED, next.isEmpty() ? null : next);    // drop the list when it empties out
        return true;
    }
}
