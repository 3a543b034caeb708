/*
 * Draws a fixed-size talent-seer panel, centered on screen, from the snapshot held in data, and
 * sends an appraise request when the appraise row is clicked. Each frame, extractRenderState draws
 * the background, tabs, close glow and portrait, then hands off to talents or resist depending on
 * the static tab field. Those methods return the tooltip lines for the hovered row, and these are
 * queued only after super has drawn, so the rows never cover them. Every hit test goes through
 * in(), whose offsets are relative to left and top, so init must have run first. update swaps in a
 * new snapshot without touching the layout.
 */
package de.norteno.client;

import de.norteno.ModVillagers;
import de.norteno.net.Network;
import de.norteno.pet.PetResist;
import de.norteno.pet.PetTraining;
import de.norteno.pet.PetType;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

/**
 * Talent seer screen: its data arrives as a snapshot ({@link Network.SeerPayload});
 * appraising sends a {@link Network.ActionPayload}.
 *
 * <p>Two tabs: talents (appraise button or overall row, then three talent rows)
 * and resistances (up to four rows with stage pips and a progress bar).
 */
public class SeerScreen extends Screen {
    /**
     * Panel size in GUI pixels, used both for centering in init and for stretching the background
     * texture over the whole panel.
     */
    private static final int W = 320;
    private static final int H = 210;

    // Layout of the background texture
    private static final int TAB_Y = 33, TAB_H = 19;
    /**
     * All tab, row, portrait and close offsets are relative to the panel's top-left corner (left,
     * top), which is how in() and the draw calls consume them.
     */
    private static final int TAB1_X = 92, TAB1_W = 108;
    private static final int TAB2_X = 203, TAB2_W = 84;
    private static final int ROW_X = 88, ROW_Y = 56, ROW_W = 216, ROW_H = 32, ROW_STEP = 33;
    private static final int TEXT_X = 38, PORTRAIT_X = 28, PORTRAIT_Y = 66, PORTRAIT = 44;
    private static final int CLOSE_X = 291, CLOSE_Y = 14, CLOSE_W = 26, CLOSE_H = 25;

    /**
     * ARGB colors with full alpha, passed straight to the text drawing calls.
     */
    private static final int TEXT = 0xFFF0E6D2;
    private static final int GOLD = 0xFFF0C850;
    private static final int MUTED = 0xFFB8A888;
    private static final int LILAC = 0xFFC79BFF;
    private static final int GREEN = 0xFF7CCB5A;

    /** 0 = Talents, 1 = Resistance. */
    private static int tab = 1;
    /**
     * Not final, because update replaces the whole snapshot, and the next frame draws from the new
     * one.
     */
    private Network.SeerPayload data;
    private int left, top;

    public SeerScreen(Network.SeerPayload data) {
        super(Component.translatable("entity.mcpets.villager.talent_seer"));
        this.data = data;
    }

    /**
     * Only the data changes here, so the current tab and the layout stay as they are.
     */
    void update(Network.SeerPayload payload) {
        this.data = payload;
    }

    /**
     * Builds the identifier as namespace mcpets, path textures/gui/seer/<name>.png, so "row"
     * becomes textures/gui/seer/row.png.
     */
    private static Identifier tex(String name) {
        return Identifier.fromNamespaceAndPath("mcpets", "textures/gui/seer/" + name + ".png");
    }

    /**
     * Stretches the whole texture (UV 0 to 1) over a w by h box at absolute screen coordinates.
     */
    private void blit(GuiGraphicsExtractor graphics, String name, int x, int y, int w, int h) {
        graphics.blit(tex(name), x, y, x + w, y + h, 0, 1, 0, 1);
    }

    @Override
    protected void init() {
        // Runs on open and on resize, so hit tests stay aligned; for example, a width of 480 gives
        // left = (480 - 320) / 2 = 80.
        this.left = (this.width - W) / 2;
        this.top = (this.height - H) / 2;
    }

    /**
     * Half-open rectangle test: with left 80, the talents tab covers mouse x from 172 up to but
     * not including 280.
     */
    private boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= left + x && mx < left + x + w && my >= top + y && my < top + y + h;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        blit(graphics, tab == 0 ? "background_talents" : "background_resist", left, top, W, H);

