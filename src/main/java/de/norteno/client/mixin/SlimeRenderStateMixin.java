/*
 * Stores a slime's flip angle in degrees on its render state through SlimeFlipState. The
 * renderer's setupRotations hook reads it and skips the rotation when the value is 0.
 */
package de.norteno.client.mixin;

import de.norteno.client.SlimeFlipState;

import net.minecraft.client.renderer.entity.state.SlimeRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Schleim-Salto: Flip-Winkel im Render-State tragen (angewendet wird er
 *  im setupRotations-Mixin des Renderers). */
@Mixin(SlimeRenderState.class)
public class SlimeRenderStateMixin implements SlimeFlipState {
    @Unique
    private float mcpets$flipDegrees;

    @Override
    public float mcpets$flip() {
        return mcpets$flipDegrees;
    }

    @Override
    public void mcpets$setFlip(float degrees) {
        this.mcpets$flipDegrees = degrees;
    }
}
