package de.norteno.client;

/**
 * Carries the slime flip angle on a render state.
 */
public interface SlimeFlipState {
    /**
     * Angle in degrees as SlimeFlip.angle returns it; 0 means no flip.
     */
    float mcpets$flip();

    void mcpets$setFlip(float angle);
}