        // Tabs as labels with hover marking
        for (int i = 0; i < 2; i++) {
            int tx = i == 0 ? TAB1_X : TAB2_X;
            int tw = i == 0 ? TAB1_W : TAB2_W;
            // Only the inactive tab gets the faint fill, inset 4 px left and right and 2 px top
            // and bottom.
            if (i != tab && in(mouseX, mouseY, tx, TAB_Y, tw, TAB_H)) {
                graphics.fill(left + tx + 4, top + TAB_Y + 2, left + tx + tw - 4, top + TAB_Y + TAB_H - 2, 0x18FFFFFF);
            }
            // The label is centered on the tab, and the active tab is drawn in gold.
            ExpText.centered(graphics, Component.translatable(i == 0 ? "gui.mcpets.seer.tab.talents" : "gui.mcpets.seer.tab.resist"),
                    left + tx + tw / 2, top + TAB_Y + 6, i == tab ? GOLD : TEXT);
        }

        // Close button hover glow
        if (in(mouseX, mouseY, CLOSE_X, CLOSE_Y, CLOSE_W, CLOSE_H)) {
            // The glow is a 14 by 16 image placed inside the larger 26 by 25 close hit area.
            blit(graphics, "close_glow", left + CLOSE_X + 7, top + CLOSE_Y + 4, 14, 16);
        }

        // Portrait = pet icon
        PetType pet = data.pet().isEmpty() ? null : PetType.byId(data.pet());
        // pet stays null for an empty id, and this check also covers byId returning null, so both
        // cases fall into the no-pet message below.
        if (pet != null) {
            PetFaces.draw(graphics, pet, left + PORTRAIT_X, top + PORTRAIT_Y, PORTRAIT);
        }

        // Tooltip collected while drawing the rows and drawn last, so the rows don't cover it
        List<Component> tip = null;

        // The no-pet text is wrapped to ROW_W - 30 = 186 px and stacked line by line from top +
        // 100, replacing both tabs.
        if (pet == null) {
            int y = top + 100;
            for (var line : ExpText.split(Component.translatable("msg.mcpets.seer.no_pet"), ROW_W - 30)) {
                ExpText.draw(graphics, line, left + ROW_X + 15, y, MUTED, false);
                y += ExpText.lineHeight();
            }
        } else if (tab == 0) {
            tip = talents(graphics, pet, mouseX, mouseY);
        } else {
            tip = resist(graphics, mouseX, mouseY);
        }

