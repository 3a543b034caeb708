/*
 * Lets the player drag the pet HUD icon over a dimmed, gridded overlay and stores where it lands
 * in ClientConfig. A click inside the icon's square starts a drag and records the grab offset;
 * each drag event snaps the icon origin to the grid, clamps it to the screen and stores it as a
 * fraction of the free width and height; release ends the drag. The Auto button sets both
 * fractions to -1. Closing saves the config and returns to the parent screen, while every frame
 * reads the position back through PetHud.position.
 */
package de.norteno.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Micro-screen for the pet-HUD anchor: drag the pet icon to the wished spot,
 * snapped to an 8 px grid. "Auto" returns to the adaptive placement. Positions
 * are saved to the client config as fractions, so they survive resolution and
 * GUI-scale changes.
 */
public class HudPositionScreen extends Screen {

    private static final int GRID = 8;

    private final Screen parent;
    private boolean dragging;
    private int grabX;
    private int grabY;

    public HudPositionScreen(Screen parent) {
        super(Component.translatable("gui.mcpets.settings.hud.move"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int bw = 150;
        addRenderableWidget(Button.builder(Component.translatable("gui.mcpets.settings.hud.auto"),
                        b -> {
                            // A negative hudX is what the status line below treats as automatic
                            // placement.
                            ClientConfig.hudX = -1;
                            ClientConfig.hudY = -1;
                        })
                .bounds(width / 2 - bw - 2, height / 2 + 20, bw, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(width / 2 + 2, height / 2 + 20, bw, 20).build());
    }

    /** Top-left of the movable icon, in pixels. */
    private int[] pos() {
        return PetHud.position(width, height);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0x60000000);
        // Grid, so the snapping target is visible
        for (int x = 0; x < width; x += GRID) {
            g.fill(x, 0, x + 1, height, 0x18FFFFFF);
        }
        for (int y = 0; y < height; y += GRID) {
            g.fill(0, y, width, y + 1, 0x18FFFFFF);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int[] p = pos();
        PetHud.drawPreview(g, p[0], p[1]);
        boolean hover = mouseX >= p[0] && mouseX < p[0] + PetHud.SIZE && mouseY >= p[1] && mouseY < p[1] + PetHud.SIZE;
        if (hover || dragging) {
            g.outline(p[0] - 1, p[1] - 1, 36, 36, 0xFFF0C850);
        }
        ExpText.centered(g, Component.translatable("gui.mcpets.settings.hud.drag"),
                width / 2, height / 2 - 4, 0xFFF0E6D2);
        ExpText.centered(g, Component.translatable(ClientConfig.hudX < 0
                        ? "gui.mcpets.settings.hud.is_auto"
                        : "gui.mcpets.settings.hud.is_custom"),
                width / 2, height / 2 + 6, 0xFFB8A888);
        // Called last so the Auto and Done buttons draw over the preview and the text.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int[] p = pos();
        if (event.x() >= p[0] && event.x() < p[0] + PetHud.SIZE && event.y() >= p[1] && event.y() < p[1] + PetHud.SIZE) {
            dragging = true;
            // The grab offset keeps the clicked point under the cursor, so the icon does not jump
            // its corner to the mouse when the drag starts.
            grabX = (int) event.x() - p[0];
            grabY = (int) event.y() - p[1];
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (!dragging) {
            return super.mouseDragged(event, dx, dy);
        }
        int maxX = width - PetHud.SIZE;
        int maxY = height - PetHud.SIZE;
        // Snap the icon origin to the grid
        int x = Math.max(0, Math.min(maxX, Math.round(((int) event.x() - grabX) / (float) GRID) * GRID));
        int y = Math.max(0, Math.min(maxY, Math.round(((int) event.y() - grabY) / (float) GRID) * GRID));
        // Stored as a fraction of the free width, so with maxX 288 an origin of 96 becomes 0.333;
        // the maxX <= 0 guard avoids dividing by zero when the screen is no wider than the icon.
        ClientConfig.hudX = maxX <= 0 ? 0 : (double) x / maxX;
        ClientConfig.hudY = maxY <= 0 ? 0 : (double) y / maxY;
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        dragging = false;
        return super.mouseReleased(event);
    }

    @Override
    public void onClose() {
        // Dragging only changes the in-memory fields, so the config is written to disk only here.
        ClientConfig.save();
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
