package de.norteno.pet;

import de.norteno.GuildNpc;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Companion pets for guild NPCs: each NPC whose role offers a pool keeps one
 * ownerless pet spawned next to it.  The pet follows the NPC, helps defend
 * it, and vanishes in a puff of smoke when the NPC is removed or the wanted
 * type changes.
 */
public final class NpcCompanions {

    /** The tag that marks a companion entity. */
    public static final String TAG = "mcpets.npc_pet";
    /** Tag prefix remembering the NPC's chosen pet type. */
    public static final String TYPE_TAG = "mcpets.npc_pet_type:";

    /** Past this, teleport. */
    static final double TELEPORT = 16;
    /** Past this, walk back to the NPC. */
    static final double CATCH_UP = 6;

    /** Which pets a role can bring. */
    public enum Pool {
        /** No companion. */
        NONE,
        /** Epic or rarer pets that are not water pets. */
        WORTHY,
        /** Common pets that are not water pets. */
        COMMON;

        public java.util.List<PetType> types() {
            return switch (this) {
                case NONE -> java.util.List.of();
                case WORTHY -> java.util.Arrays.stream(PetType.values())
                        .filter(t -> t.rarity.ordinal() >= PetType.Rarity.EPIC.ordinal())
                        .filter(t -> t.mode != PetType.Mode.WATER)
                        .toList();
                case COMMON -> java.util.Arrays.stream(PetType.values())
                        .filter(t -> t.rarity == PetType.Rarity.COMMON)
                        .filter(t -> t.mode != PetType.Mode.WATER)
                        .toList();
            };
        }

        /** One random pick from the pool. */
        public PetType random(net.minecraft.util.RandomSource r) {
            var all = types();
            // An empty pool yields null, which callers treat as "no companion".
            return all.isEmpty() ? null : all.get(r.nextInt(all.size()));
        }
    }

    /**
     * The pet an NPC wants: the remembered pick if the role's pool still
     * offers it, otherwise a fresh roll from the pool, remembered as a tag.
     */
    public static PetType wanted(GuildNpc npc) {
        Pool pool = npc.role().companions;
        var allowed = pool.types();
        // The first remembered tag that the current pool still offers wins; tags for types outside
        // the pool are skipped here and removed below.
        for (String tag : npc.entityTags()) {
            if (!tag.startsWith(TYPE_TAG)) continue;
            String id = tag.substring(TYPE_TAG.length());
            for (PetType t : allowed) if (t.id.equals(id)) return t;
        }
        // drop picks the pool no longer offers before rolling a new one
        npc.entityTags().stream().filter(t -> t.startsWith(TYPE_TAG))
                .toList().forEach(npc::removeTag);
        PetType t = pool.random(npc.getRandom());
        if (t != null) npc.addTag(TYPE_TAG + t.id);
        return t;
    }

    /** A spawned companion: who, what, level, movement throttle. */
    private record Pet(Mob mob, PetType type, int lvl, int[] next) {}
    /**
     * Both maps compare by identity, not equals. Entries leave only through forget, so every
     * removal path has to call it.
     */
    private static final java.util.Map<GuildNpc, Pet> BY_NPC = new java.util.IdentityHashMap<>();
    private static final java.util.Map<net.minecraft.world.entity.Entity, Pet>
            BY_ENTITY = new java.util.IdentityHashMap<>();

    private NpcCompanions() {}

    /** True for a guild NPC's companion. */
    public static boolean isNpcPet(net.minecraft.world.entity.Entity e) {
        return BY_ENTITY.containsKey(e);
    }

    /** The companion's type, or null for other entities. */
    static PetType typeOf(net.minecraft.world.entity.Entity e) {
        Pet p = BY_ENTITY.get(e);
        return p == null ? null : p.type;
    }

    /** The companion's level (1 for strangers). */
    static int levelOf(net.minecraft.world.entity.Entity e) {
        Pet p = BY_ENTITY.get(e);
        return p == null ? 1 : p.lvl;
    }

    /** The live companion, if any. */
    public static net.minecraft.world.entity.Mob of(GuildNpc npc) {
        Pet p = BY_NPC.get(npc);
        return p != null && !p.mob.isRemoved() ? p.mob : null;
    }

