package de.norteno.pet;

import de.norteno.mixin.MobAccess;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Owns a pet's AI once it is spawned — the whole "this tamed mob now behaves like a
 * pet": neutralise its native attack goals, give it the pet follow/melee/roam goals,
 * and drive the Brain-based mobs (Warden, Axolotl, villager…) that <em>ignore</em>
 * the goal selector entirely. Force-teleport to the owner is a last resort.
 */
final class PetAi {
    private static final Identifier AXOLOTL_WATER = Identifier.fromNamespaceAndPath("mcpets", "axolotl_water");

    /** Goal class-name fragments whose goals are stripped. */
    private static final List<String> REMOVE = List.of("Attack", "Shoot", "Fireball", "Breed", "Tempt", "Avoid",
            "Panic", "LeaveBlock", "TakeBlock", "WakeUpFriends", "MergeWithStone", "BreakDoor", "RaidGarden", "Hive",
            "GoHome", "LayEgg", "TurtleTravel", "FollowParent", "Shoulder", "MoveThroughVillage", "SpearUse",
            "FollowMob", "Puff", "PandaRoll", "CubeMobRandomDirection", "CubeMobKeepOnJumping", "FollowOwner",
            "SitWhenOrderedTo", "RandomFloatAround");

    private PetAi() { }

    /** True for mobs driven by a Brain instead of the goal selector. */
    static boolean usesBrain(Mob mob) {
        // This check gates both setup and brainTick, so a mob type is handled by exactly one of
        // them.
        return mob instanceof Allay || mob instanceof Axolotl || mob instanceof Warden
                || mob instanceof AbstractPiglin || mob instanceof Villager;
    }

    /** Install follow/melee/roam goals and strip the mob's own fighting behaviour. */
    static void setup(Mob mob, PetType type) {
        if (usesBrain(mob)) return; // brain mobs: driven each tick by brainTick
        GoalSelector goals = mob.getGoalSelector();
        // Native attack goals are stripped and replaced with the pet's own routine.
        boolean keepNativeAttack = false;
        goals.removeAllGoals(g -> shouldRemove(g, keepNativeAttack));
        // Replace the whole native target list with the pet's own target goal.
        GoalSelector targets = ((MobAccess) mob).mcpets$targetSelector();
        // Every native targeting goal is cleared, so PetGoals.Target is the only source of targets
        // for goal-driven pets.
        targets.removeAllGoals(g -> true);
        targets.addGoal(1, new PetGoals.Target(mob));
        if (!keepNativeAttack) {
            goals.addGoal(1, new PetGoals.MoveTo(mob)); // move orders
            // The move order and the attack goal share priority 1. An elder guardian always gets
            // Beam, whatever its role.
            goals.addGoal(1, mob instanceof ElderGuardian ? new PetGoals.Beam(mob)
                    : (type.role() == PetType.Role.RANGED
                            ? new PetGoals.Ranged(mob) : new PetGoals.Melee(mob)));
        }
        // Follow ranks below fighting. Water pets get no Roam goal.
        goals.addGoal(2, new PetGoals.Follow(mob, type.mode == PetType.Mode.WATER));
        if (type.mode != PetType.Mode.WATER) goals.addGoal(3, new PetGoals.Roam(mob));
    }

    /**
     * Walks the goal class hierarchy so the remove-list also matches base goal classes
     * when the actual instance is an anonymous or derived subclass with a different name.
     */
    private static boolean shouldRemove(Goal g, boolean keepNativeAttack) {
        // The walk stops before Goal itself. getName keeps the enclosing class for nested and
        // anonymous goals, such as Outer$1, so a fragment matching the outer class name removes
        // all of its nested goals.
        for (Class<?> c = g.getClass(); c != null && c != Goal.class; c = c.getSuperclass()) {
            String n = c.getName();
            n = n.substring(n.lastIndexOf('.') + 1);
            if (keepNativeAttack && n.contains("GuardianAttack")) return false;
            // Matching is by substring, so "Attack" hits any class name that contains it.
            for (String part : REMOVE) if (n.contains(part)) return true;
        }
        return false;
    }

    /**
     * A null result becomes empty so callers can chain map and ifPresent.
     */
    private static <U> Optional<U> mem(Brain<?> brain, MemoryModuleType<U> type) {
        Optional<U> v = brain.getMemoryInternal(type);
        return v == null ? Optional.empty() : v;
    }

