package de.norteno.pet;

import de.norteno.mixin.CubeMobMoveControlAccess;
import de.norteno.mixin.GuardianAccess;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

/**
 * AI goals for pets: targeting, melee, ranged and beam attacks, ordered
 * moves, following the owner and roaming around them.
 */
final class PetGoals {
    /** Distance to the owner beyond which a walking follower teleports. */
    static final double TELEPORT_DIST = 12;

    private PetGoals() {
    }

    /**
     * One navigation step towards a point, respecting how the mob actually
     * moves: ghasts fly to a point above it, slimes and magma cubes hop along
     * the next safe path step via their move control, everything else walks.
     */
    static void moveTowards(Mob mob, Vec3 target, double speed) {
        if (mob instanceof Ghast) {
            // Ghasts are aimed 2 blocks above the point.
            mob.getMoveControl().setWantedPosition(target.x, target.y + 2, target.z, speed);
        } else if (mob instanceof AbstractCubeMob && mob.getMoveControl() instanceof CubeMobMoveControlAccess cube) {
            // Cubes hop blindly: aim at the next path node, stop when a hazard
            // is right ahead and creep when one is within a few blocks.
            Vec3 aim = nextSafeStep(mob, target);
            if (aim == null) {
                cube.mcpets$setWantedMovement(0);
                return;
            }
            double dx = aim.x - mob.getX();
            double dz = aim.z - mob.getZ();
            double len = Math.sqrt(dx * dx + dz * dz);
            // When the aim point is within a millimetre horizontally there is no usable direction
            // to divide by, so the range counts as clear: 99 is above both thresholds and the cube
            // hops at full speed.
            double danger = len < 1.0e-3 ? 99
                    : hazardDistance(mob, dx / len, dz / len, 2.5);
            // Samples are taken every 0.5 blocks, so a value below 1 means a hazard at the very
            // first sample, 0.5 blocks ahead: stop instead of hopping into it.
            if (danger < 1) {
                cube.mcpets$setWantedMovement(0);
            } else {
                // atan2 gives radians from the +x axis and 57.2957763671875 is 180/π, so this
                // yields degrees; subtracting 90 turns that into Minecraft yaw, where 0 faces +z.
                // For dx = 0, dz = 1 this gives 90 − 90 = 0.
                float yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90;
                cube.mcpets$setDirection(yaw, true);
                // A hazard 1 to 2.5 blocks ahead cuts speed to 35 %, so 1.25 becomes 0.4375.
                cube.mcpets$setWantedMovement(danger <= 2.5 ? speed * 0.35 : speed);
            }
        } else {
            mob.getNavigation().moveTo(target.x, target.y, target.z, speed);
        }
    }

    /**
     * The first node of a reachable path to the target that lies clearly ahead
     * of the mob, the target itself when every node is close, or null when no
     * reachable path exists (the caller parks in place).
     */
    static Vec3 nextSafeStep(Mob mob, Vec3 target) {
        // With accuracy 1 the path may end up to a block short of the target. A path that cannot
        // reach the target is rejected as a whole, so the cube parks instead of following a
        // partial route.
        Path path = mob.getNavigation().createPath(BlockPos.containing(target), 1);
        if (path == null || path.getNodeCount() == 0 || !path.canReach()) {
            return null;
        }
        // Starting at the next node index skips nodes the mob has already passed.
        for (int i = path.getNextNodeIndex(); i < path.getNodeCount(); i++) {
            Vec3 node = Vec3.atBottomCenterOf(path.getNodePos(i));
            double dx = node.x - mob.getX();
            double dz = node.z - mob.getZ();
            if (dx * dx + dz * dz > 0.75 * 0.75) { // past whatever we stand on
                return node;
            }
        }
        return target; // all remaining nodes are close: aim at the target
    }