        // super draws first, so the tooltip registered afterwards appears above everything drawn
        // this frame.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (tip != null) graphics.setTooltipForNextFrame(font, ExpText.wrapTooltip(tip, ExpText.TOOLTIP_WIDTH), mouseX, mouseY);
    }

    /**
     * Row i sits ROW_STEP apart, leaving a 1 px gap between 32 px rows; row 2 starts at top + 56 +
     * 66 = top + 122.
     */
    private int rowY(int i) {
        return top + ROW_Y + i * ROW_STEP;
    }

    private List<Component> talents(GuiGraphicsExtractor graphics, PetType pet, int mouseX, int mouseY) {
        int x = left + ROW_X;

        // Row 0: appraise button (not yet appraised) or overall summary (appraised)
        boolean hoverBtn = !data.appraised() && in(mouseX, mouseY, ROW_X, ROW_Y, ROW_W, ROW_H);
        // Row 0 acts as a button only before appraisal, so the hover look is limited to that case.
        blit(graphics, hoverBtn ? "row_hover" : "row", x, rowY(0), ROW_W, ROW_H);
        blit(graphics, "tab_talents", x + 5, rowY(0) + 4, 24, 24);
        if (data.appraised()) {
            // Unknown talents (negative) count as 0; for example, [5, -1, 9] sums to 14 for the
            // overall rating.
            int sum = 0;
            for (int v : data.talents()) sum += Math.max(0, v);
            ExpText.draw(graphics, ClientPetState.name(pet).copy().withStyle(net.minecraft.ChatFormatting.BOLD),
                    x + TEXT_X, rowY(0) + 6, GOLD, false);
            ExpText.draw(graphics, Component.translatable("gui.mcpets.seer.overall",
                            Component.translatable("seer.mcpets.overall." + ModVillagers.overall(sum))),
                    x + TEXT_X, rowY(0) + 18, TEXT, false);
        } else {
            ExpText.draw(graphics, Component.translatable("gui.mcpets.seer.appraise").withStyle(net.minecraft.ChatFormatting.BOLD),
                    x + TEXT_X, rowY(0) + 6, GOLD, false);
            ExpText.draw(graphics, Component.translatable("gui.mcpets.seer.appraise.cost"), x + TEXT_X, rowY(0) + 18, MUTED, false);
        }

        // Rows 1-3: talent categories; the grade shows "???" while unknown
        int[] icons = {CompSkin.VITALITY, CompSkin.STRENGTH, CompSkin.GIFT};
        // Row k pairs icons[k] with PetTraining.KEYS[k], so both must list the categories in the
        // same order.
        for (int k = 0; k < 3; k++) {
            int y = rowY(k + 1);
            blit(graphics, "row", x, y, ROW_W, ROW_H);
            CompSkin.icon(graphics, icons[k], x + 5, y + 4, 24);
            ExpText.draw(graphics, Component.translatable("talent.mcpets." + PetTraining.KEYS[k]), x + TEXT_X, y + 6, TEXT, false);

            // A short or empty talents list yields -1, which shows "???"; with a list of size 2,
            // the gift row shows "???".
            int v = data.talents().size() > k ? data.talents().get(k) : -1;
            Component grade = v < 0
                    ? Component.literal("???")
                    : Component.translatable("seer.mcpets.grade." + ModVillagers.grade(v)).append(" (" + v + "/15)");
            ExpText.draw(graphics, grade, x + TEXT_X, y + 18, v < 0 ? MUTED : LILAC, false);

            // Training state right-aligned
            boolean train = data.trainable().size() > k && data.trainable().get(k) == 1;
            // Trainable takes priority; otherwise a known gift value passes 100 + v into the
            // message (v = 7 gives 107); every other case gets the plain not-trainable text.
            Component tr = train
                    ? Component.translatable("msg.mcpets.seer.trainable")
                    : (k == 2 && v >= 0)
                    ? Component.translatable("msg.mcpets.seer.not_trainable_gift", 100 + v)
                    : Component.translatable("msg.mcpets.seer.not_trainable");
            // Right-aligned so the text ends 10 px before the row's right edge.
            ExpText.draw(graphics, tr, x + ROW_W - 10 - ExpText.width(tr), y + 12, train ? GREEN : MUTED, false);
        }
        // A tooltip appears only while the appraise button is hovered.
        return hoverBtn ? List.of(Component.translatable("gui.mcpets.seer.appraise.hint")) : null;
    }

    /**
     * Returns the hovered row's tooltip, or null if no row is hovered or there are no states.
     */
    private List<Component> resist(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int x = left + ROW_X;
        List<Component> tip = null;
        java.util.List<Network.ResistState> list = data.resist();
        if (list.isEmpty()) {
            ExpText.draw(graphics, Component.translatable("gui.mcpets.seer.no_weakness"), x + 10, rowY(0) + 12, MUTED, false);
            return null;
        }
        // At most four rows are drawn, however many states arrive.
        for (int i = 0; i < list.size() && i < 4; i++) {
            Network.ResistState r = list.get(i);
            int y = rowY(i);
            // The hit box uses the same ROW_Y + i * ROW_STEP offset as rowY, so the hover marking
            // matches the drawn row.
            boolean hover = in(mouseX, mouseY, ROW_X, ROW_Y + i * ROW_STEP, ROW_W, ROW_H);
            blit(graphics, hover ? "row_hover" : "row", x, y, ROW_W, ROW_H);
            // Category icon
            blit(graphics, "res_" + r.kind(), x + 5, y + 4, 24, 24);
            ExpText.draw(graphics, Component.translatable("resist.mcpets." + r.kind()), x + TEXT_X, y + 5, TEXT, false);

            // Stage pips with the stage label beside them
            for (int s = 0; s < PetResist.MAX_STAGE; s++) {
                // Pip s is full when s < stage, so stage 2 fills the first two; pips are 8 px wide
                // at a 10 px step.
                blit(graphics, s < r.stage() ? "pip_full" : "pip_empty", x + TEXT_X + s * 10, y + 17, 8, 8);
            }
            // Stages above MAX_STAGE reuse the top stage label.
            Component status = Component.translatable("gui.mcpets.seer.res.stage" + Math.min(PetResist.MAX_STAGE, r.stage()));
            ExpText.draw(graphics, status, x + TEXT_X + 34, y + 17, r.stage() >= PetResist.MAX_STAGE ? GREEN : MUTED, false);

            // Progress bar towards the next stage, full once mastered
            int bx = x + 84, w = 120, by = y + 7;
            blit(graphics, "bar_frame", bx, by, w, 8);
            // need is floored at 1 so the division never divides by zero, and the result is capped
            // at 1; progress 30 of need 120 gives 0.25.
            double frac = r.stage() >= PetResist.MAX_STAGE ? 1 : Math.min(1, (double) r.progress() / Math.max(1, r.need()));
            // The inner width is 116 px, so 0.25 rounds to 29 px of fill.
            int fw = (int) Math.round((w - 4) * frac);
            // The fill is tiled in 16 px pieces, with U cut to piece / 16 so the last piece is not
            // squashed; 29 px draws 16, then 13 with U up to 13/16.
            for (int fx = 0; fx < fw; fx += 16) {
                int piece = Math.min(16, fw - fx);
                graphics.blit(tex("bar_fill"), bx + 2 + fx, by + 2, bx + 2 + fx + piece, by + 6, 0, piece / 16f, 0, 1);
            }
            Component time = r.stage() >= PetResist.MAX_STAGE
                    ? Component.translatable("gui.mcpets.seer.res.mastered")
                    : Component.translatable("gui.mcpets.seer.res.points", r.progress(), r.need());
            // Right-aligned to the bar's right edge, just below it.
            ExpText.draw(graphics, time, bx + w - ExpText.width(time), by + 11, MUTED, false);

            // Hover info as a tooltip afterwards
            if (hover) {
                // Rows do not overlap (32 px height, 33 px step), so at most one row fills the
                // tooltip.
                tip = new ArrayList<>();
                tip.add(Component.translatable("resist.mcpets." + r.kind()).withStyle(net.minecraft.ChatFormatting.GOLD));
                tip.add(Component.translatable("resist.mcpets." + r.kind() + ".desc").withStyle(net.minecraft.ChatFormatting.GRAY));
                tip.add(Component.translatable("gui.mcpets.seer.res.exposure",
                        Component.translatable("resist.mcpets." + r.kind() + ".exposure"))
                        .withStyle(net.minecraft.ChatFormatting.AQUA));
                // The teach hint stands out in yellow only at stage 0 and is dimmed once any stage
                // is reached.
                tip.add(Component.translatable("gui.mcpets.seer.res.teach",
                        Component.translatable("resist.mcpets." + r.kind() + ".item"))
                        .withStyle(r.stage() == 0 ? net.minecraft.ChatFormatting.YELLOW : net.minecraft.ChatFormatting.DARK_GRAY));
            }
        }
        return tip;
    }

    /**
     * Order of checks: tabs, then close, then the appraise row, then super; the first match
     * consumes the click.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y();
        for (int i = 0; i < 2; i++) {
            if (in(mx, my, i == 0 ? TAB1_X : TAB2_X, TAB_Y, i == 0 ? TAB1_W : TAB2_W, TAB_H)) {
                // tab is static, so the chosen tab carries over to the next time this screen
                // opens.
                tab = i;
                click();
                return true;
            }
        }
        if (in(mx, my, CLOSE_X, CLOSE_Y, CLOSE_W, CLOSE_H)) {
            click();
            onClose();
            return true;
        }
        // The appraise row lives only on the talents tab
        if (tab == 0 && !data.pet().isEmpty() && !data.appraised()
                && in(mx, my, ROW_X, ROW_Y, ROW_W, ROW_H)) {
            click();
            // Only sends the request; local data stays unchanged until update supplies a new
            // snapshot.
            ClientPlayNetworking.send(new Network.ActionPayload(Network.ActionPayload.SEER_APPRAISE, ""));
            return true;
        }
        // Clicks outside the panel's controls go to the default screen handling.
        return super.mouseClicked(event, doubleClick);
    }

    private void click() {
        this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape or the inventory key closes the screen, matching how inventory-style screens
        // behave.
        if (event.isEscape() || this.minecraft.options.keyInventory.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the seer screen is open.
        return false;
    }
}
