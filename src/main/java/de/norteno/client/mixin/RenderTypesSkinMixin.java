/*
 * Sends the texture argument of each listed RenderTypes factory through SkinTextures.swap, so a
 * swapped skin reaches solid, cutout, translucent and eyes rendering alike.
 */
package de.norteno.client.mixin;

import de.norteno.client.SkinTextures;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Tauscht Entitäts-Texturen über SkinTextures.swap aus.
 */
@Mixin(RenderTypes.class)
public class RenderTypesSkinMixin {
    /**
     * require = 0 lets the mixin apply even if some of the listed methods are not found in the
     * target.
     */
    @ModifyVariable(method = {"entitySolid", "entityCutout", "entityCutoutZOffset",
            "entityCutoutCull", "entityTranslucent", "entityTranslucentCull",
            "entityTranslucentEmissive", "eyes"}, at = @At("HEAD"), argsOnly = true,
            require = 0)
    private static Identifier mcpets$skinTexture(Identifier texture) {
        return SkinTextures.swap(texture);
    }
}
