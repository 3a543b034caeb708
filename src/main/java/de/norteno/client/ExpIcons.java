package de.norteno.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** Icons for the expedition UI, taken from one texture strip of eight slots. */
public final class ExpIcons {

    /** Tome / book. */
    public static final int BOOK = 0;
    /** Upward chevron. */
    public static final int UP = 1;
    /** House outline. */
    public static final int HOME = 2;
    /** Heart. */
    public static final int HEART = 3;
    /** Crossed swords. */
    public static final int SWORD = 4;
    /** Star. */
    public static final int STAR = 5;
    /** Clock. */
    public static final int CLOCK = 6;
    /** Padlock. */
    public static final int LOCK = 7;

    private static final Identifier TEX =
            Identifier.fromNamespaceAndPath("mcpets", "textures/gui/expedition/icons.png");

    // Note: the u/v args passed to blit are 0..1 UVs, not pixel offsets.
    private ExpIcons() {
    }

    /** Draw an icon stretched into a square of {@code size} px at (x, y). */
    public static void draw(GuiGraphicsExtractor g, int icon, int x, int y, int size) {
        // Icon i samples u from i/8 to (i+1)/8 over the full height. For example, CLOCK (6) reads
        // 0.75..0.875. An index outside 0..7 gives u outside 0..1.
        g.blit(TEX, x, y, x + size, y + size, icon / 8f, (icon + 1) / 8f, 0f, 1f);
    }

    /** Icon for a talent: talent 0 gets the heart, 1 the swords, the rest the star. */
    public static int talent(int talent) {
        // Any talent other than 0 or 1, negatives included, falls back to STAR.
        return switch (talent) {
            case 0 -> HEART;
            case 1 -> SWORD;
            default -> STAR;
        };
    }
}
