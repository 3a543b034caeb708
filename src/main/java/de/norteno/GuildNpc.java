package de.norteno;

import de.norteno.compat.Compat;
import de.norteno.pet.BossCredit;
import de.norteno.pet.GuildHall;
import de.norteno.pet.NpcCompanions;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * The guild's staff: the {@link #GUILD_MASTER}, a **guard**, a **cook** and a **traveler**. Each role is its own
 * registered entity type and carries its role's tool.
 *
 * <p>The NPCs are **persistent**, keep to a home position around where they stand, regenerate after a while out
 * of combat and speak a random line when clicked — except the guild master, who opens the guild board. The guard
 * attacks hostile mobs near its post; the others panic when hurt.
 */
public class GuildNpc extends PathfinderMob {
    /**
     * The arguments are the id, the held tool, the home radius, skirt, the companion pool and the
     * companion level. The member() method depends on the declaration order of these constants.
     */
    public enum Role {
        /**
         * MASTER has no tool, so it holds nothing and never swings in aiStep.
         */
        MASTER("guild_master", null, 4, 9, NpcCompanions.Pool.WORTHY, 50),
        GUARD("guild_guard", Items.IRON_SWORD, 3, 6),
        COOK("guild_cook", Items.BOWL, 4, 10),
        TRAVELER("guild_traveler", Items.COMPASS, 16, 0, NpcCompanions.Pool.COMMON, 25);

        public final String id;
        public final Item tool;
        public final int range;
        public final int skirt;
        /** The companion pool of this role ({@code NONE} = no companions) and the level they get. */
        public final NpcCompanions.Pool companions;
        public final int companionLevel;

        Role(String id, Item tool, int range, int skirt) {
            this(id, tool, range, skirt, NpcCompanions.Pool.NONE, 0);
        }

        Role(String id, Item tool, int range, int skirt, NpcCompanions.Pool companions, int companionLevel) {
            this.id = id;
            this.tool = tool;
            this.range = range;
            this.skirt = skirt;
            this.companions = companions;
            this.companionLevel = companionLevel;
        }

        /**
         * True for GUARD, COOK and TRAVELER; false for MASTER. Reordering the constants changes
         * the result.
         */
        public boolean member() {
            return ordinal() >= GUARD.ordinal();
        }
    }

    /**
     * Each type's factory captures its role, so every entity gets its role at construction.
     */
    public static final EntityType<GuildNpc> GUILD_MASTER = register(Role.MASTER);
    public static final EntityType<GuildNpc> GUARD = register(Role.GUARD);
    public static final EntityType<GuildNpc> COOK = register(Role.COOK);
    public static final EntityType<GuildNpc> TRAVELER = register(Role.TRAVELER);

    /** The speech line key currently shown ("" = silent). Synced so every tracker renders the bubble. */
    private static final EntityDataAccessor<String> SPEECH =
            SynchedEntityData.defineId(GuildNpc.class, EntityDataSerializers.STRING);
    /**
     * 100 ticks is 5 seconds at 20 ticks per second.
     */
    public static final int SPEECH_TICKS = 100;

    private final Role role;
    private int nextWork;
    private int speechUntil;
    /** Tick the NPC was last hurt at; regeneration waits for it. */
    private int lastHurt = -200;

    /** Ticks after being hurt before regeneration starts. */
    static final int REGEN_DELAY = 200;

    /** Ticks between two regeneration heals. */
    static final int REGEN_EVERY = 40;

    /** Radius around the guard's post within which it attacks. */
    public static final int GUARD_ZONE = 16;

