package de.norteno.client;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The tints of all pets in sight, keyed by entity id. {@code -1} = neutral.
 */
public final class SkinTints {
    /**
     * Only non-neutral colors are stored; -1 means "no entry".
     */
    private static final java.util.Map<Integer, Integer> TINTS = new java.util.HashMap<>();

    /** Skins of all pets in sight, [pet, skin] per entity id; a skin replaces the tint state. */
    private static final java.util.Map<Integer, String[]> SKINS = new java.util.HashMap<>();

    private SkinTints() {
    }

    static void set(int entityId, int color) {
        // Storing -1 as a removal keeps get's default and forEachTint's iteration free of neutral
        // entries.
        if (color == -1) TINTS.remove(entityId);
        else TINTS.put(entityId, color);
    }

    static void reset() {
        // Both maps are emptied together, so no stale skin or tint survives.
        TINTS.clear();
        SKINS.clear();
    }

    /** A skin pet snapshot arrived — mutually exclusive with the tint state. */
    static void setSkin(int entityId, String pet, String skin) {
        // Setting a skin drops any tint for that id, so the particles do not draw both for it.
        SKINS.put(entityId, new String[]{pet, skin});
        TINTS.remove(entityId);
    }

    /** The skin state of an entity in sight, or null. */
    public static String[] skin(int entityId) {
        return SKINS.get(entityId);
    }

    /** Iteration for the particle effects. */
    static void forEachSkin(java.util.function.BiConsumer<Integer, String[]> action) {
        SKINS.forEach(action);
    }

    static void forEachTint(java.util.function.BiConsumer<Integer, Integer> action) {
        TINTS.forEach(action);
    }

    public static int get(int entityId) {
        // Unknown ids report -1, the same as neutral.
        return TINTS.getOrDefault(entityId, -1);
    }
}
