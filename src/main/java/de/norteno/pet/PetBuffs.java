package de.norteno.pet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Single answer to "which pet buffs this player, if any".
 *
 * <ul>
 *   <li><b>Server (authoritative)</b> — reads the server-side pet state, down
 *       cooldown included.</li>
 *   <li><b>Client ({@code level().isClientSide()})</b> — reads the active pet id
 *       kept in {@link #clientActive}.</li>
 * </ul>
 */
public final class PetBuffs {

    /** Which pet this player's own client has out — the client-side view. */
    public static volatile String clientActive = "";

    private PetBuffs() {}

    /** The pet whose buff applies to this player right now — null without an active
     *  pet or during a down cooldown. */
    public static PetType of(Entity e) {
        if (e instanceof ServerPlayer sp) {
            PetData d = PetManager.data(sp);
            PetType t = d.activeType();
            // The buff needs an active pet the player owns whose down cooldown has run out; a
            // positive downTicks value means the pet is still recovering.
            return t != null && d.owns(t) && d.downTicks(t, sp.level().getGameTime()) <= 0 ? t : null;
        }
        if (e instanceof Player p && p.level().isClientSide() && p.isLocalPlayer()) {
            // The client has no pet data, so it goes only by the id in clientActive, with no
            // ownership or cooldown check.
            return PetType.byId(clientActive);
        }
        return null;
    }

    /** True if {@code type}'s buff is live on this player. */
    public static boolean is(Entity e, PetType type) {
        return of(e) == type;
    }

    /** The active pet's effective perk level (server only), 0 without one. */
    public static int level(Entity e) {
        if (e instanceof ServerPlayer sp) {
            PetType t = of(sp);
            PetData.Progress pr = t == null ? null : PetManager.data(sp).progress(t);
            // The level comes from progress training; effectiveLevel can adjust it per player. A
            // missing progress entry yields 0.
            return pr == null ? 0 : PetManager.effectiveLevel(sp, t, PetTraining.perkLevel(pr));
        }
        return 0;
    }
}
