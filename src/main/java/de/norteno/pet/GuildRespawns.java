package de.norteno.pet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.norteno.ExpeditionLeader;
import de.norteno.GuildNpc;
import de.norteno.NorteNo;
import de.norteno.mixin.MobAccess;
import de.norteno.mixin.NearestAttackableTargetGoalAccess;
import de.norteno.mixin.TargetGoalAccess;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Brings Guild figures back after they die. A Guild NPC, or an expedition
 * leader inside a Guild village, dying by anything other than {@code /kill}
 * is queued with its home position and respawned there once the delay has
 * passed and the position is entity-ticking.
 */
public final class GuildRespawns {
    /**
     * One queued return. dim is the dimension id as a string, role a GuildNpc.Role id or LEADER,
     * and due an absolute game time in ticks. Only "mcpets." tags are stored, so other tags are
     * not restored.
     */
    public record Pending(String dim, String role, BlockPos pos, List<String> tags, long due) {
        static final Codec<Pending> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("dim").forGetter(Pending::dim),
                Codec.STRING.fieldOf("role").forGetter(Pending::role),
                BlockPos.CODEC.fieldOf("pos").forGetter(Pending::pos),
                Codec.STRING.listOf().optionalFieldOf("tags", List.of()).forGetter(Pending::tags),
                Codec.LONG.fieldOf("due").forGetter(Pending::due)).apply(i, Pending::new));
    }

    /** Delay before a fallen figure returns, in ticks. */
    public static final long RESPAWN_TICKS = 6000L;

    /** Role id used for the expedition leader. */
    public static final String LEADER = "expedition_leader";

    /** Pending returns, stored on the overworld so they survive a restart. */
    public static final AttachmentType<List<Pending>> PENDING = AttachmentRegistry.<List<Pending>>builder()
            .persistent(Pending.CODEC.listOf())
            .initializer(List::of)
            .buildAndRegister(NorteNo.id("guild_respawns"));

    private GuildRespawns() {
    }

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Checks run only every 20 ticks, so a return can come up to 19 ticks after its due
            // time.
            if (server.getTickCount() % 20 != 0) {
                return;
            }
            tick(server, server.overworld().getGameTime());
        });
        ServerLivingEntityEvents.AFTER_DEATH.register(GuildRespawns::onDeath);
        // Hostile mobs that hunt players are given a goal to hunt Guild figures too.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> huntNpcs(entity));
    }

    public static List<Pending> pending(MinecraftServer server) {
        return server.overworld().getAttachedOrCreate(PENDING);
    }

    private static void onDeath(LivingEntity e, DamageSource source) {
        if (!(e.level() instanceof ServerLevel level) || source.is(DamageTypes.GENERIC_KILL)) {
            // Deaths by /kill are not scheduled for a return.
            return;
        }
        if (e instanceof GuildNpc npc) {
            // A figure without a home returns where it died.
            BlockPos home = npc.hasHome() ? npc.getHomePosition() : npc.blockPosition();
            schedule(level, npc.role().id, home,
                    npc.entityTags().stream().filter(t -> t.startsWith("mcpets.")).toList());
        } else if (e instanceof Villager v && ExpeditionLeader.isLeader(v)
                && level.structureManager().getStructureWithPieceAt(v.blockPosition(),
                        GuildHall.GUILD_VILLAGES).isValid()) {
            // Only a leader who dies inside a Guild village is called back,
            // to his job site if it is in this dimension.
            BlockPos at = v.getBrain().getMemory(MemoryModuleType.JOB_SITE)
                    .filter(g -> g.dimension() == level.dimension())
                    .map(GlobalPos::pos)
                    .orElse(v.blockPosition());
            schedule(level, LEADER, at, List.of());
        }
    }

    static void schedule(ServerLevel level, String role, BlockPos pos, List<String> tags) {
        MinecraftServer server = level.getServer();
        // The stored list is never modified in place. The initializer gives List.of and every
        // write stores List.copyOf, so a change means copying, adding and storing the whole list
        // again.
        List<Pending> l = new ArrayList<>(pending(server));
        l.add(new Pending(level.dimension().identifier().toString(), role, pos.immutable(),
                List.copyOf(tags), level.getGameTime() + RESPAWN_TICKS));
        server.overworld().setAttached(PENDING, List.copyOf(l));
    }

    /**
     * Once a second: anyone due, whose position is entity-ticking, is respawned.
     */
    public static void tick(MinecraftServer server, long now) {
        List<Pending> all = pending(server);
        if (all.isEmpty()) {
            return;
        }
        List<Pending> keep = new ArrayList<>();
        boolean changed = false;
        for (Pending p : all) {
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                    Identifier.parse(p.dim())));
            if (level == null) {
                changed = true;
                // The dimension may be missing, for example if a datapack dimension was removed.
                continue; // dimension no longer exists - drop the entry
            }
            // An entry whose position never becomes entity-ticking stays queued for good. It is
            // checked again each second.
            if (p.due() > now || !level.isPositionEntityTicking(p.pos())) {
                // Not yet due, or the position is not entity-ticking: try again later.
                keep.add(p);
                continue;
            }
            // The entry is removed even if spawn fails. A failed return is logged and not retried.
            changed = true;
            if (!spawn(level, p)) {
                NorteNo.LOGGER.warn("Pet Companions: guild NPC {} could not return at {}",
                        p.role(), p.pos());
            }
        }
        // Writes happen only when an entry was dropped or spawned. An unchanged list is not stored
        // again every second.
        if (changed) {
            server.overworld().setAttached(PENDING, List.copyOf(keep));
        }
    }

    private static boolean spawn(ServerLevel level, Pending p) {
        Entity entity;
        if (LEADER.equals(p.role())) {
            Villager v = EntityTypes.VILLAGER.create(level, EntitySpawnReason.MOB_SUMMONED);
            if (v == null) {
                return false;
            }
            v.setVillagerData(v.getVillagerData().withProfession(level.registryAccess(),
                    ExpeditionLeader.LEADER));
            entity = v;
        } else {
            // There is no break, so the last role with a matching id wins. An unknown id returns
            // false, and the entry is then dropped.
            GuildNpc.Role role = null;
            for (GuildNpc.Role r : GuildNpc.Role.values()) {
                if (r.id.equals(p.role())) {
                    role = r;
                }
            }
            if (role == null) {
                return false;
            }
            Mob mob = GuildNpc.typeOf(role).create(level, EntitySpawnReason.MOB_SUMMONED);
            if (mob == null) {
                return false;
            }
            mob.setHomeTo(p.pos(), role.range);
            entity = mob;
        }
        // Both branches produce a Mob, since a Villager is one, so these casts hold.
        Vec3 at = spot(level, (Mob) entity, p.pos());
        // Random heading.
        entity.snapTo(at.x, at.y, at.z, level.getRandom().nextFloat() * 360f, 0);
        p.tags().forEach(entity::addTag);
        ((Mob) entity).setPersistenceRequired();
        level.addFreshEntity(entity);
        level.sendParticles(ParticleTypes.POOF, at.x, at.y + 1, at.z, 12, 0.3, 0.5, 0.3, 0.02);
        return true;
    }

    /** Finds a free spot on solid ground within two blocks of pos, falling back to pos itself. */
    private static Vec3 spot(ServerLevel level, Mob mob, BlockPos pos) {
        // The search works outward in square rings. The centre comes first, then the 8 cells at
        // distance 1, then the 16 at distance 2. That makes 25 columns.
        for (int r = 0; r <= 2; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only cells on the ring's edge are tried, so each cell is tried exactly once
                    // across all values of r.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    // Within each column the higher spots are tried first: one above pos, then
                    // level with it, then one below.
                    for (int dy = 1; dy >= -1; dy--) {
                        BlockPos b = pos.offset(dx, dy, dz);
                        if (level.getBlockState(b.below()).isFaceSturdy(level, b.below(), Direction.UP)) {
                            Vec3 v = Vec3.atBottomCenterOf(b);
                            // The mob's full bounding box must be clear and the feet block must
                            // hold no fluid.
                            if (level.noCollision(mob, mob.getDimensions(mob.getPose()).makeBoundingBox(v))
                                    && level.getFluidState(b).isEmpty()) {
                                return v;
                            }
                        }
                    }
                }
            }
        }
        // The fallback does not check for blocks or fluid, so the mob may appear inside blocks.
        return Vec3.atBottomCenterOf(pos);
    }

    /** A hostile mob (creepers excepted) that hunts players is given a goal to hunt
     *  Guild figures too, at the priority and visibility setting of its player hunt. */
    public static void huntNpcs(Entity e) {
        if (!(e instanceof Mob mob) || !(e instanceof Enemy) || e instanceof Creeper
                || mob.level().isClientSide()) {
            return;
        }
        GoalSelector selector = ((MobAccess) mob).mcpets$targetSelector();
        // -1 means no player-hunting goal has been found. Only the first one found sets priority
        // and mustSee.
        int priority = -1;
        boolean mustSee = true;
        for (var w : selector.getAvailableGoals()) {
            if (w.getGoal() instanceof NearestAttackableTargetGoal<?> g) {
                Class<?> type = ((NearestAttackableTargetGoalAccess) g).mcpets$targetType();
                // ENTITY_LOAD fires every time a mob loads from a chunk. This check keeps the goal
                // from being added twice.
                if (type == GuildNpc.class) {
                    return; // already hunting Guild figures
                }
                if (type == Player.class && priority < 0) {
                    priority = w.getPriority();
                    mustSee = ((TargetGoalAccess) g).mcpets$mustSee();
                }
            }
        }
        if (priority < 0) {
            return; // doesn't hunt players
        }
        selector.addGoal(priority, new NearestAttackableTargetGoal<>(mob,
                GuildNpc.class, mustSee, (target, level) -> !fromMod(mob)));
    }

    /** Whether the entity carries one of the mod's tags. */
    private static boolean fromMod(Entity e) {
        for (String t : e.entityTags()) {
            if (t.startsWith("mcpets.")) {
                return true;
            }
        }
        return false;
    }
}
