/*
 * Stores a tint colour and a skin identifier array on each living-entity render state through the
 * TintState interface, so client code can set them per frame and read them back while rendering.
 */
package de.norteno.client.mixin;

import de.norteno.client.TintState;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(LivingEntityRenderState.class)
public class LivingRenderStateTintMixin implements TintState {
    @Unique
    private int mcpets$tintColor = -1;
    @Unique
    private String[] mcpets$skinId;

    @Override
    public int mcpets$tint() {
        return mcpets$tintColor;
    }

    @Override
    public void mcpets$setTint(int argb) {
        this.mcpets$tintColor = argb;
    }

    @Override
    public String[] mcpets$skin() {
        return mcpets$skinId;
    }

    @Override
    public void mcpets$setSkin(String[] skin) {
        this.mcpets$skinId = skin;
    }
}
