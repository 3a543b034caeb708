package de.norteno.pet;

import de.norteno.compat.Compat;
import de.norteno.net.Network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.golem.SnowGolem;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * All pet combat logic in one place: stats, melee swings, owner marks and move
 * orders, and target finding.
 */
public final class PetCombat {

    private PetCombat() {}

    // --- Stats (server) ---

    /** Raw (level-scaled) melee damage. */
    public static double baseDamage(PetType type, int lvl) {
        // At lvl 100 the base is 2.0 + 5.0 = 7.0, then it is scaled by the type's damageFactor.
        return (2.0 + lvl * 0.05) * type.damageFactor();
    }

    /** Melee damage incl. a percentage bonus from e.g. Endurance strength (strength%). */
    public static double baseDamage(PetType type, int lvl, int strengthPercent) {
        // For example, 25 percent gives a factor of 1.25. Dividing by 100.0 keeps the fraction,
        // where integer division would drop it.
        return baseDamage(type, lvl) * (1.0 + strengthPercent / 100.0);
    }

    /** Max HP scaled by level and pet type. */
    public static double maxHealth(PetType type, int lvl) {
        // At lvl 100 the base is 14 + 26 = 40 HP before healthFactor.
        return (14.0 + lvl * 0.26) * type.healthFactor();
    }

    /** HP incl. a percentage bonus from e.g. Endurance vitality (vitality%). */
    public static double maxHealth(PetType type, int lvl, int vitalityPercent) {
        return maxHealth(type, lvl) * (1.0 + vitalityPercent / 100.0);
    }

    /** Recovery time when downed: the level cuts up to 50%, HP breeds take longer. */
    public static int recoveryTicks(PetType type, int lvl) {
        double minutes = Math.min(10.0, 6.0 * type.healthFactor());      // capped at 10 min
        // The level is clamped to 0..100, so levels past 100 give no further speedup.
        double speedup = 1.0 - 0.5 * Math.min(100, Math.max(0, lvl)) / 100.0;   // up to 50% off
        // With healthFactor 1.0 this is 6 min, or 7200 ticks at lvl 0 and 3600 ticks at lvl 100.
        return (int) Math.round(minutes * 60 * 20 * speedup);
    }

    /** Final damage against a target: base times the pet's strength factor.
     *  Axolotls hit 50% harder in water. */
    public static float damageAgainst(Mob pet, PetType type, int lvl, LivingEntity target) {
        double d = baseDamage(type, lvl) * PetManager.strengthFactor(pet);
        if (type == PetType.AXOLOTL && target.isInWater()) d *= 1.5;
        return (float) d;
    }

    /** Melee attack (server): animation, damage, knockback and side effects. */
    public static void meleeHit(Mob pet, PetType type, int lvl, LivingEntity target) {
        if (!(pet.level() instanceof ServerLevel level)) return;
        Compat.swingMainHand(pet);
        level.broadcastEntityEvent(pet, (byte) 4); // "attack happened" -> client animation

        DamageSource source = pet.damageSources().mobAttack(pet);
        float dmg = damageAgainst(pet, type, lvl, target);
        // Knockback, wither and the last-hurt record happen only when the hit actually dealt
        // damage.
        if (target.hurtServer(level, source, dmg)) {
            // The Y component is zeroed so the push stays horizontal and points from the pet to
            // the target.
            Vec3 push = target.position().subtract(pet.position()).multiply(1, 0, 1);
            // If both stand on the same horizontal spot there is no direction to push in, so
            // knockback is skipped.
            if (push.lengthSqr() > 1.0E-4) {
                target.knockback(0.3, -push.x, -push.z, source, dmg);
            }
            // Side effect: Wither Skeleton brings the wither.
            if (type == PetType.WITHER_SKELETON && !target.hasEffect(MobEffects.WITHER)) {
                target.addEffect(new MobEffectInstance(MobEffects.WITHER, 175), pet);
            }
            pet.setLastHurtMob(target);
        }
    }

    // --- Owner marking and move orders (server) ---

    private static final Map<UUID, Integer> MARKED = new HashMap<>();
    /**
     * This matches the 24-block limit in isMarkable, so marked and automatic targets share one
     * reach.
     */
    static final double MAX_TARGET_DIST = 24.0;
    private static final int RECENT = 200;
    private static final double AGGRO_RANGE = 12.0;

    /** Entities that belong to or side with players: never pet targets. */
    public static boolean isBystander(Entity e) {
        // A player's pet/mount, a villager, a player-built golem or a snow golem.
        if (e instanceof OwnableEntity own
                && own.getOwner() instanceof Player) return true;
        if (e instanceof AbstractVillager) return true;
        if (e instanceof IronGolem g && g.isPlayerCreated()) return true;
        if (e instanceof SnowGolem) return true;
        // An allay that likes a player belongs to that player; wild allays stay fair game.
        return e instanceof Allay a
                && a.getBrain().getMemory(MemoryModuleType.LIKED_PLAYER).isPresent();
    }

