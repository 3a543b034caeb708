package de.norteno.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Standard text for the mod's own GUIs: draws at integer pixels, scales text
 * down at gui scale >= 3 and wraps tooltips into bullet blocks.
 *
 * All width dimensions refer to unscaled guiGraphics coordinates (like
 * layout metrics): {@link #width} delivers the horizontal range
 * that {@link #draw} actually takes on screen.
 */
public final class ExpText {
    private ExpText() {
    }

    private static net.minecraft.client.gui.Font font() {
        return net.minecraft.client.Minecraft.getInstance().font;
    }

    /** Prefix that marks a bullet line in tooltips. */
    public static final String BULLET = "· ";
    public static final int TOOLTIP_WIDTH = 240;

    /** Text scale: (gs - 1) / gs at gui scale >= 3, otherwise 1. */
    public static float scale() {
        // At gui scale three and above, shrink text by one scale step;
        // below that, keep the vanilla size.
        var window = net.minecraft.client.Minecraft.getInstance().getWindow();
        // A fractional gui scale is rounded to the nearest whole step.
        int gs = Math.round(window.getGuiScale());
        // gs 3 gives 2/3 and gs 4 gives 0.75.
        return gs >= 3 ? (gs - 1f) / gs : 1f;
    }

    /** Real (scaled) width of the text on screen. */
    public static int width(net.minecraft.network.chat.Component c) {
        // Scaled widths are rounded to whole pixels, so they can differ from the drawn extent by
        // up to half a pixel.
        return Math.round(font().width(c) * scale());
    }

    public static int width(String s) {
        return Math.round(font().width(s) * scale());
    }

    public static void draw(GuiGraphicsExtractor g, net.minecraft.network.chat.Component c, int x, int y, int color, boolean shadow) {
        draw(g, c.getVisualOrderText(), x, y, color, shadow);
    }

    public static void draw(GuiGraphicsExtractor g, String s, int x, int y, int color, boolean shadow) {
        draw(g, net.minecraft.network.chat.Component.literal(s), x, y, color, shadow);
    }

    public static void draw(GuiGraphicsExtractor g, net.minecraft.util.FormattedCharSequence s, int x, int y, int color, boolean shadow) {
        float k = scale();
        g.pose().pushMatrix();
        // Shift down so the scaled text stays vertically centred on the line.
        g.pose().translate(x, y + (1f - k) * 4f);
        g.pose().scale(k, k);
        g.text(font(), s, 0, 0, color, shadow);
        g.pose().popMatrix();
    }

    /**
     * Like {@link #draw} with String, but keeps the text within maxWidth:
     * first shrinks the scale one gui-scale step at a time (not below 0.3),
     * then truncates with an ellipsis if necessary. Drawn without shadow.
     */
    public static void fitted(GuiGraphicsExtractor g, String s, int x, int y, int maxWidth, int color) {
        // Clamped to at least 1 so the divisions by gs below cannot divide by zero.
        int gs = Math.max(1, Math.round(net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScale()));
        float k = scale();
        // Shrink one gui-scale step at a time while the text is too wide.
        for (int n = Math.round(k * gs); font().width(s) * k > maxWidth && n > 1
                && (n - 1f) / gs >= 0.3f; n--) {
            k = (float) (n - 1) / gs;
        }
        String out = s;
        if (font().width(s) * k > maxWidth) {
            // maxWidth / k converts to unscaled font pixels, and the ellipsis width is reserved so
            // the result still fits.
            out = font().plainSubstrByWidth(s, (int) (maxWidth / k) - font().width("…")) + "…";
        }
        g.pose().pushMatrix();
        g.pose().translate(x, y + (1f - k) * 4f);
        g.pose().scale(k, k);
        g.text(font(), out, 0, 0, color, false);
        g.pose().popMatrix();
    }

    /** Centered with shadow — the standard variant for titles and headings. */
    public static void centered(GuiGraphicsExtractor g, net.minecraft.network.chat.Component c, int cx, int y, int color) {
        draw(g, c, cx - width(c) / 2, y, color, true);
    }

    /** Splits to maxWidth in layout pixels, taking the {@link #draw scale} into account. */
    public static List<net.minecraft.util.FormattedCharSequence> split(net.minecraft.network.chat.Component c, int maxWidth) {
        // Divides by the scale: 100 layout px at scale 2/3 allows 150 font px.
        return font().split(c, (int) (maxWidth / scale()));
    }

    /**
     * Wraps tooltip lines to maxWidth; continuation lines of bullet entries
     * ("· ...") get a hanging indent as wide as the bullet.
     */
    public static List<net.minecraft.util.FormattedCharSequence> wrapTooltip(List<? extends net.minecraft.network.chat.Component> lines, int maxWidth) {
        net.minecraft.client.gui.Font font = net.minecraft.client.Minecraft.getInstance().font;
        // Continuation lines get a hanging indentation: as wide as the bullet.
        String pad = " ".repeat(Math.max(1, Math.round((float) font.width(BULLET) / font.width(" "))));
        List<net.minecraft.util.FormattedCharSequence> out = new java.util.ArrayList<>();
        for (net.minecraft.network.chat.Component c : lines) {
            boolean bullet = c.getString().startsWith(BULLET);
            // Every line of a bullet entry is split narrower by the pad width, so indented
            // continuation lines fit too. maxWidth is passed to the font here without dividing by
            // scale().
            List<net.minecraft.util.FormattedCharSequence> parts = font.split(c, bullet ? maxWidth - font.width(pad) : maxWidth);
            // An empty component splits into no parts; a blank line is kept so the tooltip spacing
            // is preserved.
            if (parts.isEmpty()) {
                out.add(net.minecraft.util.FormattedCharSequence.EMPTY);
                continue;
            }
            for (int i = 0; i < parts.size(); i++) {
                out.add(bullet && i > 0
                        ? net.minecraft.util.FormattedCharSequence.composite(
                                net.minecraft.util.FormattedCharSequence.forward(pad, net.minecraft.network.chat.Style.EMPTY), parts.get(i))
                        : parts.get(i));
            }
        }
        return out;
    }

    /** Scaled line height on screen. */
    public static int lineHeight() {
        // Base 10 px: at gs 3 this is round(6.67) = 7.
        return Math.round(10.0f * scale());
    }

}
