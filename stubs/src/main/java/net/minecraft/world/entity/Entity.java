// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** An entity: position, rotation and velocity in fields, an id and UUID, its level, tags and a tick counter. */
public abstract class Entity implements net.fabricmc.fabric.api.attachment.v1.AttachmentTarget {
	private final java.util.Map<net.fabricmc.fabric.api.attachment.v1.AttachmentType<?>, Object> attachments = new java.util.HashMap<>();

	@Override
	public java.util.Map<net.fabricmc.fabric.api.attachment.v1.AttachmentType<?>, Object> getAttachments() {
		return attachments;
	}

	private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

	public enum RemovalReason {
		KILLED, DISCARDED, CHANGED_DIMENSION
	}

	private final EntityType<?> type;
	private Level level;
	private int id = ENTITY_COUNTER.incrementAndGet();
	protected UUID uuid = UUID.randomUUID();
	private double x, y, z;
	private float yRot, xRot;
	private Vec3 deltaMovement = Vec3.ZERO;
	public int tickCount;
	private RemovalReason removalReason;
	protected final SynchedEntityData entityData;
	protected final RandomSource random = RandomSource.create();
	private final Set<String> tags = new LinkedHashSet<>();
	public double fallDistance;
	/** Set after a push so the new motion is sent; nothing reads it here. */
	public boolean needsSync;
	private boolean onGround;
	private boolean invulnerable;
	private boolean silent;
	private boolean noGravity;
	private boolean shiftKeyDown;
	private Component customName;
	private boolean customNameVisible;
	private int remainingFireTicks;
	private int ticksFrozen;
	private Entity vehicle;
	private final List<Entity> passengers = new ArrayList<>();
	private Pose pose = Pose.STANDING;
	private final Map<DataComponentType<?>, Object> components = new HashMap<>();

	public Entity(EntityType<?> type, Level level) {
		this.type = type;
		this.level = level;
		SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
		defineSynchedData(builder);
		this.entityData = builder.build();
	}

	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	// ---- identity

	public EntityType<?> getType() {
		return type;
	}

	public int getId() {
		return id;
	}

	public UUID getUUID() {
		return uuid;
	}

	public void setUUID(UUID uuid) {
		this.uuid = uuid;
	}

	public Level level() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public RandomSource getRandom() {
		return random;
	}

	public DamageSources damageSources() {
		return level.damageSources();
	}

	// ---- ticking and removal

	/** Called by the level each tick. */
	public void tick() {
		baseTick();
	}

	public void baseTick() {
		// This stub only counts ticks and burns down fire, whereas Minecraft's baseTick also
		// updates fluid contact, deals fire damage, handles freezing and more.
		tickCount++;
		if (remainingFireTicks > 0) remainingFireTicks--;
	}

	public boolean isRemoved() {
		return removalReason != null;
	}

	public boolean isAlive() {
		return !isRemoved();
	}

	public void discard() {
		remove(RemovalReason.DISCARDED);
	}

	public void remove(RemovalReason reason) {
		if (removalReason == null) removalReason = reason;
		stopRiding();
		for (Entity p : new ArrayList<>(passengers)) p.stopRiding();
		if (level != null) level.removeEntity(this);
	}

	public boolean shouldBeSaved() {
		return !isRemoved() && !isPassenger();
	}

	public boolean saveAsPassenger(ValueOutput output) {
		// Writes nothing to output here and only answers shouldBeSaved, unlike Minecraft, which
		// stores the entity's type id and data in it when saving.
		return shouldBeSaved();
	}

	// ---- position, rotation, motion

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	/** The height at {@code fraction} of the entity's height above its feet. */
	public double getY(double fraction) {
		return y + getBbHeight() * fraction;
	}

	/** A random x within {@code scale} of the entity's half width around its centre (for particles). */
	public double getRandomX(double scale) {
		return x + getBbWidth() * (2.0 * random.nextDouble() - 1.0) * scale;
	}

	/** A random height within the entity's box. */
	public double getRandomY() {
		return getY(random.nextDouble());
	}

