package de.norteno.pet;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Optional freedom of movement: a roaming pet wanders around its owner within a stroll radius that
 * depends on the surroundings — wider under open sky, smaller under a ceiling. A pet that gets too
 * far away, or is stuck while returning, is teleported back to the owner.
 */
public final class PetRoam {

    public static final double RADIUS = 20;
    /**
     * Stroll radius under a ceiling, for pets other than ghasts.
     */
    public static final double RADIUS_INSIDE = 8;
    /** Stroll radius of a roaming ghast under open sky. */
    public static final double GHAST_RADIUS = 32;
    /** Stroll radius of a roaming ghast under a ceiling. */
    public static final double GHAST_RADIUS_INSIDE = 16;
    /** Stroll radius of a non-roaming ghast under open sky. */
    public static final double GHAST_CLOSE = 12;
    /**
     * Stroll radius of a non-roaming ghast under a ceiling.
     */
    public static final double GHAST_CLOSE_INSIDE = 10;
    /** From this distance from the owner a pet is fetched. */
    public static final double TELEPORT = RADIUS + 12;
    /** If a returning pet makes no progress for this long, it gets fetched as well. */
    public static final int STUCK_TICKS = 60;

    /**
     * Per-pet return and roam bookkeeping, all measured in the pet's own tickCount.
     */
    private static final class State {
        /** The pet is on its way back to the owner (see {@link #decide}). */
        boolean returning;
        /** The smallest distance to the owner reached while returning. */
        double best;
        /** At this mob tick, {@link #best} last decreased. */
        int progressAt;
        /** Mob tick of the last {@link #update}. */
        int seenAt;
        /** Earliest mob tick of the next roam (see {@link #roamDue}). */
        int nextRoam;
    }

    /**
     * Weak keys let the state of removed pets be dropped without an explicit cleanup.
     */
    private static final Map<Mob, State> STATES = new WeakHashMap<>();

    private PetRoam() {}

    private static State state(Mob pet) {
        return STATES.computeIfAbsent(pet, p -> new State());
    }

    public enum Action { STAY, FOLLOW, TELEPORT }

    static boolean enabled(ServerPlayer owner) {
        return PetManager.data(owner).roam;
    }

    /** Whether {@code pet} should move on its own. */
    public static boolean active(Mob pet, ServerPlayer owner) {
        // A ghast roams regardless of the owner's setting.
        return pet instanceof Ghast || enabled(owner);
    }

