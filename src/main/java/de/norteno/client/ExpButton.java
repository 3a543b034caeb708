package de.norteno.client;

import de.norteno.pet.PetType;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A button painted to match the menu art: flat fill, a light top/left
 * bevel and a dark bottom/right bevel, with the expedition's own text
 * centred on top. Styles: wood (neutral), brass (gold accent, dark text),
 * teal (secondary), green/red (confirm/danger), ghost (artwork only).
 *
 * <p>A button may carry the pet's face icon, a right-aligned label, a home
 * glyph, and a disabled state that mutes the fill.
 */
public class ExpButton extends AbstractButton {
    private final Consumer<ExpButton> onPress;
    private Style style;
    /** Optional leading face icon, drawn small at the left edge. */
    private PetType face;
    /** Optional right-aligned label. */
    private Component right = Component.empty();
    /** Whether to draw a small home glyph at the row's right edge. */
    private boolean home;
    /** Artwork drawn for {@link Style#GHOST} buttons. */
    private Identifier image;

    public enum Style { WOOD, BRASS, TEAL, GREEN, RED, GHOST }

    public ExpButton(int x, int y, int width, int height,
                     Component label, Style style,
                     Consumer<ExpButton> onPress) {
        super(x, y, width, height, label);
        this.style = style;
        this.onPress = onPress;
    }

    public ExpButton face(PetType t) { this.face = t; return this; }

    public ExpButton right(Component c) { this.right = c; return this; }

    public ExpButton image(Identifier tex) { this.image = tex; return this; }

    public ExpButton home(boolean h) { this.home = h; return this; }

    @Override
    public void onPress(InputWithModifiers input) {
        onPress.accept(this);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();

        if (style == Style.GHOST) {
            // The artwork is the button: a dimming scrim on top while
            // inactive, a light brightening under the cursor.
            if (image != null) {
                // A ghost button without an image draws only the overlays.
                g.blit(image, x, y, x + w, y + h, 0f, 1f, 0f, 1f);
            }
            if (!active) {
                g.fill(x, y, x + w, y + h, 0x90101010);
            } else if (isHoveredOrFocused()) {
                g.fill(x, y, x + w, y + h, 0x40FFFFFF);
            }
            return;
        }

        int base, light, dark, text;
        switch (style) {
            case BRASS -> { base = 0xFFC7961C; light = 0xFFF0C850; dark = 0xFF7A560A; text = 0xFF2A1A08; }
            case TEAL -> { base = 0xFF2E8C96; light = 0xFF6FD3DD; dark = 0xFF14505A; text = 0xFFFFFFFF; }
            case GREEN -> { base = 0xFF3E8E2E; light = 0xFF7CCB5A; dark = 0xFF1F4E16; text = 0xFFFFFFFF; }
            case RED -> { base = 0xFFA52A20; light = 0xFFD9604F; dark = 0xFF5A120C; text = 0xFFFFFFFF; }
            default -> { base = 0xFF6A4A2E; light = 0xFF8E6A44; dark = 0xFF2E1E10; text = 0xFFF0E6D2; }
        }
        // Disabled replaces the style's colours entirely. Hover brightens only base and light and
        // keeps the dark bevel.
        if (!active) { base = 0xFF2A2420; light = 0xFF3A332D; dark = 0xFF15110D; text = 0xFF6E665C; }
        else if (isHoveredOrFocused()) {
            base = brighten(base);
            light = brighten(light);
        }

        // A dark rim, the fill, and a hard 1px bevel (light top/left,
        // dark bottom/right).
        g.fill(x, y, x + w, y + h, 0xFF1A120A);
        // Order matters, since each fill covers the earlier ones. The dark strips go last, so the
        // top-right and bottom-left bevel corners end up dark.
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, base);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, light);
        g.fill(x + 1, y + 1, x + 2, y + h - 1, light);
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, dark);
        g.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, dark);

        Font font = Minecraft.getInstance().font;
        int tx = x + 4;
        if (face != null) {
            // The face is 12px when h is at least 14, otherwise h - 2, e.g. h 10 gives 8.
            int s = h >= 14 ? 12 : h - 2;
            PetFaces.draw(g, face, x + 2, y + (h - s) / 2, s);
            if (!active) g.fill(x + 2, y + (h - s) / 2, x + 2 + s, y + (h - s) / 2 + s, 0x90000000);
            tx = x + 4 + s;
        }
        int ty = y + (h - 8) / 2;
        // The shadow is off only on active brass, where the text is dark on gold.
        boolean shadow = !active || style != Style.BRASS;
        if (face == null && right.getString().isEmpty()) {
            // Plain centred label.
            ExpText.draw(g, getMessage(), x + (w - ExpText.width(getMessage())) / 2 + 1, ty, text, shadow);
            return;
        }
        // Row layout: label after the face, cut with an ellipsis to fit, then
        // the right-aligned hint and the optional home glyph.
        int rw = ExpText.width(right);
        // Room for the label: 4px right padding, the right label, 9px for the home glyph and a 3px
        // gap. E.g. x 0, w 120, tx 16, rw 20 with home gives 68.
        int avail = x + w - 4 - rw - (home ? 9 : 0) - 3 - tx;
        Component label = getMessage();
        if (ExpText.width(label) > avail) {
            // The ellipsis width is taken off first, so the cut text plus "…" stays within avail.
            label = Component.literal(font.plainSubstrByWidth(
                    label.getString(), (int) ((avail - ExpText.width("…")) / ExpText.scale())) + "…");
        }
        ExpText.draw(g, label, tx, ty, text, shadow);
        // The right label ends 4px from the edge, or 13px when the home glyph follows it.
        if (rw > 0) ExpText.draw(g, right, x + w - 4 - rw - (home ? 9 : 0), ty,
                !active ? 0xFF8A8070
                        : style == Style.BRASS ? 0xFF4A3010 : 0xFFE8D8B0, shadow);
        // The home glyph is 8px, ending 3px inside the right edge.
        if (home) ExpIcons.draw(g, ExpIcons.HOME, x + w - 11, y + (h - 8) / 2, 8);
    }

    private static int brighten(int c) {
        // Adds 18 to each channel, capped at 255, and forces full alpha, e.g. 0xFF6A4A2E becomes
        // 0xFF7C5C40.
        int r = Math.min(255, ((c >> 16) & 0xFF) + 18);
        int gr = Math.min(255, ((c >> 8) & 0xFF) + 18);
        int b = Math.min(255, (c & 0xFF) + 18);
        return 0xFF000000 | (r << 16) | (gr << 8) | b;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        this.defaultButtonNarrationText(narrationElementOutput);
    }
}