    /** May the player put this on the mark? Living, near, not a bystander, player or pet. */
    public static boolean isMarkable(ServerPlayer owner, Entity e) {
        if (!(e instanceof LivingEntity le) || !le.isAlive() || le == owner
                || isBystander(e) || e instanceof Player || PetManager.isPet(e)) return false;
        if (e instanceof OwnableEntity own
                && own.getOwner() instanceof Player) return false;
        if (e instanceof AbstractVillager) return false;
        if (e instanceof IronGolem g && g.isPlayerCreated()) return false;
        if (e instanceof Allay a && a.getBrain().getMemory(
                MemoryModuleType.LIKED_PLAYER).isPresent()) return false;
        // A target in another level is never markable, and otherwise it must be within 24 blocks
        // of the owner.
        return e.level() == owner.level() && e.distanceToSqr(owner) <= MAX_TARGET_DIST * MAX_TARGET_DIST;
    }

    /** Currently marked target (server side) if still valid. Otherwise clear it. */
    public static LivingEntity marked(ServerPlayer owner) {
        Integer id = MARKED.get(owner.getUUID());
        if (id == null) return null;
        // Entity ids are looked up in the owner's current level, so a mark does not survive a
        // level change.
        Entity e = owner.level().getEntity(id);
        if (e instanceof LivingEntity le && isMarkable(owner, e)) return le;
        unmark(owner, true); // gone or no longer markable
        return null;
    }

    /**
     * Move order: the pet disengages and walks to a fixed spot, not the owner,
     * until it gets there ({@link #reached}) or the order times out.
     */
    private record Order(Vec3 dest, long until) {}
    /**
     * This holds at most one order per owner; a new order overwrites the old one.
     */
    private static final Map<UUID, Order> ORDERS = new HashMap<>();
    private static final int ORDER_TICKS = 400; // 20s - then back to normal AI

    public static void orderMove(ServerPlayer owner, Vec3 dest) {
        // Taking a move order drops the mark and clears it on the client without the overlay
        // message that unmark sends.
        if (MARKED.remove(owner.getUUID()) != null) Network.sendTarget(owner, -1);
        // The order expires 400 game ticks after it is issued.
        ORDERS.put(owner.getUUID(), new Order(dest, owner.level().getGameTime() + ORDER_TICKS));
        Mob pet = PetManager.activeEntity(owner);
        if (pet != null) {
            pet.setTarget(null);
            pet.getNavigation().stop();
        }
    }

    /** Destination while a move order runs, else null. */
    public static Vec3 order(ServerPlayer owner) {
        Order o = ORDERS.get(owner.getUUID());
        if (o == null) return null;
        // Expiry is checked lazily here. The order stays valid through the tick equal to until.
        if (owner.level().getGameTime() > o.until()) {
            ORDERS.remove(owner.getUUID());
            return null;
        }
        return o.dest();
    }

    /** The pet stands on its spot (within 1.5 blocks horizontally, 2.5 vertically). */
    public static boolean reached(Mob pet, Vec3 dest) {
        double dx = pet.getX() - dest.x;
        double dz = pet.getZ() - dest.z;
        // Squared distances are compared, so the horizontal limit is 2.25.
        return dx * dx + dz * dz < 1.5 * 1.5 && Math.abs(pet.getY() - dest.y) < 2.5;
    }

    /** Order served: the pet resumes its normal behaviour. */
    public static void orderDone(ServerPlayer owner) {
        ORDERS.remove(owner.getUUID());
    }

    /** Cancel a running move order. Returns false if none was running. */
    public static boolean cancelOrder(ServerPlayer owner) {
        return ORDERS.remove(owner.getUUID()) != null;
    }

    public static void mark(ServerPlayer owner, LivingEntity target) {
        ORDERS.remove(owner.getUUID()); // a mark replaces any move order
        MARKED.put(owner.getUUID(), target.getId());
        Mob pet = PetManager.activeEntity(owner);
        if (pet != null) pet.setTarget(target);   // attack right away
        Network.sendTarget(owner, target.getId());
    }

    /** Clear the marked target. Returns false if nothing was marked. */
    public static boolean unmark(ServerPlayer owner, boolean lost) {
        Integer id = MARKED.remove(owner.getUUID());
        if (id == null) return false;
        Mob pet = PetManager.activeEntity(owner);
        LivingEntity t = pet == null ? null : targetOf(pet);
        // The pet's target is cleared only if it is the unmarked entity, so any other fight
        // continues.
        if (t != null && t.getId() == id) pet.setTarget(null); // stop attacking the unmarked target
        Network.sendTarget(owner, -1);
        owner.sendOverlayMessage(Component.translatable(
                lost ? "msg.mcpets.target.lost" : "msg.mcpets.target.cleared").withStyle(ChatFormatting.GRAY));
        return true;
    }