    /**
     * The stroll distance for the owner's surroundings — smaller when there is a ceiling above the
     * owner. Water above doesn't count as a ceiling.
     */
    public static double radius(ServerPlayer owner) {
        BlockPos feet = owner.blockPosition();
        // The lower of the two heightmaps ignores both water (OCEAN_FLOOR) and leaves (NO_LEAVES).
        int ceiling = Math.min(
            owner.level().getHeight(Heightmap.Types.OCEAN_FLOOR, feet.getX(), feet.getZ()),
            owner.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, feet.getX(), feet.getZ()));
        // Heightmaps give the Y above the top block. With feet at Y 64, ground at 63 gives 64
        // (open sky), while a roof at Y 70 gives 71 (inside).
        return ceiling > feet.getY() + 1 ? RADIUS_INSIDE : RADIUS;
    }

    /**
     * The mob-specific stroll distance: ghasts get their own radii, everyone else the
     * location-dependent distance (see {@link #radius(ServerPlayer)}).
     */
    public static double radius(Mob pet, ServerPlayer owner) {
        double base = radius(owner);
        if (!(pet instanceof Ghast)) return base;
        // Exact comparison works because radius(owner) returns one of the two constants unchanged.
        boolean open = base == RADIUS;
        if (enabled(owner)) return open ? GHAST_RADIUS : GHAST_RADIUS_INSIDE;
        return open ? GHAST_CLOSE : GHAST_CLOSE_INSIDE;
    }

    /** From which distance to the owner a pet with stroll radius {@code radius} is fetched. */
    public static double teleport(double radius) {
        // Both default radii, RADIUS_INSIDE included, fetch at 32. Other radii fetch at radius +
        // 16, so a roaming ghast in the open is fetched at 48, and a non-roaming one under a
        // ceiling at 26.
        return radius == RADIUS || radius == RADIUS_INSIDE
            ? TELEPORT : radius + 16;
    }

    /** Within this distance to the owner a returning pet counts as back. */
    static double back(double radius) {
        // The return ends at half the radius, but never closer than 6. For example, 20 gives 10, 8
        // gives 6 and 32 gives 16.
        return Math.max(radius / 2, 6);
    }

    /**
     * Move or wait? Beyond the stroll distance the pet follows; once returning, it keeps following
     * until it is within {@link #back} of the owner.
     */
    public static Action decide(double dist, double radius, boolean returning, int stuckTicks, boolean water) {
        // A pet in water is never teleported.
        if (!water && (dist > teleport(radius)
            || returning && stuckTicks >= STUCK_TICKS && dist > radius)) return Action.TELEPORT;
        if (dist > radius) return Action.FOLLOW;
        // This is the hysteresis: once returning, the pet keeps following inside the radius until
        // it is back.
        if (returning && dist > back(radius)) return Action.FOLLOW;
        return Action.STAY;
    }

    /**
     * {@link #decide} with the return hysteresis of the respective pet: starts returning beyond the
     * stroll distance and counts the ticks without getting closer as stuck.
     */
    static Action update(Mob pet, ServerPlayer owner, boolean water) {
        State s = state(pet);
        int now = pet.tickCount;
        // After a pause in updates, start over.
        if (now - s.seenAt > 20) s.returning = false;
        s.seenAt = now;

        double dist = pet.distanceTo(owner);
        double r = radius(pet, owner);
        // A return starts once the pet is beyond the radius, and the current distance is the first
        // best.
        if (!s.returning && dist > r) {
            s.returning = true;
            s.best = dist;
            s.progressAt = now;
        }
        if (s.returning) {
            // Only getting more than one block closer counts as progress, so small jitter doesn't
            // restart the stuck timer.
            if (dist < s.best - 1) {
                s.best = dist;
                s.progressAt = now;
            }
            if (dist <= back(r)) s.returning = false;
        }
        // Stuck ticks count only while returning, so a pet that is not returning is never fetched
        // for being stuck.
        return decide(dist, r, s.returning, s.returning ? now - s.progressAt : 0, water);
    }

    /** Ends a return to the owner. */
    static void reset(Mob pet) {
        // get, not state(), so a reset never creates an entry.
        State s = STATES.get(pet);
        if (s != null) s.returning = false;
    }

    /** Whether the next roam may start now. */
    static boolean roamDue(Mob pet) {
        // A fresh state has nextRoam 0, so a new pet may roam at once.
        return pet.tickCount >= state(pet).nextRoam;
    }

    /**
     * This roam is over: other pets wait a few seconds before the next one; a ghast may roam again
     * right away.
     */
    static void rested(Mob pet) {
        // The pause is 80 plus 0–159 ticks, which is 4 to about 12 seconds at 20 ticks per second.
        state(pet).nextRoam = pet.tickCount + (pet instanceof Ghast ? 0 : 80 + pet.getRandom().nextInt(160));
    }

    /** A roam failed: try again later — a ghast after a second, other pets after a few seconds. */
    static void retryLater(Mob pet) {
        state(pet).nextRoam = pet.tickCount + (pet instanceof Ghast ? 20 : 80 + pet.getRandom().nextInt(160));
    }

    /** Highest height above the owner the ghast may choose (see {@link #ghastSpot}) for a radius of {@code r}. */
    public static double ghastMaxUp(double r) {
        // For example, r = 32 gives 16.8 and r = 10 gives 8.
        return 4 + r * 0.4;
    }

    /**
     * Picks a stroll target. For a ghast see {@link #ghastSpot}; flying pets pick a spot in the air,
     * everyone else one on the ground.
     * @return the target position, or null when nothing is found this time around
     */
    public static Vec3 spot(Mob pet, ServerPlayer owner, double r) {
        if (pet instanceof Ghast) return ghastSpot(pet, owner, r);

        boolean hover = pet.getNavigation() instanceof FlyingPathNavigation;
        double min = 2.0;
        // The upper bound is at least 3. For example, r = 20 gives 12 and r = 8 gives 4.8.
        double max = Math.max(min + 1, r * 0.6);
        // Gives up after 12 random tries and returns null.
        for (int i = 0; i < 12; i++) {
            double angle = pet.getRandom().nextDouble() * Math.PI * 2;
            double dist = min + pet.getRandom().nextDouble() * (max - min);
            Vec3 flat = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 pos = owner.position().add(flat.scale(dist));

            if (hover) {
                // The target is 1 to 4 blocks above the chosen ground point.
                Vec3 air = pos.add(0, 1 + pet.getRandom().nextInt(4), 0);
                if (pet.level().hasChunkAt(BlockPos.containing(air))
                    && PetGoals.fits(pet, air)
                    && !PetGoals.dangerous(pet, BlockPos.containing(air))) return air;
            } else {
                // Search for walkable ground from three blocks above to four blocks below the owner's height.
                BlockPos base = BlockPos.containing(pos.x, owner.getY(), pos.z);
                if (!pet.level().hasChunkAt(base)) continue;
                // The search runs top-down, so the highest walkable block in the range wins.
                for (int dy = 3; dy >= -4; dy--) {
                    BlockPos at = base.above(dy);
                    if (pet.getNavigation().getNodeEvaluator().getPathType(pet, at) != PathType.WALKABLE) continue;
                    if (PetGoals.dangerous(pet, at)) continue;
                    Vec3 stand = Vec3.atBottomCenterOf(at);
                    if (PetGoals.fits(pet, stand)) return stand;
                }
            }
        }
        return null;
    }

    /**
     * Stroll target for a ghast: above the owner, within the radius and not close in front of where
     * the owner is looking, with a free line of sight.
     * @return the target position, or null when nothing is found this time around
     */
    public static Vec3 ghastSpot(Mob ghast, ServerPlayer owner, double r) {
        return ghastSpot(ghast, owner, r, true);
    }

    static Vec3 ghastSpot(Mob ghast, ServerPlayer owner, double r, boolean roam) {
        // Only the horizontal look counts. Looking straight up or down leaves ahead null and skips
        // the front check.
        Vec3 look = owner.getLookAngle().multiply(1, 0, 1);
        Vec3 ahead = look.lengthSqr() > 1.0e-4 ? look.normalize() : null;
        double maxFlat = r * 0.8;
        double maxUp = ghastMaxUp(r);
        RandomSource rnd = ghast.getRandom();
        for (int i = 0; i < 32; i++) {
            Vec3 pos;
            // When roaming, the first 20 of 32 tries sample within ±16 of the ghast on every axis.
            // The remaining tries, or all of them when not roaming, sample around the owner.
            if (roam && i < 20) {
                // First try spots near the ghast itself.
                pos = ghast.position().add(
                    (rnd.nextFloat() * 2 - 1) * 16,
                    (rnd.nextFloat() * 2 - 1) * 16,
                    (rnd.nextFloat() * 2 - 1) * 16);
            } else {
                // Then spots around and above the owner.
                double angle = rnd.nextDouble() * Math.PI * 2;
                // The inner bound is min(6, r/2). For r = 32 this gives 6 to 25.6 blocks out.
                double dist = Math.min(6, r * 0.5) + rnd.nextDouble() * (maxFlat - Math.min(6, r * 0.5));
                pos = owner.position().add(Math.cos(angle) * dist,
                    4 + rnd.nextDouble() * (maxUp - 4),
                    Math.sin(angle) * dist);
            }

            Vec3 flat = pos.subtract(owner.position()).multiply(1, 0, 1);
            double up = pos.y - owner.getY();
            // Samples taken near the ghast can fall outside these bounds, so every candidate is
            // checked here.
            if (flat.length() > maxFlat) continue;
            if (up < 4 || up > maxUp) continue;
            // Not close in front of the owner's view.
            if (ahead != null && flat.length() < 10
                && (flat.lengthSqr() < 1.0e-4 || flat.normalize().dot(ahead) > 0.5)) continue;
            if (!ghast.level().hasChunkAt(BlockPos.containing(pos))
                || !PetGoals.fits(ghast, pos)
                || PetGoals.dangerous(ghast, BlockPos.containing(pos))) continue;
            // The spot must be visible from the ghast itself, or otherwise from the owner's eyes.
            Vec3 eye = roam ? ghast.getBoundingBox().getCenter() : owner.getEyePosition();
            // The ray aims at the middle of the ghast's height at the candidate. Fluids don't
            // block it.
            var toMouth = ghast.level().clip(new ClipContext(eye, pos.add(0, ghast.getBbHeight() / 2f, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ghast));
            // Any block hit on the way rejects the spot.
            if (toMouth.getType() != HitResult.Type.MISS) continue;
            return pos;
        }
        return null;
    }
}
