/*
 * Copies the client's per-entity pet state, keyed by entity id, into each living entity's render
 * state at the end of extractRenderState, then reads it back while drawing. getModelTint is cut
 * short with the stored tint. submit is bracketed by setting SkinTextures.CURRENT at its head and
 * removing it at its return. The casts to TintState rely on that interface being mixed into every
 * LivingEntityRenderState.
 */
package de.norteno.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import de.norteno.client.ClientGlow;
import de.norteno.client.SkinTextures;
import de.norteno.client.SkinTints;
import de.norteno.client.SlimeFlip;
import de.norteno.client.SlimeFlipState;
import de.norteno.client.TintState;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fills the mod's render-state fields from the client state (tint, skin, slime flip, glow), draws
 * the model with the tint, and scopes {@link SkinTextures#CURRENT} to the render of a skinned pet.
 */
@Mixin(LivingEntityRenderer.class)
public class LivingEntityRendererStateMixin {
    /**
     * TAIL runs after the game has filled the state, so these fields are written last. The slime
     * flip is set only on states that implement SlimeFlipState.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void mcpets$fill(LivingEntity entity, LivingEntityRenderState state, float partialTicks, CallbackInfo ci) {
        int id = entity.getId();
        ((TintState) state).mcpets$setTint(SkinTints.get(id));
        ((TintState) state).mcpets$setSkin(SkinTints.skin(id));
        if (state instanceof SlimeFlipState flip) flip.mcpets$setFlip(SlimeFlip.angle(entity, partialTicks));
        // Glowing ids get a white outline; other entities keep whatever outline the game set.
        if (ClientGlow.glows(id)) state.outlineColor = 0xFFFFFF;
    }

    /** The game's model tint gives way to the pet's tint unless that is neutral (-1). */
    @Inject(method = "getModelTint", at = @At("HEAD"), cancellable = true)
    private void mcpets$tint(LivingEntityRenderState state, CallbackInfoReturnable<Integer> cir) {
        int tint = ((TintState) state).mcpets$tint();
        // -1 means no pet tint, and the game's own tint is used. Any other value cancels the
        // method and returns the pet tint.
        if (tint != -1) cir.setReturnValue(tint);
    }

    @Inject(method = "submit", at = @At("HEAD"))
    private void mcpets$skinOn(LivingEntityRenderState state, PoseStack pose, SubmitNodeCollector nodes,
                               CameraRenderState camera, CallbackInfo ci) {
        String[] skin = ((TintState) state).mcpets$skin();
        // A skin is used only when both its parts name a known texture. Otherwise CURRENT is set
        // to null, overwriting any value left by an earlier render on this thread.
        SkinTextures.CURRENT.set(skin != null && SkinTextures.has(skin[0], skin[1]) ? skin : null);
    }

    @Inject(method = "submit", at = @At("RETURN"))
    private void mcpets$skinOff(LivingEntityRenderState state, PoseStack pose, SubmitNodeCollector nodes,
                                CameraRenderState camera, CallbackInfo ci) {
        // Removing the thread-local after submit keeps this entity's skin from reaching later
        // renders on the same thread.
        SkinTextures.CURRENT.remove();
    }
}
