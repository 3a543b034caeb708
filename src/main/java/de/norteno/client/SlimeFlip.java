package de.norteno.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

/**
 * Client-side slime flip: a repeating 360° rotation, one turn per 600 ms,
 * timed by the wall clock.
 */
public final class SlimeFlip {
    private static final float FLIP_MS = 600.0f;
    /** eid -> wall-clock start of the first active phase (for the angle). */
    private static final Map<Integer, Long> START = new HashMap<>();
    /** eid -> wall-clock end including a 500 ms buffer. */
    private static final Map<Integer, Long> UNTIL = new HashMap<>();

    private SlimeFlip() {
    }

    static void start(int entityId, int ticks) {
        long now = System.currentTimeMillis();
        // putIfAbsent keeps the first start time, so a repeated start extends the flip without
        // making the angle jump.
        START.putIfAbsent(entityId, now);
        // One tick counts as 50 ms; 20 ticks gives now + 1000 + 500 = now + 1500.
        UNTIL.put(entityId, now + ticks * 50L + 500L);
    }

    /** Clears all running flips. */
    static void reset() {
        START.clear();
        UNTIL.clear();
    }

    /** Current flip angle in degrees, 0 when no flip is running. */
    public static float angle(Entity entity, float partialTicks) {
        Long until = UNTIL.get(entity.getId());
        if (until == null) return 0.0f;
        long now = System.currentTimeMillis();
        // Expired entries are removed only here, on the first read after the end.
        if (now > until) {
            UNTIL.remove(entity.getId());
            START.remove(entity.getId());
            return 0.0f;
        }
        // A running flip never reports exactly 0, which means "no flip"
        float angle = (((now - START.get(entity.getId())) % (long) FLIP_MS) / FLIP_MS) * 360.0f;
        return angle == 0.0f ? 0.01f : angle;
    }
}