    /**
     * Distance along (nx, nz) to the first hazard within {@code max} — lava,
     * fire, damaging blocks, powder snow or a magma block underfoot, read
     * partly from the pathfinder's node types; 99 when the range is clear.
     */
    private static double hazardDistance(Mob mob, double nx, double nz, double max) {
        // With max 2.5 this samples 0.5, 1.0, 1.5, 2.0 and 2.5. Adding 0.5 is exact in double, so
        // the last sample is always reached.
        for (double d = 0.5; d <= max; d += 0.5) {
            // The 0.1 lift puts the probe in the block at foot level, so p.below() is the floor
            // the cube would land on.
            BlockPos p = BlockPos.containing(mob.getX() + nx * d, mob.getY() + 0.1, mob.getZ() + nz * d);
            PathType type = net.minecraft.world.level.pathfinder.WalkNodeEvaluator
                    .getPathTypeStatic(mob, p);
            boolean hazard = switch (type) {
                case LAVA, FIRE, DAMAGING, POWDER_SNOW, DAMAGE_CAUTIOUS -> true;
                default -> false;
            };
            // Lava in or under the block and a magma block underfoot are checked directly as well
            // as through the node type.
            if (hazard || mob.level().getFluidState(p).is(net.minecraft.tags.FluidTags.LAVA)
                    || mob.level().getFluidState(p.below()).is(net.minecraft.tags.FluidTags.LAVA)
                    || mob.level().getBlockState(p.below()).is(net.minecraft.world.level.block.Blocks.MAGMA_BLOCK)) {
                return d;
            }
        }
        return 99;
    }

    /** True when this block or the floor under it is a hazard. */
    static boolean dangerous(Mob mob, BlockPos p) {
        return dangerType(net.minecraft.world.level.pathfinder.WalkNodeEvaluator.getPathTypeStatic(mob, p))
                || dangerType(net.minecraft.world.level.pathfinder.WalkNodeEvaluator.getPathTypeStatic(mob, p.below()))
                || mob.level().getFluidState(p.below()).is(net.minecraft.tags.FluidTags.LAVA);
    }

    private static boolean dangerType(PathType t) {
        return switch (t) {
            // This is a wider set than hazardDistance uses: hazards in neighbouring blocks and
            // powder snow underfoot also count.
            case LAVA, FIRE, DAMAGING, POWDER_SNOW, DAMAGE_CAUTIOUS, FIRE_IN_NEIGHBOR, DAMAGING_IN_NEIGHBOR, ON_TOP_OF_POWDER_SNOW -> true;
            default -> false;
        };
    }

    /** Walkers path to the entity itself; ghasts and cubes aim at its position. */
    static void moveTowards(Mob mob, LivingEntity target, double speed) {
        if (!(mob instanceof Ghast) && !(mob instanceof AbstractCubeMob)) {
            mob.getNavigation().moveTo(target, speed);
        } else {
            moveTowards(mob, target.position(), speed);
        }
    }

    /** Picks the pet's attack target from its owner's surroundings. */
    static final class Target extends Goal {
        private final Mob mob;
        private int cooldown;

        Target(Mob mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            // Called every tick — run the search only every 10th.
            if (--cooldown > 0) {
                return mob.getTarget() != null;
            }
            // cooldown starts at 0, so the first call searches at once. After that, nine calls
            // reuse the current target before the next search.
            cooldown = 10;
            ServerPlayer owner = PetManager.ownerOf(mob);
            if (owner == null) {
                return false;
            }
            LivingEntity t = PetCombat.findTarget(mob, owner);
            // setTarget is called only when the search result differs from the current target.
            if (t != mob.getTarget()) {
                mob.setTarget(t);
            }
            return t != null;
        }

        @Override
        public boolean canContinueToUse() {
            // Continuing uses the same throttled check, so a lost target or owner is noticed
            // within 10 calls.
            return canUse();
        }

        @Override
        public void stop() {
            // Clearing the target here ends the attack goals too, since their canUse needs a
            // target.
            mob.setTarget(null);
        }
    }

    /** Chases the target and hits it once in melee range and in sight. */
    static final class Melee extends Goal {
        private final Mob mob;
        private int attackCooldown;
        private int repath;

        Melee(Mob mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = mob.getTarget();
            return t != null && t.isAlive() && !PetManager.isSitting(mob);
        }

        @Override
        public void start() {
            mob.setAggressive(true);
            repath = 0;
        }

        @Override
        public void stop() {
            mob.setAggressive(false);
            mob.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            LivingEntity t = mob.getTarget();
            if (t == null) {
                return;
            }
            mob.getLookControl().setLookAt(t, 30, 30);
            if (--repath <= 0) {
                // repath starts at 0 after start(), so the first tick paths immediately.
                repath = mob instanceof AbstractCubeMob ? 2 : 8; // cubes re-aim every hop
                moveTowards(mob, t, 1.25);
            }
            if (attackCooldown > 0) {
                attackCooldown--;
            }
            // attackCooldown is not reset in start(), so the last hit's cooldown carries over to
            // the next target. It restarts even when no pet type is found.
            if (attackCooldown <= 0 && mob.isWithinMeleeAttackRange(t) && mob.getSensing().hasLineOfSight(t)) {
                attackCooldown = 20;
                PetType pt = PetManager.typeOf(mob);
                if (pt != null) {
                    PetCombat.meleeHit(mob, pt, PetManager.levelOf(mob), t);
                }
            }
        }
    }

