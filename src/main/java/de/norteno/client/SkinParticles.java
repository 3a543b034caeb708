package de.norteno.client;

import de.norteno.pet.PetSkins;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/**
 * Skins and tints walk around with faint signature particles. One client tick:
 * iterate the synced states collected in {@link SkinTints}, and emit for each
 * at most one particle of each kind with low probability.
 */
final class SkinParticles {
    /** DUST path: chance per tick and pet of a signature dust particle. */
    private static final float DUST = 1f / 6;
    /** ACCENT path: on top, a rare single accent particle when one exists. */
    private static final float ACCENT = 1f / 30;
    /**
     * Compared squared against distanceToSqr, so the limit is 32 * 32 = 1024.
     */
    private static final double RANGE = 32;

    /** Signature accents per skin key. */
    private static final Map<String, ParticleOptions> ACCENTS = Map.of(
            "tint_gold", ParticleTypes.WAX_ON,
            "tint_frost", ParticleTypes.SNOWFLAKE,
            "tint_shadow", ParticleTypes.ASH,
            "tint_emerald", ParticleTypes.HAPPY_VILLAGER,
            "tint_ruby", ParticleTypes.CRIMSON_SPORE,
            "tint_amethyst", ParticleTypes.WITCH);

    private SkinParticles() {
    }

    static void tick(Minecraft client) {
        // Nothing is emitted while disabled, outside a world, or while the game is paused.
        if (!ClientConfig.skinParticles || client.level == null || client.player == null || client.isPaused()) return;
        // Skin pets take their dust color from the skin; plain tints are kept
        // separately in SkinTints and drawn without an accent.
        SkinTints.forEachSkin((id, skin) -> {
            if (!skin[1].startsWith("tint_")) return; // body-shape skins carry no color
            // Tint keys missing from ACCENTS give a null accent, and those pets emit dust only.
            emit(client, id, PetSkins.tint(skin[1]), ACCENTS.get(skin[1]));
        });
        SkinTints.forEachTint((id, color) -> emit(client, id, color, null));
    }

    private static void emit(Minecraft client, int id, int color, ParticleOptions accent) {
        // -1 is the neutral color and emits nothing.
        if (color == -1) return;
        Entity pet = client.level.getEntity(id);
        if (pet == null || !pet.isAlive() || pet.isInvisibleTo(client.player)) return;
        if (pet.distanceToSqr(client.player) > RANGE * RANGE) return;
        RandomSource rnd = pet.getRandom();
        // A roll per tick and pet; at 20 ticks per second that averages about 3.3 dust particles
        // per second.
        if (rnd.nextFloat() < DUST) {
            // The dust color takes RGB only, so the top byte is masked off.
            client.level.addParticle(new DustParticleOptions(color & 0xFFFFFF, 0.7f),
                    pet.getRandomX(0.6), pet.getRandomY(), pet.getRandomZ(0.6), 0, 0.02, 0);
        }
        // This is a separate roll, independent of whether dust was emitted this tick.
        if (accent != null && rnd.nextFloat() < ACCENT) {
            client.level.addParticle(accent,
                    pet.getRandomX(0.6), pet.getRandomY(), pet.getRandomZ(0.6), 0, 0.01, 0);
        }
    }
}
