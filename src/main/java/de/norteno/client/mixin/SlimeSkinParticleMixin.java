package de.norteno.client.mixin;

import de.norteno.client.SkinTints;
import de.norteno.pet.PetSkins;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.monster.cubemob.Slime;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Colours the splash particles of a painted slime to match its skin (client side only):
 * Slime.getParticleType() is replaced by a dust particle in the skin's tint.
 */
@Mixin(Slime.class)
public class SlimeSkinParticleMixin {

    @Inject(method = "getParticleType", at = @At("HEAD"), cancellable = true)
    private void mcpets$skinColoredSplash(CallbackInfoReturnable<ParticleOptions> cir) {
        Slime self = (Slime) (Object) this;
        // Tints are client state, so on the server the vanilla slime particle is kept.
        if (!self.level().isClientSide()) return;

        String[] skin = SkinTints.skin(self.getId());
        // A skin entry takes precedence over a plain tint looked up by entity id.
        int rgb = skin != null ? PetSkins.tint(skin[1]) : SkinTints.get(self.getId());
        // -1 means no tint, so the vanilla particle stays.
        if (rgb == -1) return;

        // The mask drops the alpha byte and keeps 24-bit RGB at scale 1, e.g. 0xFF33AA55 becomes
        // 0x33AA55.
        cir.setReturnValue(new DustParticleOptions(rgb & 0xFFFFFF, 1f));
    }
}