	public double getRandomZ(double scale) {
		return z + getBbWidth() * (2.0 * random.nextDouble() - 1.0) * scale;
	}

	/** Nothing here makes an entity invisible, so every entity is seen. */
	public boolean isInvisibleTo(Player player) {
		return false;
	}

	public double getEyeY() {
		return y + getEyeHeight();
	}

	public int getBlockX() {
		return (int) Math.floor(x);
	}

	public int getBlockY() {
		return (int) Math.floor(y);
	}

	public int getBlockZ() {
		return (int) Math.floor(z);
	}

	public Vec3 position() {
		return new Vec3(x, y, z);
	}

	public BlockPos blockPosition() {
		return BlockPos.containing(x, y, z);
	}

	public BlockPos getBlockPosBelowThatAffectsMyMovement() {
		return BlockPos.containing(x, y - 0.5, z);
	}

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void snapTo(double x, double y, double z, float yRot, float xRot) {
		setPos(x, y, z);
		setYRot(yRot);
		setXRot(xRot);
	}

	public void teleportTo(double x, double y, double z) {
		setPos(x, y, z);
	}

	public float getYRot() {
		return yRot;
	}

	public void setYRot(float yRot) {
		this.yRot = yRot;
	}

	public float getXRot() {
		return xRot;
	}

	public void setXRot(float xRot) {
		this.xRot = xRot;
	}

	public Vec3 getDeltaMovement() {
		return deltaMovement;
	}

	public void setDeltaMovement(Vec3 v) {
		this.deltaMovement = v;
	}

	public void setDeltaMovement(double x, double y, double z) {
		setDeltaMovement(new Vec3(x, y, z));
	}

	public void push(double dx, double dy, double dz) {
		setDeltaMovement(deltaMovement.add(dx, dy, dz));
	}

	/** The block hit along the look direction within {@code distance}, from the eyes. */
	public HitResult pick(double distance, float partialTick, boolean fluids) {
		// partialTick is ignored in this stub, whereas Minecraft uses it to interpolate the eye
		// position and view direction between ticks.
		Vec3 from = getEyePosition();
		Vec3 to = from.add(getLookAngle().scale(distance));
		return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
	}

	/** Unit vector of where the entity looks, from its rotations. */
	public Vec3 getLookAngle() {
		double yr = Math.toRadians(-yRot), xr = Math.toRadians(-xRot);
		double h = Math.cos(xr);
		return new Vec3(Math.sin(yr) * h, Math.sin(xr), Math.cos(yr) * h);
	}

	public boolean onGround() {
		return onGround;
	}

	public void resetFallDistance() {
		fallDistance = 0;
	}

	// ---- size

	public EntityDimensions getDimensions(Pose pose) {
		return type.getDimensions();
	}

	public Pose getPose() {
		return pose;
	}

	public float getBbWidth() {
		return getDimensions(pose).width();
	}

	public float getBbHeight() {
		return getDimensions(pose).height();
	}

	public float getEyeHeight() {
		return getDimensions(pose).eyeHeight();
	}

	public Vec3 getEyePosition() {
		return new Vec3(x, getEyeY(), z);
	}

	public AABB getBoundingBox() {
		return getDimensions(pose).makeBoundingBox(x, y, z);
	}

	// ---- distances

	public float distanceTo(Entity other) {
		return (float) Math.sqrt(distanceToSqr(other));
	}

	public double distanceToSqr(Entity other) {
		return distanceToSqr(other.getX(), other.getY(), other.getZ());
	}

	public double distanceToSqr(Vec3 pos) {
		return distanceToSqr(pos.x, pos.y, pos.z);
	}

	public double distanceToSqr(double px, double py, double pz) {
		double dx = x - px, dy = y - py, dz = z - pz;
		return dx * dx + dy * dy + dz * dz;
	}

	/** Whether the entity's type is in the tag (as registered). */
	public boolean is(TagKey<EntityType<?>> tag) {
		return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(type).is(tag);
	}