    /** Upkeep and movement of the NPC's companion. */
    public static void tick(GuildNpc npc) {
        if (!(npc.level() instanceof ServerLevel level)) return;
        PetType t = wanted(npc);
        Pet p = BY_NPC.get(npc);
        // Also fires when the wanted type becomes null, so a role losing its pool discards the
        // pet.
        if (p != null && t != p.type) { // wanted type changed: new pet
            level.sendParticles(ParticleTypes.POOF,
                    p.mob.getX(), p.mob.getY() + 0.4, p.mob.getZ(), 12, 0.3, 0.3, 0.3, 0.02);
            forget(p);
            if (!p.mob.isRemoved()) p.mob.discard();
            p = null;
        }
        if (t == null) return; // offers nothing
        // A pet that has changed level counts as lost, and a new one is spawned next to the NPC.
        if (p == null || p.mob.isRemoved() || p.mob.level() != level) {
            if (p != null) forget(p); // entity gone or in another level
            // Spawns are tried only every 20 ticks, so a failing spawn is retried about once a
            // second.
            if (npc.tickCount % 20 != 0) return; // spawn attempts at 1 Hz
            if (downUntil(npc) > level.getGameTime()) return; // still recovering
            p = spawn(level, npc, t);
            if (p == null) return;
        }
        follow(level, npc, p);
    }

    /** Discards the NPC's companion, if any. */
    public static void remove(GuildNpc npc) {
        Pet p = BY_NPC.get(npc);
        if (p == null) return;
        forget(p);
        if (!p.mob.isRemoved()) p.mob.discard();
    }

    private static void forget(Pet p) {
        BY_ENTITY.remove(p.mob);
        // Removes the map entry whose value is this exact record, so the NPC key need not be
        // known; only the first matching entry goes.
        BY_NPC.values().remove(p);
    }

    private static Pet spawn(ServerLevel level, GuildNpc npc, PetType t) {
        var raw = t.entityType.create(level,
                net.minecraft.world.entity.EntitySpawnReason.MOB_SUMMONED);
        // A null result or a non-Mob entity is discarded and the attempt ends; tick tries again on
        // a later second.
        if (!(raw instanceof Mob mob)) {
            if (raw != null) raw.discard();
            return null;
        }
        Vec3 at = spot(level, npc, mob, 2);
        mob.snapTo(at.x, at.y, at.z, level.getRandom().nextFloat() * 360, 0);
        PetManager.prepare(mob, t);
        mob.addTag(TAG);
        PetAi.setup(mob, t);
        int lvl = npc.role().companionLevel;
        PetManager.applyStats(mob, t, lvl, 0, 0);
        PetSkins.apply(mob, t, PetSkins.defaultSkin(t));
        mob.setCustomName(Component.literal("[").withStyle(t.color)
                .append(npc.getDisplayName().copy().withStyle(ChatFormatting.WHITE))
                .append(Component.literal("] ").withStyle(t.color))
                .append(t.displayName().copy().withStyle(t.color))
                .append(Component.literal(" Lvl " + lvl).withStyle(t.color)));
        // Runs after applyStats, so the pet starts at the full health of its applied stats.
        mob.setHealth(mob.getMaxHealth());
        // The throttle is a one-element array so the otherwise immutable record can carry a
        // changing tick. It starts at 0, so the first idle wander happens at once.
        Pet p = new Pet(mob, t, lvl, new int[]{0});
        // Registered in both maps before the entity joins the level.
        BY_NPC.put(npc, p);
        BY_ENTITY.put(mob, p);
        level.addFreshEntity(mob);
        return p;
    }

