package de.norteno.client;

import de.norteno.net.Network;
import de.norteno.pet.PetData;
import de.norteno.pet.PetManager;
import de.norteno.pet.PetType;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * The loadout HUD: the active pet's head inside its rarity frame (ten level stages plus a finished
 * frame at level 100), a mode pip, a seal marker and cooldown/ability overlays with their remaining
 * time. Movable via the settings; otherwise it sits below the vanilla status-effect icons.
 */
final class PetHud {
    private PetHud() {}

    /** Frame side; the 16² head sits 9 px in from each edge. */
    static final int SIZE = 34;
    /**
     * The level-100 frame is wider, centred on the same head position so the face never moves.
     */
    static final int SPECIAL = 42;
    /** Head size. */
    static final int HEAD = 16;

    /**
     * Which of the ten frames to show: every full ten levels is a stage (capped at 9), level 100
     * gets the finished frame, and with a seal a level at an exact multiple of ten stays on the
     * previous stage.
     */
    static String frameStage(Network.Entry e, boolean atSeal) {
        if (e.lvl() >= PetData.MAX_LEVEL) return "100";
        // Level 35 gives 3, level 30 gives 3, or 2 with a seal. Level 0 with a seal gives -1 and
        // is clamped below.
        int stage = e.lvl() / 10 - (atSeal && e.lvl() % 10 == 0 ? 1 : 0);
        return Integer.toString(Math.max(0, Math.min(9, stage)));
    }

    /** Where the panel sits: the saved position as ratios, else under the effect icons. */
    static int[] position(int w, int h) {
        // A negative hudX or hudY means no saved position. The ratios span the free space, so with
        // w = 400 a hudX of 0.5 gives x = 183.
        if (ClientConfig.hudX >= 0 && ClientConfig.hudY >= 0)
            return new int[] { (int) Math.round(ClientConfig.hudX * (w - SIZE)), (int) Math.round(ClientConfig.hudY * (h - SIZE)) };
        Minecraft mc = Minecraft.getInstance();
        int rows = 0; // 1 = beneficial, 2 = harmful — effects without an icon don't take a row
        if (mc.player != null) for (MobEffectInstance effect : mc.player.getActiveEffects()) {
            if (!effect.showIcon()) continue;
            // One harmful effect forces row 2, and a later beneficial one never lowers it.
            rows = effect.getEffect().value().isBeneficial() ? Math.max(rows, 1) : 2;
        }
        // Each effect row is 26 px tall. For example, with harmful effects showing, y = 53 and x =
        // w - 35.
        return new int[] { w - SIZE - 1, 1 + (rows == 2 ? 26 * 2 : rows == 1 ? 26 : 0) };
    }

    static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!ClientConfig.hud || mc.player == null || ClientPetState.active.isEmpty()
                || mc.gui.screen() instanceof HudPositionScreen) return; // the editor draws its own preview
        PetType t = PetType.byId(ClientPetState.active);
        Network.Entry e = t == null ? null : ClientPetState.pets.get(t.id);
        // An unknown type or a missing entry draws nothing.
        if (e == null) return;
        int[] p = position(g.guiWidth(), g.guiHeight());
        draw(g, p[0], p[1], t, e, true);
    }

    /** The position editor's preview: live state when available, a sample otherwise. */
    static void drawPreview(GuiGraphicsExtractor g, int x, int y) {
        PetType t = ClientPetState.active.isEmpty() ? null : PetType.byId(ClientPetState.active);
        Network.Entry e = t == null ? null : ClientPetState.pets.get(t.id);
        // A level-1 wolf sample, so the editor always has something to place.
        if (t == null || e == null) { t = PetType.WOLF; e = new Network.Entry("wolf", 1, 0, 1, "", null, null, null); }
        draw(g, x, y, t, e, false);
    }

    /**
     * Head, cooldown/ability overlay, frame, corner badges and the remaining time below the panel
     * (above it near the bottom edge). The preview shows no live timers or seal.
     */
    private static void draw(GuiGraphicsExtractor g,
                             int x, int y, PetType t, Network.Entry e, boolean live) {
        // 9 + 16 + 9 = 34 = SIZE, so the head sits centred in the normal frame.
        int hx = x + 9, hy = y + 9; // the head window inside the frame

        // The face — or the spawn egg with the egg-icon setting.
        PetFaces.draw(g, t, hx, hy, HEAD);

        // The preview never shows cooldown or ability time.
        int down = live ? ClientPetState.downSeconds(t.id) : 0;
        int ability = live && !ClientPetState.abilityKey.isEmpty() ? ClientPetState.abilitySeconds() : 0;

        // Cooldown darkens the whole head; an ability covers it from the top.
        if (down > 0) g.fill(hx, hy, hx + HEAD, hy + HEAD, 0xB0101010);
        else if (ability > 0 && ClientPetState.abilityTotalSeconds > 0) {
            // The dark veil shrinks as the ability runs out, leaving the face.
            int h = Math.round(HEAD * Math.min(1f, (float) ability / ClientPetState.abilityTotalSeconds));
            g.fill(hx, hy, hx + HEAD, hy + h, 0x90000000);
        }

        // The rarity frame for the level stage; level 100 uses the wider finished frame.
        Network.Seal seal = live ? ClientPetState.seals.get(t.id) : null;
        String stage = frameStage(e, seal != null);
        String rarity = t.rarity.name().toLowerCase(Locale.ROOT);
        var frame = Identifier.fromNamespaceAndPath("mcpets", "textures/gui/buff/frame_" + rarity + "_" + stage + ".png");
        // For the finished frame fo = (42 - 34) / 2 = 4, so it extends 4 px past the normal frame
        // on every side and the head stays put.
        int fs = stage.equals("100") ? SPECIAL : SIZE, fo = (fs - SIZE) / 2;
        g.blit(frame, x - fo, y - fo, x - fo + fs, y - fo + fs, 0, 1, 0, 1);

        // Corner badges: mode pip + seal marker.
        CompSkin.icon(g, modeIcon(), hx + HEAD - 6, hy + HEAD - 6, 8);
        // The seal marker goes in the head's top-right corner.
        if (seal != null) CompSkin.icon(g, CompSkin.SEAL, hx + HEAD - 4, hy - 1, 5);

        // Remaining seconds: the cooldown first, else the ability.
        if (down > 0 || ability > 0) {
            Component time = Component.literal(PetManager.clock(down > 0 ? down : ability));
            // fo / 2 adds 2 px of clearance for the wider level-100 frame.
            int ty = y + SIZE + 2 + fo / 2; // below the (possibly wider) frame
            if (ty + 8 > g.guiHeight()) ty = y - fo - 10; // would clip at the bottom edge: tuck it above instead
            ExpText.centered(g, time, x + SIZE / 2, ty, down > 0 ? 0xFFFF6655 : 0xFFFFD25A);
        }
    }

    private static int modeIcon() {
        // Clamped to 0–2 so an out-of-range mode from the client state cannot index past the enum.
        // The sprite indices match ModeWheelScreen.icon.
        return switch (PetData.Mode.values()[Math.max(0, Math.min(2, ClientPetState.mode))]) {
            case AGGRESSIVE -> CompSkin.SWORD;
            case DEFEND -> CompSkin.SHIELD;
            case PASSIVE -> CompSkin.PASSIVE;
        };
    }
}
