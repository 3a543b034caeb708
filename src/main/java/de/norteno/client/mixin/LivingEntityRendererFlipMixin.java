package de.norteno.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.norteno.client.SlimeFlipState;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Dreht einen Schleim mit gesetztem Flip-Winkel um die Querachse durch die
 * Mitte seiner Hitbox (Salto).
 *
 * <p>Die Rotation wird im setupRotations-TAIL auf den PoseStack angehaengt,
 * also nach den uebrigen Rotationen des Renderers.</p>
 */
@Mixin(LivingEntityRenderer.class)
public class LivingEntityRendererFlipMixin {
    /**
     * Applied at TAIL, so the salto comes after the renderer's own body rotation.
     */
    @Inject(method = "setupRotations", at = @At("TAIL"))
    private void mcpets$salto(LivingEntityRenderState state, PoseStack poseStack,
                              float bodyRot, float entityScale, CallbackInfo ci) {
        // Only render states that carry SlimeFlipState are turned, and an angle of exactly 0 adds
        // no rotation.
        if (!(state instanceof SlimeFlipState flip) || flip.mcpets$flip() == 0.0F) {
            return;
        }
        // The pivot is the hitbox centre in model units: the world height is divided by the entity
        // scale. Example: height 2.04, scale 2 gives a pivot at 0.51.
        float mid = state.boundingBoxHeight / 2.0F / entityScale;
        poseStack.rotateAround(Axis.XP.rotationDegrees(flip.mcpets$flip()), 0.0F, mid, 0.0F);
    }
}
