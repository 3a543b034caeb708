// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;

/**
 * A mob: goals in two selectors (kept, not run), a target, a navigation that records where it was sent,
 * persistence, drop chances, a home area and a leash.
 */
public abstract class Mob extends LivingEntity implements Leashable, de.norteno.mixin.MobAccess {
	/**
	 * In this stub both selectors only hold goals and nothing ticks them; Minecraft runs the goal
	 * and target selectors on each server AI step.
	 */
	protected final GoalSelector goalSelector = new GoalSelector();
	protected final GoalSelector targetSelector = new GoalSelector();
	protected MoveControl<? extends Mob> moveControl;
	protected LookControl lookControl;
	protected PathNavigation navigation;
	private final Sensing sensing;
	private LivingEntity target;
	private boolean persistenceRequired;
	private boolean canPickUpLoot;
	private boolean aggressive;
	private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
	private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);
	private BlockPos homePosition = BlockPos.ZERO;
	private int homeRadius = -1;
	private Entity leashHolder;
	private EntityReference<LivingEntity> persistentAngerTarget;
	protected int xpReward;

	protected Mob(EntityType<? extends Mob> type, Level level) {
		super(type, level);
		this.moveControl = new MoveControl<>(this);
		this.lookControl = new LookControl(this);
		this.navigation = createNavigation(level);
		this.sensing = new Sensing(this);
		registerGoals();
	}

	public static AttributeSupplier.Builder createMobAttributes() {
		return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_KNOCKBACK);
	}

	protected void registerGoals() {
	}

	/** Spawn-time setup; nothing is rolled here, the group data is handed back. */
	public SpawnGroupData finalizeSpawn(ServerLevel level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData data) {
		return data;
	}

	@Override
	protected int getBaseExperienceReward(ServerLevel level) {
		return xpReward;
	}

	protected PathNavigation createNavigation(Level level) {
		return new PathNavigation(this, level);
	}

	public GoalSelector getGoalSelector() {
		return goalSelector;
	}

	@Override
	public GoalSelector mcpets$targetSelector() {
		return targetSelector;
	}

	@Override
	public SoundEvent mcpets$ambientSound() {
		return getAmbientSound();
	}

	/** As the game gives its mobs: the type's own ambient sound, entity.<type>.ambient. */
	protected SoundEvent getAmbientSound() {
		// Minecraft's Mob returns null here, so mobs without their own override make no ambient
		// sound; this stub always builds an id from the type key.
		return new SoundEvent(Identifier.withDefaultNamespace("entity." + EntityType.getKey(getType()).getPath() + ".ambient"));
	}

	public float getVoicePitch() {
		return 1.0f;
	}

	// ---- controls

	public PathNavigation getNavigation() {
		return navigation;
	}

	public MoveControl<? extends Mob> getMoveControl() {
		return moveControl;
	}

	public LookControl getLookControl() {
		return lookControl;
	}

	public Sensing getSensing() {
		return sensing;
	}

	public int getMaxHeadXRot() {
		return 40;
	}

	public void setPathfindingMalus(PathType type, float malus) {
		pathfindingMalus.put(type, malus);
	}

	// ---- target and combat

	public LivingEntity getTarget() {
		return target;
	}

	public LivingEntity getTargetUnchecked() {
		return target;
	}

	public void setTarget(LivingEntity target) {
		this.target = target;
	}

	public void setAggressive(boolean aggressive) {
		this.aggressive = aggressive;
	}

	/** Within reach when the distance is under the mob's width plus the target's half width (at least one block). */
	public boolean isWithinMeleeAttackRange(LivingEntity target) {
		// Minecraft decides melee reach by whether the attack bounding box overlaps the target's
		// hitbox, not by this squared distance against a width-based radius.
		double reach = Math.max(1.0, getBbWidth() + target.getBbWidth() / 2.0);
		return distanceToSqr(target) <= reach * reach;
	}

	public EntityReference<LivingEntity> getPersistentAngerTarget() {
		return persistentAngerTarget;
	}

	public void setPersistentAngerTarget(EntityReference<LivingEntity> target) {
		this.persistentAngerTarget = target;
	}

	// ---- persistence and loot

	public void setPersistenceRequired() {
		persistenceRequired = true;
	}

	public boolean removeWhenFarAway(double distSqr) {
		return true;
	}

	public void setDropChance(EquipmentSlot slot, float chance) {
		dropChances.put(slot, chance);
	}

	public void setCanPickUpLoot(boolean canPickUpLoot) {
		this.canPickUpLoot = canPickUpLoot;
	}

	public boolean isPushable() {
		return isAlive();
	}

	// ---- home area

	public void setHomeTo(BlockPos pos, int radius) {
		this.homePosition = pos;
		this.homeRadius = radius;
	}

	public boolean hasHome() {
		return homeRadius != -1;
	}

	public BlockPos getHomePosition() {
		return homePosition;
	}

	public int getHomeRadius() {
		return homeRadius;
	}

	// ---- interaction

	@Override
	public InteractionResult interact(Player player, InteractionHand hand) {
		return mobInteract(player, hand);
	}

	protected InteractionResult mobInteract(Player player, InteractionHand hand) {
		return InteractionResult.PASS;
	}

	// ---- leash

	@Override
	public boolean isLeashed() {
		return leashHolder != null;
	}

	@Override
	public void removeLeash() {
		this.leashHolder = null;
	}
}