	// ---- data components (variants and the like), kept by type

	public <T> void setComponent(DataComponentType<T> component, T value) {
		components.put(component, value);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(DataComponentType<? extends T> component) {
		return (T) components.get(component);
	}

	// ---- tags and names

	public Set<String> entityTags() {
		return tags;
	}

	public boolean addTag(String tag) {
		return tags.add(tag);
	}

	public boolean removeTag(String tag) {
		return tags.remove(tag);
	}

	public Component getName() {
		return customName != null ? customName : type.getDescription();
	}

	public Component getDisplayName() {
		// Same as getName in this stub, unlike Minecraft, which also applies team formatting and a
		// hover event to the name.
		return getName();
	}

	public Component getCustomName() {
		return customName;
	}

	public boolean hasCustomName() {
		return customName != null;
	}

	public void setCustomName(Component name) {
		this.customName = name;
	}

	public void setCustomNameVisible(boolean visible) {
		this.customNameVisible = visible;
	}

	// ---- flags

	public boolean isInvulnerable() {
		return invulnerable;
	}

	public void setInvulnerable(boolean invulnerable) {
		this.invulnerable = invulnerable;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public boolean isNoGravity() {
		return noGravity;
	}

	public boolean isShiftKeyDown() {
		// The field is private and nothing in this stub sets it, so this stays false, while
		// Minecraft reads the entity's shared crouching flag.
		return shiftKeyDown;
	}

	public boolean isSpectator() {
		return false;
	}

	public boolean isSwimming() {
		// Always false in this stub, whereas Minecraft reports the entity's swimming flag.
		return false;
	}

	/**
	 * Plays nothing in this stub, unlike Minecraft, which plays the sound at the entity unless it
	 * is silent.
	 */
	public void playSound(SoundEvent sound, float volume, float pitch) {
	}

	public SoundSource getSoundSource() {
		return SoundSource.NEUTRAL;
	}

	// ---- fire and freezing

	public boolean fireImmune() {
		return type.fireImmune();
	}

	public boolean isOnFire() {
		return remainingFireTicks > 0 && !fireImmune();
	}

	public void igniteForTicks(int ticks) {
		if (remainingFireTicks < ticks) remainingFireTicks = ticks;
	}

	public void clearFire() {
		remainingFireTicks = 0;
	}

	public int getTicksFrozen() {
		return ticksFrozen;
	}

	public void setTicksFrozen(int ticks) {
		this.ticksFrozen = ticks;
	}

	// ---- fluids, from the level's blocks

	public boolean isInWater() {
		// In this stub isInWater and isInLava look only at the fluid in the block at the feet,
		// whereas Minecraft reads state refreshed each tick from fluid touching the whole bounding
		// box.
		return level.getFluidState(blockPosition()).is(FluidTags.WATER);
	}

	public boolean isUnderWater() {
		return level.getFluidState(BlockPos.containing(x, getEyeY(), z)).is(FluidTags.WATER);
	}

	public boolean isInLava() {
		return level.getFluidState(blockPosition()).is(FluidTags.LAVA);
	}

	public boolean isEyeInFluid(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) {
		return level.getFluidState(BlockPos.containing(x, getEyeY(), z)).is(fluid);
	}

	// ---- riding

	public Entity getVehicle() {
		return vehicle;
	}

	public boolean isPassenger() {
		return vehicle != null;
	}

	public boolean isVehicle() {
		return !passengers.isEmpty();
	}

	public LivingEntity getControllingPassenger() {
		return passengers.isEmpty() || !(passengers.get(0) instanceof LivingEntity l) ? null : l;
	}

	public void stopRiding() {
		if (vehicle != null) {
			vehicle.passengers.remove(this);
			vehicle = null;
		}
	}

	// ---- interaction and damage entry points (subclasses override)

	public InteractionResult interact(Player player, InteractionHand hand) {
		return InteractionResult.PASS;
	}

	public boolean hurtServer(ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount) {
		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
	}
}
