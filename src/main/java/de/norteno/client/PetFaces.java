package de.norteno.client;

import de.norteno.pet.PetType;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/// The pet-head sprites, shared by the GUI strips, the HUD and the settings preview. With
/// `ClientConfig.eggIcons` every icon switches over to the species' spawn egg instead.
public final class PetFaces {
    /** Default on-screen face size. */
    public static final int SIZE = 12;
    private static final int HINT_TINT = 0xA0404040;

    private PetFaces() {}

    /** @param size on-screen pixel size; above 24 px the large texture is used */
    public static void draw(GuiGraphicsExtractor g, PetType t, int x, int y, int size) {
        // The egg setting overrides the head texture at every size.
        if (ClientConfig.eggIcons) { drawEgg(g, t, x, y, size); return; }
        var id = Identifier.fromNamespaceAndPath("mcpets", "textures/gui/heads/"
                + (size > 24 ? "large/" : "") + t.id + ".png");
        // UVs 0–1 stretch the whole texture across a size × size quad.
        g.blit(id, x, y, x + size, y + size, 0, 1, 0, 1);
    }

    /**
     * The face tinted dark, for pets that aren't owned yet.
     */
    public static void drawHint(GuiGraphicsExtractor g, PetType t, int x, int y, int size, int background) {
        // The background argument is only used here; the head path tints with HINT_TINT instead.
        if (ClientConfig.eggIcons) {
            drawEgg(g, t, x, y, size);
            g.fill(x, y, x + size, y + size, background); // eggs can't be tinted — the overlay fill dims them instead
            return;
        }
        boolean large = size > 24;
        int tex = large ? 128 : 48; // the source PNG's edge — the quad may be any size, the sample grid stays square
        var id = Identifier.fromNamespaceAndPath("mcpets", "textures/gui/heads/" + (large ? "large/" : "") + t.id + ".png");
        // Translucent dark grey: the face shines through, dimmed.
        g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0, 0, size, size, tex, tex, tex, tex, HINT_TINT);
    }

    /** The species' egg, scaled to {@code size} (16² item render scaled via the pose matrix). */
    private static void drawEgg(GuiGraphicsExtractor g, PetType t, int x, int y, int size) {
        var egg = new ItemStack(
                BuiltInRegistries.ITEM.getValue(Identifier.parse(t.spawnEggModel())));
        // The item renders at 16 px, so size 12 gives a scale of 0.75.
        float scale = size / 16f;
        // The push/pop pair keeps the translate and scale from leaking into later draws.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        // Drawn at the origin because the translate has already moved it to x, y.
        g.fakeItem(egg, 0, 0);
        g.pose().popMatrix();
    }
}