    public GuildNpc(EntityType<? extends GuildNpc> type, Level level, Role role) {
        super(type, level);
        this.role = role;
        // Together with removeWhenFarAway returning false, this keeps the NPC in the world.
        setPersistenceRequired(); // a hired company must not despawn
        if (role.tool != null) setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(role.tool));
        // The role tool is never dropped on death.
        setDropChance(EquipmentSlot.MAINHAND, 0f);
        // The traveler strolls around more than the others.
        if (role == Role.TRAVELER) goalSelector.addGoal(3, new RandomStrollGoal(this, 0.45, 40));
        // The guard fights mobs near its post; everyone else panics when hurt.
        if (role == Role.GUARD) {
            // Role-dependent goals are added here because registerGoals runs inside the Mob
            // constructor, before role is assigned.
            goalSelector.addGoal(0, new GuardAttackGoal(this));
            targetSelector.addGoal(1, new GuardTargetGoal(this));
        } else {
            goalSelector.addGoal(1, new PanicGoal(this, 0.7));
        }
    }

    private static EntityType<GuildNpc> register(Role role) {
        ResourceKey<EntityType<?>> key =
                ResourceKey.create(Registries.ENTITY_TYPE, NorteNo.id(role.id));
        EntityType<GuildNpc> type = EntityType.Builder.of((t, level) -> new GuildNpc(t, level, role), MobCategory.MISC)
                .sized(0.6f, 1.8f).eyeHeight(1.62f)
                .clientTrackingRange(10)
                .build(key);
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, type);
    }

    public static void init() {
        // Every registered type needs default attributes, and the guard's set differs from the
        // others.
        for (EntityType<GuildNpc> t : List.of(GUILD_MASTER, COOK, TRAVELER))
            FabricDefaultAttributeRegistry.register(t, attributes());
        FabricDefaultAttributeRegistry.register(GUARD, guardAttributes());
    }

    /** The entity type for a role. */
    public static EntityType<GuildNpc> typeOf(Role role) {
        return switch (role) {
            case MASTER -> GUILD_MASTER;
            case GUARD -> GUARD;
            case COOK -> COOK;
            case TRAVELER -> TRAVELER;
        };
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0).add(Attributes.MOVEMENT_SPEED, 0.5)
                .add(Attributes.ATTACK_DAMAGE, 1.0);
    }

    /** The guard has more health and armour. */
    public static AttributeSupplier.Builder guardAttributes() {
        // The later MAX_HEALTH entry replaces the base 20 with 30.
        return attributes().add(Attributes.MAX_HEALTH, 30.0).add(Attributes.ARMOR, 8.0);
    }

    public Role role() {
        return role;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // An empty string means silent; this is the default before any line is spoken.
        builder.define(SPEECH, "");
    }

    /** The line currently shown (a per-role, per-variant key, e.g. {@code "npc.mcpets.guild_guard.line2"}). */
    public String speech() {
        return entityData.get(SPEECH);
    }

    /** Show a speech line (ephemeral, so not persisted). */
    public void say(String key) {
        entityData.set(SPEECH, key);
        // aiStep clears the line once tickCount reaches this deadline.
        speechUntil = tickCount + SPEECH_TICKS;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Look at players nearby.
        goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 8f));
        // Stay within the home area set in aiStep.
        goalSelector.addGoal(2, new MoveTowardsRestrictionGoal(this, 0.5));
        goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 0.4));
        goalSelector.addGoal(4, new RandomLookAroundGoal(this));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Everything below runs on the server only; the client just renders the synced speech.
        if (!(level() instanceof ServerLevel)) return;
        if (tickCount >= speechUntil && !speech().isEmpty()) entityData.set(SPEECH, "");
        // A custom name that is just the role's default name is cleared.
        if (tickCount % 20 == 0 && hasCustomName()
                && getCustomName().getContents() instanceof TranslatableContents tc
                && tc.getKey().equals("entity.mcpets." + role.id)) {
            setCustomName(null);
            setCustomNameVisible(false);
        }
        // Every 2 seconds, an NPC with no home, or more than 24 blocks (576 squared) from it,
        // adopts its current spot as home with radius role.range.
        if (tickCount % 40 == 0 && (!hasHome() || getHomePosition().distSqr(blockPosition()) > 24 * 24))
            setHomeTo(blockPosition(), role.range);
        NpcCompanions.tick(this);
        // Regenerate slowly once not hurt for a while.
        if (getHealth() < getMaxHealth() && tickCount - lastHurt >= REGEN_DELAY && tickCount % REGEN_EVERY == 0)
            heal(1f);
        // Swing the role's tool now and then while standing still.
        if (role.tool != null && tickCount >= nextWork) {
            // The next swing comes 60–159 ticks later. The timer advances even while the NPC
            // walks, which skips that swing.
            nextWork = tickCount + 60 + getRandom().nextInt(100);
            if (getNavigation().isDone()) Compat.swingMainHand(this);
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Companions are only released on the server, before the entity itself is removed.
        if (!level().isClientSide()) NpcCompanions.remove(this);
        super.remove(reason);
    }

    /**
     * Whether the guard may attack the entity: a living non-player that is no boss and carries no
     * {@code mcpets.} tag, within {@link #GUARD_ZONE} of the guard's post, and either a hostile mob (not a
     * neutral mob or creeper) or the one that hurt the guard recently.
     */
    public boolean canGuardAttack(LivingEntity t) {
        // Handles a null target, because the goals pass getTarget() unchecked.
        if (role != Role.GUARD || t == null || !t.isAlive() || t instanceof Player) return false;
        if (BossCredit.isBoss(t)) return false;
        for (String tag : t.entityTags())
            if (tag.startsWith("mcpets.")) return false; // entities tagged by this mod are left alone
        // Whoever hurt the guard in the last 200 ticks bypasses the hostility test but still faces
        // the boss, tag and zone checks.
        boolean attacker = t == getLastHurtByMob() && tickCount - getLastHurtByMobTimestamp() < 200;
        if (!attacker && (!(t instanceof Enemy) || t instanceof NeutralMob || t instanceof Creeper)) return false;
        // Without a home, the guard's own position serves as its post.
        BlockPos post = hasHome() ? getHomePosition() : blockPosition();
        return t.blockPosition().distSqr(post) <= GUARD_ZONE * GUARD_ZONE;
    }

    /** Picks the nearest visible mob around the post that the guard may attack. */
    static class GuardTargetGoal extends Goal {
        private final GuildNpc npc;
        private LivingEntity found;
        private int cooldown;

        GuardTargetGoal(GuildNpc npc) {
            this.npc = npc;
            setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            // The pre-decrement lets the first call scan at once; after that only every fifth call
            // scans, and no scan happens while a target is held.
            if (npc.getTarget() != null || --cooldown > 0) return false;
            cooldown = 5;
            BlockPos post = npc.hasHome() ? npc.getHomePosition() : npc.blockPosition();
            // The box is a cube of ±16 around the post, and canGuardAttack trims it to radius 16.
            // The nearest candidate is measured from the guard, not from the post.
            found = npc.level().getEntitiesOfClass(Mob.class,
                            new AABB(post).inflate(GUARD_ZONE), m -> npc.canGuardAttack(m) && npc.getSensing().hasLineOfSight(m))
                    .stream().min(Comparator.comparingDouble(npc::distanceToSqr)).orElse(null);
            return found != null;
        }

        @Override
        public void start() {
            npc.setTarget(found);
        }

        @Override
        public boolean canContinueToUse() {
            // The target is dropped as soon as it fails canGuardAttack, for example by leaving the
            // zone, and stop then clears it.
            return npc.canGuardAttack(npc.getTarget());
        }

        @Override
        public void stop() {
            npc.setTarget(null);
            found = null;
        }
    }

    /** A {@link MeleeAttackGoal} limited to targets the guard may attack. */
    static class GuardAttackGoal extends MeleeAttackGoal {
        private final GuildNpc npc;

        GuardAttackGoal(GuildNpc npc) {
            // The guard moves at speed 0.7 and keeps chasing a target it cannot see.
            super(npc, 0.7, true);
            this.npc = npc;
        }

        @Override
        public boolean canUse() {
            // canGuardAttack is checked before super.canUse, so disallowed targets never start
            // pathing.
            return npc.canGuardAttack(npc.getTarget()) && super.canUse();
        }

        @Override
        public boolean canContinueToUse() {
            return npc.canGuardAttack(npc.getTarget());
        }
    }

    /** Remembers when the NPC was last hurt, to delay regeneration. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);
        // Only damage that actually lands resets the regeneration delay.
        if (hurt) lastHurt = tickCount;
        return hurt;
    }

    @Override
    public boolean removeWhenFarAway(double distSqr) {
        return false;
    }

    @Override
    public boolean isPushable() {
        // a hire does not budge: never pushed aside by players or mobs — he stands his post
        return false;
    }

    /** Clicking the guild master opens the Guild board; everyone else answers with a random line. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand clicks pass, so one click triggers only once.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) {
            switch (role) {
                case MASTER -> GuildHall.openMaster(sp, this);
                default -> {
                    String key;
                    do {
                        key = "npc.mcpets." + role.id + ".line" + getRandom().nextInt(3);
                    } while (key.equals(speech()));
                    say(key);
                    getLookControl().setLookAt(sp); // the company meets the player's eye
                }
            }
        }
        // Returns SUCCESS on both client and server for main-hand clicks.
        return InteractionResult.SUCCESS;
    }
}