    public static boolean isMarked(ServerPlayer owner, Entity e) {
        Integer id = MARKED.get(owner.getUUID());
        return id != null && id == e.getId();
    }

    /**
     * This clears both maps for the player but sends nothing to the client.
     */
    public static void forget(UUID player) {
        MARKED.remove(player);
        ORDERS.remove(player);
    }

    // --- Target finding ---

    /** May the pet attack this entity? A marked target only needs to stay markable. */
    public static boolean isValidTarget(Mob pet, ServerPlayer owner, Entity e) {
        // A marked entity skips the creeper, golem and bystander-based exclusions below, so a
        // creeper can be attacked once marked.
        if (e != null && e != pet && isMarked(owner, e)) return isMarkable(owner, e);
        if (!(e instanceof LivingEntity le) || !le.isAlive() || le == owner || le == pet) return false;
        if (e instanceof Player || e instanceof Creeper || PetManager.isPet(e)) return false; // never players, creepers or pets
        // Golems are never auto-targeted.
        if (e instanceof IronGolem || e instanceof SnowGolem) return false;
        if (isBystander(e)) return false;
        return e.level() == owner.level() && e.distanceToSqr(owner) <= MAX_TARGET_DIST * MAX_TARGET_DIST;
    }

    /**
     * Who the pet should currently attack.
     * Priority: none during a move order -> marked target -> (unless passive)
     * current target -> owner's attacker -> owner's victim -> pet's attacker
     * -> (aggressive) mobs targeting owner or pet -> visible hostiles near the owner.
     */
    public static LivingEntity findTarget(Mob pet, ServerPlayer owner) {
        // A move order beats everything: the pet walks on and ignores the fight.
        if (order(owner) != null) return null;
        // The owner's mark always applies, in every mode.
        LivingEntity mk = marked(owner);
        // A mark applies even in PASSIVE mode.
        if (mk != null) return mk;
        PetData.Mode mode = PetManager.data(owner).mode;
        if (mode == PetData.Mode.PASSIVE) return null;
        // Stay on current target while valid.
        LivingEntity cur = targetOf(pet);
        // Staying on a valid current target keeps the pet from switching targets every tick.
        if (cur != null && isValidTarget(pet, owner, cur)) return cur;
        // Owner took a hit or just landed one -> back them up (10 s window).
        LivingEntity attacker = owner.getLastHurtByMob();
        // 200 ticks is 10 s, measured against the owner's own tickCount.
        if (attacker != null && owner.tickCount - owner.getLastHurtByMobTimestamp() < RECENT
                && isValidTarget(pet, owner, attacker)) return attacker;
        LivingEntity victim = owner.getLastHurtMob();
        if (victim != null && owner.tickCount - owner.getLastHurtMobTimestamp() < RECENT
                && isValidTarget(pet, owner, victim)) return victim;
        // Pet itself got hit.
        LivingEntity own = pet.getLastHurtByMob();
        // This check uses the pet's tickCount, not the owner's.
        if (own != null && pet.tickCount - pet.getLastHurtByMobTimestamp() < RECENT
                && isValidTarget(pet, owner, own)) return own;
        // Aggressive: the nearest mob within 12 blocks of the owner that is
        // aiming at the owner or the pet.
        if (mode == PetData.Mode.AGGRESSIVE) {
            // The search area is a box grown by 12 around the owner, not a sphere. The nearest mob
            // is measured from the pet.
            List<Mob> threats = owner.level().getEntitiesOfClass(Mob.class,
                    owner.getBoundingBox().inflate(AGGRO_RANGE),
                    m -> (m.getTarget() == owner || m.getTarget() == pet) && isValidTarget(pet, owner, m));
            if (!threats.isEmpty()) {
                return threats.stream().min((a, b) -> Double.compare(
                        a.distanceToSqr(pet), b.distanceToSqr(pet))).get();
            }
        }
        // Aggressive: otherwise the nearest non-neutral hostile near the owner
        // that the pet can see.
        if (mode == PetData.Mode.AGGRESSIVE) {
            List<Mob> enemies = owner.level().getEntitiesOfClass(Mob.class,
                    owner.getBoundingBox().inflate(AGGRO_RANGE),
                    m -> m instanceof Enemy && !(m instanceof NeutralMob)
                            && isValidTarget(pet, owner, m) && pet.getSensing().hasLineOfSight(m));
            if (!enemies.isEmpty()) {
                return enemies.stream().min((a, b) -> Double.compare(
                        a.distanceToSqr(pet), b.distanceToSqr(pet))).get();
            }
        }
        return null;
    }

    /**
     * A mob's living attack target, or null. Piglins keep their target in brain
     * memory, so they are read through the unchecked getter.
     */
    public static LivingEntity targetOf(Mob mob) {
        LivingEntity t = mob instanceof AbstractPiglin
                ? mob.getTargetUnchecked() : mob.getTarget();
        // A dead target counts as none.
        return t != null && t.isAlive() ? t : null;
    }
}