    /**
     * Keeps some distance and fires small fireballs at the target; ghasts
     * hover between guard spots near the owner while doing so.
     */
    static final class Ranged extends Goal {
        private final Mob mob;
        /**
         * shootCooldown is never reset in start(), so the first shot can come one second after the
         * goal first runs, or sooner on a later engagement.
         */
        private int shootCooldown = 20;
        private int repath;
        /** Guard spot the ghast currently flies to (null until one is picked). */
        private Vec3 post;
        /** Tick from which the ghast may pick a new guard spot. */
        private int nextSpot;

        Ranged(Mob mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = mob.getTarget();
            return t != null && t.isAlive();
        }

        @Override
        public void stop() {
            if (mob instanceof Ghast g) {
                g.setCharging(false);
            }
            // Clearing post makes the next engagement pick a fresh guard spot.
            post = null;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            LivingEntity t = mob.getTarget();
            if (t == null || !(mob.level() instanceof ServerLevel level)) {
                return;
            }
            if (mob instanceof Ghast) {
                // Ghasts turn towards the target and keep moving between
                // guard spots around the owner.
                face(mob, yawTo(mob.position(), t.position()), 10);
                ServerPlayer owner = PetManager.ownerOf(mob);
                // A new spot at most every 10 ticks, once the old one is
                // reached or the move control has dropped it.
                boolean due = post == null || !mob.getMoveControl().hasWanted()
                        || mob.distanceToSqr(post) < 1.5 * 1.5;
                // nextSpot starts at 0, so the first guard spot is picked at once. If ghastSpot
                // finds none, the old post stays and the pick is retried 10 ticks later.
                if (owner != null && due && mob.tickCount >= nextSpot) {
                    nextSpot = mob.tickCount + 10;
                    Vec3 s = PetRoam.ghastSpot(mob, owner, PetRoam.radius(mob, owner));
                    if (s != null) {
                        post = s;
                        mob.getMoveControl().setWantedPosition(s.x, s.y, s.z, 1.0);
                    }
                }
            } else {
                mob.getLookControl().setLookAt(t, 30, 30);
            }
            double dist = mob.distanceToSqr(t);
            boolean sees = mob.getSensing().hasLineOfSight(t);
            // Others close in when far away or out of sight, else hold still.
            if (!(mob instanceof Ghast) && --repath <= 0) {
                repath = 10;
                // Beyond 10 blocks (100 = 10²), or without sight, the pet closes in.
                if (dist > 100 || !sees) {
                    moveTowards(mob, t, 1.0);
                } else {
                    mob.getNavigation().stop();
                }
            }
            // The ghast shows its charging face shortly before a shot in sight.
            if (mob instanceof Ghast g) {
                // Charging shows during the last 10 ticks before a shot, and also while a due shot
                // waits for sight.
                g.setCharging(shootCooldown < 10 && sees);
            }
            // The decrement happens every tick even without sight, so the count can drop below
            // zero and the shot fires on the first tick the target is seen within 20 blocks (400 =
            // 20²).
            if (--shootCooldown <= 0 && sees && dist < 400) {
                shootCooldown = 20;
                Vec3 dir = new Vec3(t.getX() - mob.getX(), t.getY(0.5) - mob.getY(0.5), t.getZ() - mob.getZ());
                SmallFireball fb = new SmallFireball(level, mob, dir.normalize());
                // The fireball starts 0.3 above the mob's mid-height, not at its feet.
                fb.setPos(mob.getX(), mob.getY(0.5) + 0.3, mob.getZ());
                fb.addTag("mcpets.pet_fireball");
                level.addFreshEntity(fb);
                // Ghast shoot sound / blaze shoot sound, heard by everyone nearby.
                level.levelEvent(null, mob instanceof Ghast ? 1016 : 1018, mob.blockPosition(), 0);
            }
        }
    }

