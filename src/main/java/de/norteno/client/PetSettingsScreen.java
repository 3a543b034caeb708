/*
 * Builds the pet settings screen: the sliders and toggles write client options straight into
 * ClientConfig fields, while the sound interval is held as an index into a fixed step table. The
 * interval index and volume are captured when the screen is constructed. On close the config is
 * saved, the volume goes to the server only if it changed, and the interval is sent only by an
 * admin who changed it. Then the parent screen is shown again. The HUD and the pet-face drawing
 * read the hud and eggIcons flags directly.
 */
package de.norteno.client;

import de.norteno.net.Network;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Client settings: pet sound interval (sent to the server, admins only), volume, HUD, icon style
 * and skin particles.
 *
 * The interval slider snaps through fixed steps — non-linear in seconds.
 */
public class PetSettingsScreen extends Screen {
    /**
     * Step seconds in slider order; index 0 stands for muted, which updateMessage shows instead of
     * "every 0".
     */
    private static final int[] INTERVALS = {0, 5, 10, 15, 20, 30, 45, 60, 90, 120, 180, 240, 300};
    private static final int W = 220;

    private final Screen parent;
    /**
     * An index into INTERVALS, not seconds; the slider and onClose both go through the table.
     */
    private int interval;
    /**
     * Baselines for onClose, so nothing is sent when the user leaves these values unchanged.
     */
    private final int startInterval, startVolume;

    public PetSettingsScreen(Screen parent) {
        super(Component.translatable("gui.mcpets.settings.title"));
        this.parent = parent;
        // The server's value may lie between steps: 25 s is equally far from 20 and 30, and the
        // strict comparison keeps the earlier index, so the slider starts at 20.
        this.interval = nearestIndex(ClientPetState.soundEvery);
        this.startInterval = interval;
        this.startVolume = ClientConfig.volume;
    }

    private static int nearestIndex(int secs) {
        int best = 0;
        for (int i = 1; i < INTERVALS.length; i++)
            if (Math.abs(INTERVALS[i] - secs) < Math.abs(INTERVALS[best] - secs)) best = i;
        return best;
    }

    @Override
    protected void init() {
        int x = (width - W) / 2, y = height / 2 - 50;

        // The slider's 0–1 position is index / 12, so 45 s (index 6) starts at 0.5.
        AbstractSliderButton intervalSlider = new AbstractSliderButton(x, y, W, 20, Component.empty(), (double) interval / (INTERVALS.length - 1)) {
            { updateMessage(); }

            @Override
            protected void updateMessage() {
                int secs = INTERVALS[interval];
                setMessage(Component.translatable("gui.mcpets.settings.interval",
                        secs == 0 ? Component.translatable("gui.mcpets.sounds.muted")
                                : Component.translatable("gui.mcpets.sounds.every", secs)));
            }

            @Override
            protected void applyValue() {
                // Rounds the position to the nearest step, so 0.46 × 12 = 5.52 becomes index 6,
                // which is 45 s.
                interval = (int) Math.round(this.value * (INTERVALS.length - 1));
            }
        };
        // A non-admin still sees the server's interval but can't drag it, and onClose never sends
        // it.
        intervalSlider.active = ClientPetState.admin; // display-only without admin rights
        intervalSlider.setTooltip(Tooltip.create(Component.translatable(ClientPetState.admin
                ? "gui.mcpets.settings.interval.hint" : "gui.mcpets.settings.admin_only")));
        addRenderableWidget(intervalSlider);

        // Volume in 5 % steps up to 100.
        addRenderableWidget(new AbstractSliderButton(x, y + 24, W, 20, Component.empty(), ClientConfig.volume / 100.0) {
            { updateMessage(); }

            @Override
            protected void updateMessage() {
                setMessage(Component.translatable("gui.mcpets.settings.volume",
                        ClientConfig.volume == 0 ? Component.translatable("options.off")
                                : Component.literal(ClientConfig.volume + "%")));
            }

            @Override
            protected void applyValue() {
                // Snaps to 5 % steps: a position of 0.37 gives 7.4, which rounds to 7 and then
                // becomes 35.
                ClientConfig.volume = (int) Math.round(this.value * 20) * 5;
            }
        }).setTooltip(Tooltip.create(Component.translatable("gui.mcpets.settings.volume.hint")));

        // The loadout HUD on/off.
        addRenderableWidget(Button.builder(hudLabel(), b -> {
            // Takes effect on the HUD's next render, since PetHud.render checks this flag each
            // frame; it is only written to disk by ClientConfig.save in onClose.
            ClientConfig.hud = !ClientConfig.hud;
            b.setMessage(hudLabel());
        }).bounds(x, y + 48, W - 74, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.mcpets.settings.hud.hint"))).build());
        // Opens the HUD position editor.
        addRenderableWidget(Button.builder(Component.translatable("gui.mcpets.settings.hud.move"),
                b -> minecraft.gui.setScreen(new HudPositionScreen(this))).bounds(x + W - 70, y + 48, 70, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.mcpets.settings.hud.move.hint"))).build());

        // Heads or spawn eggs as pet icons.
        addRenderableWidget(Button.builder(iconLabel(), b -> {
            // PetFaces checks this flag on every draw, so heads switch to eggs everywhere at once.
            ClientConfig.eggIcons = !ClientConfig.eggIcons;
            b.setMessage(iconLabel());
        }).bounds(x, y + 72, W, 20).tooltip(Tooltip.create(Component.translatable("gui.mcpets.settings.icons.hint"))).build());

        // Skin particles on/off.
        addRenderableWidget(Button.builder(particleLabel(), b -> {
            ClientConfig.skinParticles = !ClientConfig.skinParticles;
            b.setMessage(particleLabel());
        }).bounds(x, y + 96, W, 20).tooltip(Tooltip.create(Component.translatable("gui.mcpets.settings.particles.hint"))).build());

        // Goes through onClose, so the save and any sends happen here too.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(x, y + 128, W, 20).build());
    }

    private static Component iconLabel() {
        return Component.translatable("gui.mcpets.settings.icons", Component.translatable(ClientConfig.eggIcons
                ? "gui.mcpets.settings.icons.eggs" : "gui.mcpets.settings.icons.heads"));
    }

    private static Component particleLabel() {
        return Component.translatable("gui.mcpets.settings.particles", Component.translatable(
                ClientConfig.skinParticles ? "options.on" : "options.off"));
    }

    private static Component hudLabel() {
        return Component.translatable("gui.mcpets.settings.hud", Component.translatable(
                ClientConfig.hud ? "options.on" : "options.off"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // Drawn after super so the gold title sits over whatever the base screen renders.
        g.centeredText(font, title.copy().withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), width / 2, height / 2 - 72, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        // Saves even when nothing changed; the sends below each compare against the baselines from
        // construction.
        ClientConfig.save();
        if (ClientConfig.volume != startVolume) sendVolume();
        // The interval leaves as its seconds value from the table, not as the index.
        if (ClientPetState.admin && interval != startInterval)
            ClientPlayNetworking.send(new Network.ActionPayload(Network.ActionPayload.SOUND, String.valueOf(INTERVALS[interval])));
        minecraft.gui.setScreen(parent);
    }

    /** Sends the volume to the server. No-op when the channel isn't available. */
    static void sendVolume() {
        // Also called from outside this screen, so it checks that the action channel can be sent
        // on before sending.
        if (ClientPlayNetworking.canSend(Network.ActionPayload.TYPE))
            ClientPlayNetworking.send(new Network.ActionPayload(Network.ActionPayload.VOLUME, String.valueOf(ClientConfig.volume)));
    }
}
