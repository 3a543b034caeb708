package de.norteno.pet;

import de.norteno.net.Network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Makes entities glow for a single player. Server-side expiry state is kept per
 * player and a client payload carries the entity ids and duration.
 *
 * <p>Usage: {@code OwnerGlow.show(owner, pet, 40)} for one entity or
 * {@code show(owner, listOfPets, 40)} for a batch. Durations are in ticks and
 * re-applied on each call.
 */
public final class OwnerGlow {
    /** per-player: entity id → tick-time the glow expires */
    private static final Map<UUID, Map<Integer, Long>> SHOWN = new HashMap<>();

    private OwnerGlow() {}

    /** Highlight one entity for {@code ticks} ticks. */
    public static void show(ServerPlayer owner, Entity e, int ticks) {
        show(owner, List.of(e), ticks);
    }

    /** Highlight a batch of entities for {@code ticks} ticks (one packet). */
    public static void show(ServerPlayer owner, List<? extends Entity> entities, int ticks) {
        // An empty batch returns before a per-player map is created and before any packet is sent.
        if (entities.isEmpty()) return;
        long now = owner.level().getGameTime();
        Map<Integer, Long> mine = SHOWN.computeIfAbsent(owner.getUUID(), k -> new HashMap<>());
        // Expired entries are pruned only here, on the next show for the same player. An entry
        // with until equal to now counts as expired, matching the strict check in glowsFor.
        mine.values().removeIf(until -> until <= now); // drop expired
        List<Integer> ids = new ArrayList<>(entities.size());
        for (Entity e : entities) {
            // Re-showing an entity overwrites its expiry, so a shorter duration can cut an earlier
            // glow short. For example, now=1000 and ticks=40 give 1040.
            mine.put(e.getId(), now + ticks);
            ids.add(e.getId());
        }
        // The expiry is recorded even when the client cannot receive the payload, so glowsFor
        // still reports true.
        if (ServerPlayNetworking.canSend(owner, Network.GlowPayload.TYPE)) {
            ServerPlayNetworking.send(owner, new Network.GlowPayload(ids, ticks));
        }
    }

    /** Whether {@code p} currently has a (non-expired) glow reserved for this entity. */
    public static boolean glowsFor(ServerPlayer p, Entity e) {
        Map<Integer, Long> mine = SHOWN.get(p.getUUID());
        Long until = mine == null ? null : mine.get(e.getId());
        // The glow ends at the tick equal to until. For example, with until=1040, tick 1039 glows
        // and tick 1040 does not.
        return until != null && until > p.level().getGameTime();
    }

    /** Drop the glow state of one player. */
    public static void forget(UUID player) { SHOWN.remove(player); }

    /** Drop the glow state of all players. */
    public static void clearAll() { SHOWN.clear(); }
}
