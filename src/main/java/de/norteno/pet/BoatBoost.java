package de.norteno.pet;

import java.util.function.ToDoubleFunction;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Boots-Bonus durch den Delfin-Pet. Auf dem Server aus {@link PetBuffs} und {@link Perks#dolphinBoat},
 * sonst über {@link #CLIENT}.
 */
public final class BoatBoost {
    private BoatBoost() {}

    /** Wert für Nicht-Server-Spieler; standardmäßig 0, clientseitig ersetzbar. */
    public static ToDoubleFunction<Player> CLIENT = p -> 0;

    /**
     * On the server the perk level counts only while the dolphin buff is active; other players get
     * whatever CLIENT returns, 0 unless replaced.
     */
    public static double bonus(Player p) {
        if (p instanceof ServerPlayer sp)
            return PetBuffs.is(sp, PetType.DOLPHIN) ? Perks.dolphinBoat(PetBuffs.level(sp)) : 0;
        return CLIENT.applyAsDouble(p);
    }
}