    /**
     * Guardians: charge a beam at the target while it stays in sight, then
     * deal boosted magic damage and start over.
     */
    static final class Beam extends Goal {
        /** Ticks of charging before the shot leaves (~2 s). */
        static final int CHARGE = 40;
        /** Beam damage factor over the normal hit of the level. */
        private static final float MULTIPLIER = 2.5f;

        private final Mob mob;
        private int charge;
        private int repath;

        Beam(Mob mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = mob.getTarget();
            return t != null && t.isAlive();
        }

        @Override
        public void start() {
            charge = 0;
        }

        @Override
        public void stop() {
            beam(null);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        private void beam(LivingEntity t) {
            if (mob instanceof Guardian g) {
                ((GuardianAccess) g).mcpets$setBeamTarget(t == null ? 0 : t.getId());
            }
        }

        @Override
        public void tick() {
            LivingEntity t = mob.getTarget();
            if (t == null || !(mob.level() instanceof ServerLevel level)) {
                return;
            }
            mob.getLookControl().setLookAt(t, 90, 90);
            double dist = mob.distanceToSqr(t);
            // Sight only counts within 15 blocks. Between 10 and 15 blocks in sight the guardian
            // holds still and charges.
            boolean sees = mob.getSensing().hasLineOfSight(t) && dist < 225; // ~15 blocks
            // Close in when far away or out of sight, else hold still.
            if (--repath <= 0) {
                repath = 10;
                if (dist > 100 || !sees) {
                    moveTowards(mob, t, 1.0);
                } else {
                    mob.getNavigation().stop();
                }
            }
            // Losing sight resets the whole charge. The beam is cleared only if charging had
            // begun.
            if (!sees) {
                if (charge > 0) {
                    beam(null);
                }
                charge = 0;
                return;
            }
            if (charge == 0) {
                beam(t); // charging starts, the beam is drawn to the target
            }
            charge++;
            // The shot lands on the 40th tick in a row with sight. The beam is cleared and the
            // charge restarts even when no pet type is found.
            if (charge < CHARGE) {
                return;
            }
            charge = 0;
            beam(null);
            PetType pt = PetManager.typeOf(mob);
            if (pt == null) {
                return;
            }
            // For example, a normal hit of 4 becomes a beam of 10.
            float dmg = PetCombat.damageAgainst(mob, pt, PetManager.levelOf(mob), t) * MULTIPLIER;
            DamageSource source = mob.damageSources().indirectMagic(mob, mob);
            // The mob is recorded as having hurt the target only when the damage was applied.
            if (t.hurtServer(level, source, dmg)) {
                mob.setLastHurtMob(t);
            }
            level.playSound(null, mob.blockPosition(), SoundEvents.ELDER_GUARDIAN_HURT,
                    SoundSource.NEUTRAL, 0.6F, 1.6F);
        }
    }

    /** Moves to the spot the owner ordered and marks the order done on arrival. */
    static final class MoveTo extends Goal {
        private final Mob mob;
        private int repath;