    /**
     * Called every tick for brain-driven pets. A pending owner order comes first;
     * otherwise the pet picks a valid target and fights it, or follows / roams around
     * the owner. Player targets and anger memories are cleared so the pet never turns
     * on players.
     */
    static void brainTick(Mob mob, PetType type, int lvl, ServerPlayer owner, boolean water) {
        if (!usesBrain(mob)) return;
        Brain<?> brain = mob.getBrain();

        // Never keep a player as attack target or anger.
        if (mem(brain, net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET)
                .map(t -> t instanceof Player).orElse(false)) {
            brain.eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET);
        }
        if (mem(brain, net.minecraft.world.entity.ai.memory.MemoryModuleType.ANGRY_AT).isPresent()) {
            brain.eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ANGRY_AT);
        }

        // ---- A pending order overrides everything: walk to the spot and hold fire
        // until it is reached.
        Vec3 dest = PetCombat.order(owner);
        // An order returns early, so no target search, anger clearing or following happens until
        // it completes.
        if (dest != null) {
            if (PetCombat.targetOf(mob) != null) mob.setTarget(null);
            brain.eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET);
            // On arrival the order is cleared and the walk target erased, so the pet stops instead
            // of finishing the old path.
            if (PetCombat.reached(mob, dest)) {
                PetCombat.orderDone(owner);
                brain.eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET);
            } else if (mob.tickCount % 10 == 0) {
                brain.setMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET,
                        new net.minecraft.world.entity.ai.memory.WalkTarget(dest, 1.2F, 0));
            }
            return;
        }

        // A full target search runs every 10 ticks. In between the current target is kept but
        // still revalidated on the next line.
        LivingEntity target = mob.tickCount % 10 == 0 ? PetCombat.findTarget(mob, owner) : PetCombat.targetOf(mob);
        if (target != null && !PetCombat.isValidTarget(mob, owner, target)) target = null;
        if (target != PetCombat.targetOf(mob))
            mob.setTarget(target);
        boolean nativeFighter = mob instanceof Warden || mob instanceof Axolotl; // they fight in their Brain
        // This is an effectively final copy for the lambda, since target is reassigned above.
        LivingEntity chosen = target;
        // Keep the Brain's attack target in sync with the chosen one and drop invalid ones.
        mem(brain, net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET).ifPresent(t -> {
            // Any Brain attack target other than the chosen one is dropped. Only native fighters
            // get it set again below.
            if (t != chosen || !PetCombat.isValidTarget(mob, owner, t)) {
                brain.eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET);
            }
        });
        if (brain.hasMemoryValue(net.minecraft.world.entity.ai.memory.MemoryModuleType.ANGRY_AT))
            brain.eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ANGRY_AT);
        if (brain.hasMemoryValue(net.minecraft.world.entity.ai.memory.MemoryModuleType.UNIVERSAL_ANGER))
            brain.eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.UNIVERSAL_ANGER);

        if (mob instanceof Warden w) {
            // Keep digging and the sonic boom on cooldown, and clear anger at anything
            // but the chosen target.
            brain.setMemoryWithExpiry(net.minecraft.world.entity.ai.memory.MemoryModuleType.DIG_COOLDOWN,
                    net.minecraft.util.Unit.INSTANCE, 1200L);
            brain.setMemoryWithExpiry(net.minecraft.world.entity.ai.memory.MemoryModuleType.SONIC_BOOM_COOLDOWN,
                    net.minecraft.util.Unit.INSTANCE, 40L);
            // The loop is capped at 5 rounds so it ends even if clearing does not change
            // getEntityAngryAt. It stops at the chosen target.
            for (int i = 0; i < 5; i++) {
                LivingEntity angry = w.getEntityAngryAt().orElse(null);
                if (angry == null || angry == target) break;
                w.clearAnger(angry);
            }
            // Drop any roar target that isn't the combat target.
            LivingEntity roarOk = target;
            if (mem(brain, net.minecraft.world.entity.ai.memory.MemoryModuleType.ROAR_TARGET)
                    .map(r -> r != roarOk).orElse(false)) {
                brain.eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ROAR_TARGET);
            }
            if (target != null) w.increaseAngerAt(target, 100, false);
        }
        if (mob instanceof AbstractPiglin piglin) piglin.setImmuneToZombification(true);
        if (mob instanceof Allay) {
            // The allay likes its owner.
            brain.setMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.LIKED_PLAYER,
                    owner.getUUID());
        }
        // POI reservations are released only every 20 ticks.
        if (mob instanceof Villager v && mob.tickCount % 20 == 0) {
            // A tamed villager does no work: release all of its POI reservations.
            v.releasePoi(net.minecraft.world.entity.ai.memory.MemoryModuleType.HOME);
            v.releasePoi(net.minecraft.world.entity.ai.memory.MemoryModuleType.JOB_SITE);
            v.releasePoi(net.minecraft.world.entity.ai.memory.MemoryModuleType.POTENTIAL_JOB_SITE);
            v.releasePoi(net.minecraft.world.entity.ai.memory.MemoryModuleType.MEETING_POINT);
        }
        if (mob instanceof Axolotl) {
            // Bonus damage against targets in water.
            net.minecraft.world.entity.ai.attributes.AttributeInstance dmg =
                    mob.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
            if (dmg != null) {
                boolean wet = target != null && target.isInWater();
                // With 0.5 ADD_MULTIPLIED_TOTAL the final damage is multiplied by 1.5, so 2
                // becomes 3. The modifier is added once and removed as soon as there is no wet
                // target. Being transient, it is not saved.
                if (wet && !dmg.hasModifier(AXOLOTL_WATER))
                    dmg.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                            AXOLOTL_WATER, 0.5,
                            net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                else if (!wet && dmg.hasModifier(AXOLOTL_WATER))
                    dmg.removeModifier(AXOLOTL_WATER);
            }
        }

        if (target != null) {
            if (nativeFighter) {
                // Native fighters attack on their own once the target is set.
                brain.setMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET, target);
            } else {
                // Everyone else walks to the target and gets its melee hit from here.
                brain.setMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET,
                        new net.minecraft.world.entity.ai.memory.WalkTarget(target, 1.3F, 0));
                // A hit lands at most every 20 ticks. 6.25 is 2.5 squared, so it also reaches
                // targets within 2.5 blocks that fall outside the melee range.
                if (mob.tickCount % 20 == 0
                        && (mob.isWithinMeleeAttackRange(target) || mob.distanceToSqr(target) < 6.25)) {
                    PetCombat.meleeHit(mob, type, lvl, target);
                }
            }
            return;
        }

        // No target: follow or roam around the owner.
        double dist = mob.distanceToSqr(owner);
        boolean roam = PetRoam.enabled(owner);
        if (mob instanceof Allay allay) {
            // Allays collect items; they only teleport when not fetching.
            AllayCollect.tick(allay, owner, PetTraining.perkLevel(PetManager.data(owner).progress(type)));
            // The threshold is compared squared: 1024 when roaming, 144 otherwise.
            double tp = roam ? PetRoam.TELEPORT : PetGoals.TELEPORT_DIST;
            if (dist > tp * tp && !AllayCollect.fetching(allay)) PetGoals.teleportNear(mob, owner);
            return;
        }
        // Without water within 4 of the owner, water pets neither follow nor teleport.
        if (water && PetManager.findWater(owner, 4) == null) return; // no water near the owner: water pets wait
        if (roam) {
            switch (PetRoam.update(mob, owner, water)) {
                // Roam state resets only when the teleport succeeds.
                case TELEPORT -> { if (PetGoals.teleportNear(mob, owner)) PetRoam.reset(mob); }
                case FOLLOW -> {
                    if (mob.tickCount % 10 == 0)
                        brain.setMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET,
                                new net.minecraft.world.entity.ai.memory.WalkTarget(owner, 1.2F, 3));
                }
                case STAY -> {
                    // Step out to a random spot in the radius — unless one is already being walked to.
                    if (!water && PetRoam.roamDue(mob)
                            && !brain.hasMemoryValue(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET)) {
                        Vec3 spot = PetRoam.spot(mob, owner, PetRoam.radius(owner));
                        if (spot != null) brain.setMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET,
                                new net.minecraft.world.entity.ai.memory.WalkTarget(spot, 0.9F, 1));
                        // This is marked even when no spot was found, so the next attempt waits
                        // for the next due time.
                        PetRoam.rested(mob);
                    }
                }
            }
            return;
        }
        // 36 is 6 squared.
        if (dist > 36.0 && mob.tickCount % 20 == 0) // beyond 6 blocks: walk back to the owner
            brain.setMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET,
                    new net.minecraft.world.entity.ai.memory.WalkTarget(owner, 1.1F, 3));
        // Water pets are never teleported here.
        if (!water && dist > PetGoals.TELEPORT_DIST * PetGoals.TELEPORT_DIST) PetGoals.teleportNear(mob, owner); // last resort
    }
}
