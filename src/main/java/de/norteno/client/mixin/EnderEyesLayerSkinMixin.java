/*
 * Replaces the enderman's glowing eye texture while a skin is active, so the eyes layer draws the
 * swapped texture instead of the default eyes.
 */
package de.norteno.client.mixin;

import de.norteno.client.SkinTextures;

import net.minecraft.client.renderer.entity.layers.EnderEyesLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Skin-Eyes-Texture des Endermans austauschen (sonst bleiben lila
 *  Augen auch beim Veränderten Enderman sichtbar). */
@Mixin(EnderEyesLayer.class)
public class EnderEyesLayerSkinMixin {
    @Inject(method = "renderType", at = @At("HEAD"), cancellable = true)
    private void mcpets$skinEyes(CallbackInfoReturnable<RenderType> cir) {
        // With no current skin, the default render type stays untouched.
        if (SkinTextures.CURRENT.get() == null) {
            return;
        }
        Identifier eyes = Identifier.withDefaultNamespace(
                "textures/entity/enderman/enderman_eyes.png");
        Identifier skin = SkinTextures.swap(eyes);
        // When swap returns the same identifier, no replacement exists for the eyes, so the
        // vanilla render type is kept.
        if (!skin.equals(eyes)) {
            cir.setReturnValue(RenderTypes.eyes(skin));
        }
    }
}