        MoveTo(Mob mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        private Vec3 dest() {
            ServerPlayer o = PetManager.ownerOf(mob);
            return o == null ? null : PetCombat.order(o);
        }

        @Override
        public boolean canUse() {
            return dest() != null && !PetManager.isSitting(mob);
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void start() {
            repath = 0;
        }

        @Override
        public void stop() {
            mob.getNavigation().stop();
        }

        @Override
        public void tick() {
            Vec3 d = dest();
            if (d == null) {
                return;
            }
            // After orderDone, dest() is expected to be null, and canContinueToUse then ends this
            // goal.
            if (PetCombat.reached(mob, d)) {
                PetCombat.orderDone(PetManager.ownerOf(mob));
                mob.getNavigation().stop();
                return;
            }
            mob.getLookControl().setLookAt(d.x, d.y + 0.5, d.z);
            if (--repath > 0) {
                return;
            }
            repath = 10;
            moveTowards(mob, d, 1.2);
        }
    }

    /** Every companion: stay near the owner. Ghasts fly back to a point above the owner. */
    static final class Follow extends Goal {
        private final Mob mob;
        private final boolean water;
        private int repath;

        Follow(Mob mob, boolean water) {
            this.mob = mob;
            this.water = water;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        private ServerPlayer owner() {
            return PetManager.ownerOf(mob);
        }

        @Override
        public boolean canUse() {
            ServerPlayer o = owner();
            if (o == null || mob.getTarget() != null || PetCombat.order(o) != null
                    || PetManager.isSitting(mob) || o.isSpectator()) {
                return false;
            }
            // The goal starts beyond 6 blocks but keeps running until within 3 blocks, so it does
            // not flicker on and off at one distance.
            return PetRoam.active(mob, o) ? PetRoam.update(mob, o, water) != PetRoam.Action.STAY
                    : mob.distanceToSqr(o) > 6 * 6.0;
        }

        @Override
        public boolean canContinueToUse() {
            ServerPlayer o = owner();
            if (o == null || mob.getTarget() != null || PetCombat.order(o) != null || PetManager.isSitting(mob)) {
                return false;
            }
            return PetRoam.active(mob, o) ? PetRoam.update(mob, o, water) != PetRoam.Action.STAY
                    : mob.distanceToSqr(o) > 3 * 3.0;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Ghasts steer through their move control every tick.
            return mob instanceof Ghast;
        }

        @Override
        public void start() {
            repath = 0;
        }

        @Override
        public void stop() {
            mob.getNavigation().stop();
        }

        @Override
        public void tick() {
            ServerPlayer o = owner();
            if (o == null) {
                return;
            }
            boolean roam = PetRoam.active(mob, o);
            // Too far behind a roaming owner: reappear at their side.
            if (roam && PetRoam.update(mob, o, water) == PetRoam.Action.TELEPORT) {
                // Roaming state is reset only if the teleport succeeded. Otherwise it is tried
                // again next tick.
                if (PetGoals.teleportNear(mob, o)) {
                    PetRoam.reset(mob);
                }
                return;
            }
            if (mob instanceof Ghast) {
                ghastReturn(o);
                return;
            }
            mob.getLookControl().setLookAt(o, 10, mob.getMaxHeadXRot());
            if (--repath > 0) {
                return;
            }
            repath = mob instanceof AbstractCubeMob ? 2 : 10; // cubes re-aim every hop
            // Water pets and roaming pets never teleport here. Roaming pets only teleport on the
            // TELEPORT action above.
            if (!roam && !water && mob.distanceToSqr(o) > TELEPORT_DIST * TELEPORT_DIST) {
                // Beyond 12 blocks a walking pet snaps to the owner's side.
                PetGoals.teleportNear(mob, o);
                return;
            }
            // Roaming pets catch up a little faster.
            PetGoals.moveTowards(mob, o.position(), roam ? 1.3 : 1.2);
        }

        /** Flies to a point above the owner, at a share of the ghast's maximum roam height. */
        private void ghastReturn(ServerPlayer o) {
            // The ghast re-aims every 10 ticks, or at once when its move control has no
            // destination.
            if (--repath <= 0 || !mob.getMoveControl().hasWanted()) {
                repath = 10;
                // The ghast aims at 60 % of the maximum height: a maximum of 10 puts it 6 blocks
                // above the owner.
                Vec3 to = o.position().add(0, PetRoam.ghastMaxUp(PetRoam.radius(mob, o)) * 0.6, 0);
                mob.getMoveControl().setWantedPosition(to.x, to.y, to.z, 1.0);
            }
            Ghast.faceMovementDirection(mob);
        }
    }

    /**
     * Wanders to random spots around the owner while roaming is active and
     * the pet has nothing else to do.
     */
    static final class Roam extends Goal {
        private final Mob mob;
        private Vec3 dest;
        private int until;
        private int repath;

        Roam(Mob mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        private boolean allowed(ServerPlayer o) {
            return o != null && PetRoam.active(mob, o) && mob.getTarget() == null
                    && PetCombat.order(o) == null && !PetManager.isSitting(mob)
                    && !o.isSpectator() && mob.level() == o.level()
                    // Only while the pet is close enough to stay put.
                    && PetRoam.update(mob, o, false) == PetRoam.Action.STAY;
        }

        @Override
        public boolean canUse() {
            // The due check comes first, so the spot search runs only when a roam is due.
            if (!PetRoam.roamDue(mob)) {
                return false;
            }
            ServerPlayer o = PetManager.ownerOf(mob);
            if (!allowed(o)) {
                return false;
            }
            dest = PetRoam.spot(mob, o, PetRoam.radius(mob, o));
            // With no spot found, the goal does not start and the next attempt is put off.
            if (dest == null) {
                PetRoam.retryLater(mob);
            }
            return dest != null;
        }

        @Override
        public boolean canContinueToUse() {
            // Roaming ends on arrival, after 200 ticks, or once roaming no longer applies.
            return dest != null && mob.tickCount < until && allowed(PetManager.ownerOf(mob))
                    // A ghast is done once its move control lets go or it is close.
                    && (mob instanceof Ghast ? mob.getMoveControl().hasWanted() && mob.distanceToSqr(dest) > 1.5 * 1.5
                            : mob.distanceToSqr(dest) > 1.2 * 1.2);
        }

        @Override
        public void start() {
            until = mob.tickCount + 200;
            repath = 0;
            if (mob instanceof Ghast) {
                mob.getMoveControl().setWantedPosition(dest.x, dest.y, dest.z, 1.0);
            }
        }

        @Override
        public void stop() {
            dest = null;
            if (!(mob instanceof Ghast)) {
                mob.getNavigation().stop(); // ghasts fly by move control, not navigation
            }
            // This runs on every stop: on arrival, timeout or interruption.
            PetRoam.rested(mob);
        }

        @Override
        public void tick() {
            if (dest == null || mob instanceof Ghast) {
                return; // ghasts ride their move control to the spot
            }
            if (--repath > 0) {
                return;
            }
            repath = mob instanceof AbstractCubeMob ? 2 : 10; // cubes re-aim every hop
            moveTowards(mob, dest, 1.0);
        }
    }

    /** Yaw in degrees looking from one point towards another. */
    static float yawTo(Vec3 from, Vec3 to) {
        return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * 57.2957763671875) - 90;
    }

    /** True when the mob's bounding box fits at the given position. */
    static boolean fits(Mob mob, Vec3 p) {
        // The box is shifted by the offset from the current position to p, so only the target spot
        // is tested.
        return mob.level().noCollision(mob, mob.getBoundingBox().move(p.subtract(mob.position())));
    }

    /** Turn towards a yaw at a capped rate per tick. */
    static void face(Mob mob, float yaw, float step) {
        // approachDegrees takes the short way round: from 170 towards −170 with step 10 it goes to
        // 180, not back through 0. Body and head are set too so they turn with the yaw.
        float y = Mth.approachDegrees(mob.getYRot(), yaw, step);
        mob.setYRot(y);
        mob.yBodyRot = y;
        mob.setYHeadRot(y);
    }

    /** Teleports the mob to a free spot 2-3 blocks from the owner; returns whether it moved. */
    static boolean teleportNear(Mob mob, ServerPlayer owner) {
        if (mob instanceof Ghast) {
            // Ghasts: onto a roam spot near the owner.
            Vec3 s = PetRoam.ghastSpot(mob, owner, Math.max(10, PetRoam.radius(mob, owner) / 2.0), false);
            if (s != null) {
                mob.snapTo(s.x, s.y, s.z, mob.getYRot(), mob.getXRot());
                mob.getMoveControl().setWait(); // act on arrival: no old flight direction
                return true;
            }
        }
        BlockPos base = owner.blockPosition();
        boolean flyer = mob.isNoGravity() || mob instanceof Ghast || PetManager.isFlyer(mob);
        // Ten random tries at most. If none fits, nothing moves and false is returned.
        for (int i = 0; i < 10; i++) {
            int dx = mob.getRandom().nextIntBetweenInclusive(-3, 3);
            int dz = mob.getRandom().nextIntBetweenInclusive(-3, 3);
            // This rejects the 3×3 centre, so at least one axis is 2 or 3 blocks away. That leaves
            // 40 of the 49 offsets.
            if (Math.abs(dx) < 2 && Math.abs(dz) < 2) {
                continue;
            }
            // Flyers are always tried one block above the owner's level, walkers one block below,
            // level or above.
            int dy = flyer ? 1 : mob.getRandom().nextIntBetweenInclusive(-1, 1);
            BlockPos p = base.offset(dx, dy, dz);
            // Walkers need a walkable node, flyers only need to avoid hazards, and both need room
            // for their whole bounding box.
            if ((flyer || mob.getNavigation().getNodeEvaluator().getPathType(mob, p) == PathType.WALKABLE)
                    && (!flyer || !dangerous(mob, p))
                    && mob.level().noCollision(mob, mob.getBoundingBox()
                            // simulate the full body collision, not just one block
                            .move(Vec3.atBottomCenterOf(p).subtract(mob.position())))) {
                // The x and z coordinates are centred in the block, matching the box checked
                // above.
                mob.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, mob.getYRot(), mob.getXRot());
                mob.getNavigation().stop();
                return true;
            }
        }
        return false;
    }
}
