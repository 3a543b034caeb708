/*
 * Tracks which entity ids glow until a deadline on the client's wall clock: show stores one expiry
 * per id, glows checks it and drops expired entries as it goes, and reset clears every entry.
 */
package de.norteno.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Glow: which entities shine right now, until when (client clock). */
public final class ClientGlow {
    private static final Map<Integer, Long> UNTIL = new HashMap<>();

    private ClientGlow() {
    }

    static void show(List<Integer> ids, int ticks) {
        // Ticks count as 50 ms each, so 40 ticks gives now + 2000 ms; an id shown again simply
        // gets the newer deadline.
        long until = System.currentTimeMillis() + ticks * 50L;
        for (int id : ids) {
            UNTIL.put(id, until);
        }
    }

    static void reset() {
        UNTIL.clear();
    }

    public static boolean glows(int entityId) {
        Long until = UNTIL.get(entityId);
        if (until == null) {
            return false;
        }
        // The comparison is strict, so an entity still glows at exactly its deadline.
        if (System.currentTimeMillis() > until) {
            UNTIL.remove(entityId);
            return false;
        }
        return true;
    }
}
