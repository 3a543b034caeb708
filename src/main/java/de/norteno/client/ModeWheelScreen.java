package de.norteno.client;

import de.norteno.net.Network;
import de.norteno.pet.PetData;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Radial mode wheel: hold to open, steer, release to pick. Three cards over a dim backdrop — the
 * hovered or current one labelled in gold.
 */
public class ModeWheelScreen extends Screen {
    private static final int CARD_W = 52, CARD_H = 34;
    /** Card centre offsets from the dial, relative to the screen centre: AGGRESSIVE ↑ · DEFEND ← · PASSIVE →. */
    private static final int[][] SLOT = {{0, -44}, {-62, 0}, {62, 0}};
    /**
     * Radius in GUI pixels around the screen centre where no card is picked, so releasing without
     * moving the mouse leaves the mode unchanged.
     */
    private static final int DEAD_ZONE = 14;

    private static final int TEXT = 0xFFF0E6D2, GOLD = 0xFFF0C850;

    public ModeWheelScreen() {
        super(Component.translatable("key.mcpets.mode_wheel"));
    }

    /** Which card the cursor points at: -1 at the dial centre or below it. */
    private int hovered(int mouseX, int mouseY) {
        int dx = mouseX - width / 2, dy = mouseY - height / 2;
        if (dx * dx + dy * dy < DEAD_ZONE * DEAD_ZONE) return -1;
        // The downward 90° wedge selects nothing. For example, a cursor 5 px right of and 20 px
        // below the centre returns -1.
        if (dy > 0 && Math.abs(dx) < dy) return -1; // the dead sector below the dial
        // The upward 90° wedge. Points exactly on its diagonals count as AGGRESSIVE, and what
        // remains splits into equal left and right sectors.
        if (-dy >= Math.abs(dx)) return PetData.Mode.AGGRESSIVE.ordinal(); // the top half
        // Returns Mode ordinals, which also index SLOT, so SLOT must list its cards in Mode's
        // declaration order.
        return dx < 0 ? PetData.Mode.DEFEND.ordinal() : PetData.Mode.PASSIVE.ordinal();
    }

    /** Sprite index for each mode. */
    private static int icon(PetData.Mode mode) {
        return switch (mode) {
            case AGGRESSIVE -> CompSkin.SWORD;
            case DEFEND -> CompSkin.SHIELD;
            case PASSIVE -> CompSkin.PASSIVE;
        };
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0x40000000); // a dim backdrop
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int cx = width / 2, cy = height / 2;
        int sel = hovered(mouseX, mouseY);
        PetData.Mode[] modes = PetData.Mode.values();
        for (int i = 0; i < modes.length; i++) {
            // SLOT has exactly three rows, so a fourth Mode constant would index past its end
            // here.
            int x = cx + SLOT[i][0] - CARD_W / 2, y = cy + SLOT[i][1] - CARD_H / 2;
            boolean current = i == ClientPetState.mode;
            // Hover takes priority over the current-mode highlight.
            String card = i == sel ? "card_hover" : current ? "card_selected" : "card";
            g.blit(CompSkin.tex(card), x, y, x + CARD_W, y + CARD_H, 0, 1, 0, 1);
            CompSkin.icon(g, icon(modes[i]), x + CARD_W / 2 - 8, y + 4, 16);
            ExpText.centered(g, modes[i].displayName(), x + CARD_W / 2, y + CARD_H - 11, i == sel || current ? GOLD : TEXT);
        }
        g.fill(cx - 2, cy - 2, cx + 2, cy + 2, sel >= 0 ? GOLD : 0xAAF0E6D2); // the dial
        ExpText.centered(g, Component.translatable("gui.mcpets.wheel.hint"), cx, cy + 30, 0xFFB8A888);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** Commits the hovered mode (if it differs from the current one) and closes the wheel. */
    private void choose(double mouseX, double mouseY) {
        int sel = hovered((int) mouseX, (int) mouseY);
        // A release in the dead zone, or on the current mode, sends nothing but still closes the
        // wheel.
        if (sel >= 0 && sel != ClientPetState.mode) {
            // Sends the constant's name, so renaming a Mode constant changes what goes over the
            // wire.
            ClientPlayNetworking.send(new Network.ActionPayload(Network.ActionPayload.SET_MODE, PetData.Mode.values()[sel].name()));
        }
        onClose();
    }

    /** The current cursor position in GUI coordinates, for key events that carry none. */
    private double mouseX() { return minecraft.mouseHandler.getScaledXPos(minecraft.getWindow()); }
    private double mouseY() { return minecraft.mouseHandler.getScaledYPos(minecraft.getWindow()); }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Releasing the held wheel key is the normal way to pick.
        if (NorteNoClient.modeWheel.matches(event)) { choose(mouseX(), mouseY()); return true; }
        return super.keyReleased(event);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Handles the wheel bound to a mouse button.
        if (NorteNoClient.modeWheel.matchesMouse(event)) { choose(event.x(), event.y()); return true; }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Any click also commits whatever is hovered and closes the wheel.
        choose(event.x(), event.y());
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running in singleplayer while the wheel is open.
        return false;
    }
}