    private static void follow(ServerLevel level, GuildNpc npc, Pet p) {
        Mob mob = p.mob;
        double d = mob.distanceTo(npc);
        if (d > TELEPORT) { // too far: drop the fight and teleport next to the NPC
            Sanctuaries.engage(mob, p.type, p.lvl, null);
            if (PetAi.usesBrain(mob))
                mob.getBrain().eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET);
            Vec3 at = spot(level, npc, mob, 2);
            mob.getNavigation().stop();
            mob.teleportTo(at.x, at.y, at.z);
            return;
        }
        // defend the NPC; attackers are looked up every 10 ticks
        LivingEntity target = mob.tickCount % 10 == 0 ? defendTarget(npc, mob) : mob.getTarget();
        if (target != null && !canFight(npc, target)) target = null; // old fight, new situation
        // While engage returns true the pet is fighting and neither follows nor wanders this tick.
        if (Sanctuaries.engage(mob, p.type, p.lvl, target)) return;
        if (PetAi.usesBrain(mob)) mob.getBrain().eraseMemory(
                net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET);
        if (d > CATCH_UP) {
            // Repaths once per second while more than 6 blocks away, instead of every tick.
            if (mob.tickCount % 20 == 0) mob.getNavigation().moveTo(npc, 1.1);
            return;
        }
        if (mob.tickCount < p.next[0]) return;
        // The next idle wander comes 100 to 239 ticks later.
        p.next[0] = mob.tickCount + 100 + level.getRandom().nextInt(140);
        Vec3 to = spot(level, npc, mob, 4);
        mob.getNavigation().moveTo(to.x, to.y, to.z, 0.8);
    }

    /** Who attacked the NPC (or its companion) recently. */
    static LivingEntity defendTarget(GuildNpc npc, Mob mob) {
        // The NPC is checked before its companion, so the NPC's attacker takes priority.
        for (LivingEntity e : new LivingEntity[]{npc, mob}) {
            LivingEntity by = e.getLastHurtByMob();
            // Only hits from the last 200 ticks count, and only from targets canFight accepts.
            if (by != null && e.tickCount - e.getLastHurtByMobTimestamp() < DEFEND_TICKS
                    && canFight(npc, by)) return by;
        }
        return null;
    }

    static final int DEFEND_TICKS = 200;
    /** How far from the NPC a target may be, in blocks. */
    static final int DEFEND_RANGE = 24;

    /** Worth fighting: alive, in range, not a guild NPC, not a companion, not a creative or spectating player. */
    public static boolean canFight(GuildNpc npc, LivingEntity t) {
        return t != null && t.isAlive() && !(t instanceof GuildNpc) && !isNpcPet(t)
                && t.distanceToSqr(npc) <= (double) DEFEND_RANGE * DEFEND_RANGE
                && !(t instanceof net.minecraft.world.entity.player.Player pl
                && (pl.isCreative() || pl.isSpectator()));
    }

    public static final String DOWN_TAG = "mcpets.npc_pet_down:";

    /** Game time until which the NPC's companion stays down (parsed out of the entity tag). */
    public static long downUntil(GuildNpc npc) {
        for (String tag : npc.entityTags()) {
            if (!tag.startsWith(DOWN_TAG)) continue;
            try {
                // Only the first down tag is read; onFallen keeps at most one. An unparseable
                // value yields 0, which means not down.
                return Long.parseLong(tag.substring(DOWN_TAG.length()));
            } catch (NumberFormatException broken) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Handles a fallen companion: the NPC is marked as down for the
     * recovery time and the companion is discarded.  Returns false for
     * entities that are no companion.
     */
    static boolean onFallen(Mob mob) {
        Pet p = BY_ENTITY.get(mob);
        if (p == null) return false;
        GuildNpc npc = null;
        // A linear scan finds the NPC that owns this pet; the NPC stays null if the pet is no
        // longer registered.
        for (var e : BY_NPC.entrySet())
            if (e.getValue() == p) npc = e.getKey();
        if (npc != null) {
            // Old down tags are dropped first, so downUntil sees only the new time.
            npc.entityTags().stream().filter(t -> t.startsWith(DOWN_TAG))
                    .toList().forEach(npc::removeTag);
            npc.addTag(DOWN_TAG
                    + (mob.level().getGameTime() + PetCombat.recoveryTicks(p.type, p.lvl)));
        }
        if (mob.level() instanceof ServerLevel level)
            level.sendParticles(ParticleTypes.POOF,
                    mob.getX(), mob.getY(0.5), mob.getZ(), 20, 0.3, 0.3, 0.3, 0.02);
        forget(p);
        if (!mob.isRemoved()) mob.discard();
        return true;
    }

    /** A safe, free spot near the NPC, sampled at random. */
    private static Vec3 spot(ServerLevel level, GuildNpc npc, Mob mob, int r) {
        net.minecraft.util.RandomSource rnd = level.getRandom();
        BlockPos base = npc.blockPosition();
        for (int tries = 0; tries < 16; tries++)
            for (int dy = 1; dy >= -2; dy--) {
                // Offsets fall in [-r, r] on each axis, so r = 2 samples a 5×5 square. Each height
                // from 1 down to -2 gets its own random column.
                BlockPos b = base.offset(rnd.nextInt(2 * r + 1) - r, dy, rnd.nextInt(2 * r + 1) - r);
                // The block underneath must have a sturdy top face to stand on.
                if (!level.getBlockState(b.below())
                        .isFaceSturdy(level, b.below(), Direction.UP)) continue;
                if (PetGoals.dangerous(mob, b)) continue;
                Vec3 v = Vec3.atBottomCenterOf(b);
                if (level.noCollision(mob, mob.getDimensions(mob.getPose()).makeBoundingBox(v)))
                    return v;
            }
        // After 16 tries of 4 heights, falls back to the NPC's own position even if it collides.
        return npc.position(); // nowhere free: right here
    }
}
