package de.norteno.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** Companions GUI skin: textures from textures/gui/companions and
 *  indices into the icon strip. */
final class CompSkin {
    private CompSkin() {
    }

    /**
     * Slots in the icon strip. ICONS is the slot count, and must match the 18f divisor in icon().
     */
    static final int SETTINGS = 0, CLOSE = 1, SWORD = 2, SHIELD = 3, PASSIVE = 4,
            TRANSFER = 5, TRAINING = 6, SEAL = 7, VITALITY = 8, STRENGTH = 9,
            GIFT = 10, EXPEDITION = 11, RECOVERING = 12, ACTIVE = 13, LOCK = 14, SKIN = 15, ROAM = 16, LEASH = 17, ICONS = 18;

    static Identifier tex(String name) {
        return Identifier.fromNamespaceAndPath("mcpets", "textures/gui/companions/" + name + ".png");
    }

    /** Three-piece: left/right keep their original pixels, the middle is tiled. */
    static void slice3(GuiGraphicsExtractor g, Identifier t, int texW, int texH, int cap, int x, int y, int w) {
        // UVs are fractions of the texture width, so the left cap copies the first cap pixels
        // unscaled.
        g.blit(t, x, y, x + cap, y + texH, 0, cap / (float) texW, 0, 1);
        int mid = texW - 2 * cap;
        // The middle is tiled in mid-wide pieces, and the last piece is cropped with a matching UV
        // instead of being stretched. Example: texW 32, cap 6, w 60 gives middle pieces of 20, 20
        // and 8 px.
        for (int dx = cap; dx < w - cap; dx += mid) {
            int part = Math.min(mid, w - cap - dx);
            g.blit(t, x + dx, y, x + dx + part, y + texH,
                    cap / (float) texW, (cap + part) / (float) texW, 0, 1);
        }
        g.blit(t, x + w - cap, y, x + w, y + texH, (texW - cap) / (float) texW, 1, 0, 1);
    }

    /** Progress bar: 32x8 frame with a 4-px-high fill. */
    static void bar(GuiGraphicsExtractor g, int x, int y, int w, double frac, String fill) {
        slice3(g, tex("bar_frame"), 32, 8, 3, x, y, w);
        int inner = w - 6;
        // frac is clamped to 0..1. inner is w minus the 3 px caps on each side.
        int fw = (int) Math.round(inner * Math.max(0, Math.min(1, frac)));
        // Fill texture drawn in 16-px tiles.
        Identifier f = tex(fill);
        for (int dx = 0; dx < fw; dx += 16) {
            int part = Math.min(16, fw - dx);
            // The fill is 4 px high at y + 2 and samples the middle two thirds of the fill
            // texture's height.
            g.blit(f, x + 3 + dx, y + 2, x + 3 + dx + part, y + 6,
                    0, part / 16f, 1 / 6f, 5 / 6f);
        }
    }

    /** Draws one icon of the 18-icon strip at the given size. */
    static void icon(GuiGraphicsExtractor g, int index, int x, int y, int size) {
        g.blit(tex("icons"), x, y, x + size, y + size,
                index / 18f, (index + 1) / 18f, 0, 1);
    }

}
