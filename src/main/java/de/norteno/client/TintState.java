package de.norteno.client;

/**
 * Tint and skin state carried on a render state.
 */
public interface TintState {
    /**
     * A packed int color; SkinTints uses -1 for neutral.
     */
    int mcpets$tint();

    void mcpets$setTint(int tint);

    /** [petKey, skinKey] or null. */
    String[] mcpets$skin();

    void mcpets$setSkin(String[] skin);
}
