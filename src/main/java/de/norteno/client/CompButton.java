/*
 * A GUI button drawn in one of two styles: a fixed 26x25 settings or close icon, or an 18-px-high
 * three-slice button with a label and an optional icon. The Kind passed to the constructor fixes
 * its size and textures. Pressing it hands the button itself to the callback. icon and iconOnly
 * are chainable setters that take effect on the next render.
 */
package de.norteno.client;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/** Button sliced in three (6-px caps, tiled middle).
 *  SETTINGS and CLOSE variants are fixed 26x25 icon buttons. */
class CompButton extends AbstractButton {
    enum Kind { NORMAL, PRIMARY, SETTINGS, CLOSE }

    private final Kind kind;
    private final Consumer<CompButton> onPress;
    /**
     * -1 means no icon; every drawing path tests icon >= 0.
     */
    private int icon = -1;
    private boolean iconOnly;

    CompButton(int x, int y, int w, Component label, Kind kind, Consumer<CompButton> onPress) {
        // For SETTINGS and CLOSE the w argument is ignored; every other kind uses w and a height
        // of 18.
        super(x, y, kind == Kind.SETTINGS || kind == Kind.CLOSE ? 26 : w,
                kind == Kind.SETTINGS || kind == Kind.CLOSE ? 25 : 18, label);
        this.kind = kind;
        this.onPress = onPress;
    }

    CompButton icon(int index) { this.icon = index; return this; }

    /** Renders only the icon, centered. */
    CompButton iconOnly() { this.iconOnly = true; return this; }

    @Override
    public void onPress(InputWithModifiers input) {
        onPress.accept(this);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        int x = getX(), y = getY(), w = getWidth();
        // Hover counts only while the button is active, so a disabled button never shows a hover
        // texture.
        boolean hover = active && isHoveredOrFocused();
        if (kind == Kind.SETTINGS || kind == Kind.CLOSE) {
            String base = kind == Kind.SETTINGS ? "settings" : "close";
            // UVs 0 to 1 stretch the whole texture over the 26x25 area.
            g.blit(CompSkin.tex(hover ? base + "_hover" : base), x, y, x + 26, y + 25,
                    0, 1, 0, 1);
            if (kind == Kind.SETTINGS) {
                CompSkin.icon(g, CompSkin.SETTINGS, x + 6, y + 7, 12);
            }
            return;
        }
        String tex = !active ? "button_disabled"
                : kind == Kind.PRIMARY ? (hover ? "button_primary_hover" : "button_primary")
                : (hover ? "button_hover" : "button_normal");
        CompSkin.slice3(g, CompSkin.tex(tex), 32, 18, 6, x, y, w);
        // With iconOnly set but no icon index, drawing falls through to the label path.
        if (iconOnly && icon >= 0) {
            // Centres the 14-px icon: with w = 40 it starts at x + 13.
            CompSkin.icon(g, icon, x + (w - 14) / 2, y + 2, 14);
            return;
        }
        int color = !active ? 0xFF8A8F99
                : kind == Kind.PRIMARY ? 0xFFFFFFFF
                : 0xFFE8E2D0;
        // Reserves 14 px for a 12-px icon plus a 2-px gap. A 30-px label with an icon on a 60-px
        // button gives textW 44, so the icon sits at x + 8 and the label at x + 22.
        int textW = ExpText.width(getMessage()) + (icon >= 0 ? 14 : 0);
        int tx = x + (w - textW) / 2;
        if (icon >= 0) {
            CompSkin.icon(g, icon, tx, y + 3, 12);
            tx += 14;
        }
        ExpText.draw(g, getMessage(), tx, y + 5, color, true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
