/*
 * Records which players hurt a boss, directly or through their pets, and credits all of them when
 * it dies. onHurt adds participants per boss. onDeath removes that set, adds the killer, and gives
 * each online participant the fight unlock and guild exam event. Helpers without the final blow
 * also get a kill event.
 */
package de.norteno.pet;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;

/** Boss-Kills zählen für alle Spieler, die selbst oder über ihre Pets am Boss beteiligt waren;
 *  Mithelfer ohne Todesstoß bekommen zusätzlich ein Kill-Ereignis. */
public final class BossCredit {
    private BossCredit() {}

    /**
     * Only these four types count as bosses; isBoss compares by type, so every entity of these
     * types qualifies.
     */
    private static final Set<EntityType<?>> BOSSES = Set.of(EntityTypes.WITHER, EntityTypes.ELDER_GUARDIAN,
            EntityTypes.WARDEN, EntityTypes.ENDER_DRAGON);

    /** Boss → Spieler, die ihm Schaden zugefügt haben (Eintrag wird beim Tod entfernt). */
    private static final Map<LivingEntity, Set<UUID>> FIGHTERS = new WeakHashMap<>();

    public static boolean isBoss(Entity e) { return BOSSES.contains(e.getType()); }

    /** Spieler, dem dieser Angriff zuzurechnen ist (selbst oder als Pet-Besitzer) — oder null. */
    private static ServerPlayer responsible(Entity attacker) {
        if (attacker instanceof ServerPlayer sp) return sp;
        // A pet's damage is credited to its owner; damage from other mobs or with no attacking
        // entity yields null.
        return attacker != null && PetManager.isPet(attacker) ? PetManager.ownerOf(attacker) : null;
    }

    public static void onHurt(LivingEntity boss, DamageSource source) {
        if (!isBoss(boss)) return;
        ServerPlayer p = responsible(source.getEntity());
        if (p != null) FIGHTERS.computeIfAbsent(boss, k -> new HashSet<>()).add(p.getUUID());
    }

    public static void onDeath(LivingEntity boss, DamageSource source) {
        if (!isBoss(boss) || !(boss.level() instanceof ServerLevel level)) return;
        Set<UUID> all = new HashSet<>();
        // The entry is removed rather than read, so a dead boss does not stay in the map.
        Set<UUID> fighters = FIGHTERS.remove(boss);
        if (fighters != null) all.addAll(fighters);
        ServerPlayer credited = responsible(source.getEntity());
        if (credited != null) all.add(credited.getUUID());
        // The path drops the namespace, so a wither builds keys such as "boss_fight:wither" and
        // "kill:wither".
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType()).getPath();
        for (UUID id : all) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p == null) continue;
            // The dragon uses its own key "dragon_fight" instead of "boss_fight:ender_dragon".
            PetUnlocks.count(p, boss.getType() == EntityTypes.ENDER_DRAGON ? "dragon_fight" : "boss_fight:" + type);
            GuildHall.examEvent(p, GuildHall.EXAM_BOSS);
            // Compared by reference with the credited killer, who gets no extra kill event here.
            if (p != credited) PetGates.event(p, "kill:" + type, 1); // Mithelfer ohne Todesstoß
        }
    }
}
