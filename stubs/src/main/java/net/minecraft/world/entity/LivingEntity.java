// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A living entity: attributes (every attribute at its default, then the type's registered defaults), health,
 * effects, equipment by slot, last attackers. {@link #hurtServer} fires Fabric's damage and death events.
 */
public abstract class LivingEntity extends Entity {
	private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
	private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
	private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
	private final CombatTracker combatTracker = new CombatTracker(this);
	private final Brain<?> brain = new Brain<>();
	private float health;
	private boolean dead;
	public float yBodyRot;
	private float yHeadRot;
	protected ItemStack useItem = ItemStack.EMPTY;
	private LivingEntity lastHurtByMob;
	private int lastHurtByMobTimestamp;
	private Player lastHurtByPlayer;
	private int lastHurtByPlayerMemoryTime;
	private LivingEntity lastHurtMob;
	private int lastHurtMobTimestamp;

	protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
		super(type, level);
		// Every living entity gets every attribute in this stub, so getAttribute never returns
		// null for one defined here; in Minecraft an entity holds only the attributes its type's
		// supplier lists, and asking for any other gives null.
		for (Holder<Attribute> a : Attributes.ALL) attributes.put(a, new AttributeInstance(a, a.value().getDefaultValue()));
		AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
		if (supplier != null) supplier.values().forEach((a, v) -> attributes.get(a).setBaseValue(v));
		this.health = getMaxHealth();
	}

	public static AttributeSupplier.Builder createLivingAttributes() {
		return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR)
				.add(Attributes.SCALE).add(Attributes.STEP_HEIGHT);
	}

	// ---- ticking

	@Override
	public void tick() {
		super.tick();
		tickEffects();
		brain.tick();
		aiStep();
		if (lastHurtByPlayerMemoryTime > 0 && --lastHurtByPlayerMemoryTime == 0) lastHurtByPlayer = null;
		if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) lastHurtByMob = null;
	}

	/** Per-tick behaviour; mobs run their goals here. */
	public void aiStep() {
	}

	private void tickEffects() {
		Iterator<MobEffectInstance> it = activeEffects.values().iterator();
		while (it.hasNext()) if (!it.next().tick()) it.remove();
	}

	// ---- attributes and health

	public AttributeInstance getAttribute(Holder<Attribute> attribute) {
		return attributes.get(attribute);
	}

	public double getAttributeValue(Holder<Attribute> attribute) {
		return attributes.get(attribute).getValue();
	}

	public float getMaxHealth() {
		return (float) getAttributeValue(Attributes.MAX_HEALTH);
	}

	public float getHealth() {
		return Math.min(health, getMaxHealth());
	}

	public void setHealth(float health) {
		this.health = Math.max(0f, Math.min(health, getMaxHealth()));
	}

	public void heal(float amount) {
		if (getHealth() > 0) setHealth(getHealth() + amount);
	}

	public boolean isDeadOrDying() {
		return getHealth() <= 0;
	}

	@Override
	public boolean isAlive() {
		return !isRemoved() && getHealth() > 0;
	}

	public boolean isBaby() {
		return false;
	}

	public void setBaby(boolean baby) {
	}

	/** Can be picked as a target: alive and not invulnerable. */
	public boolean canBeSeenAsEnemy() {
		return isAlive() && !isInvulnerable();
	}

	public boolean shouldDropExperience() {
		return !isBaby();
	}

	public int getExperienceReward(ServerLevel level, Entity killer) {
		return getBaseExperienceReward(level);
	}

	protected int getBaseExperienceReward(ServerLevel level) {
		return 0;
	}

	public boolean isSleeping() {
		// Fixed false in this stub; Minecraft reports true while the entity has a sleeping
		// position.
		return false;
	}

	public Brain<?> getBrain() {
		return brain;
	}

	public CombatTracker getCombatTracker() {
		return combatTracker;
	}

	// ---- rotation

	public void setYHeadRot(float rot) {
		this.yHeadRot = rot;
	}

	// ---- effects

	public boolean addEffect(MobEffectInstance effect) {
		return addEffect(effect, null);
	}

	public boolean addEffect(MobEffectInstance effect, Entity source) {
		MobEffectInstance old = activeEffects.get(effect.getEffect());
		if (old == null) {
			activeEffects.put(effect.getEffect(), effect);
			return true;
		}
		return old.update(effect);
	}

	public boolean hasEffect(Holder<MobEffect> effect) {
		return activeEffects.containsKey(effect);
	}

	public MobEffectInstance getEffect(Holder<MobEffect> effect) {
		return activeEffects.get(effect);
	}

	public boolean removeEffect(Holder<MobEffect> effect) {
		return activeEffects.remove(effect) != null;
	}

	public Collection<MobEffectInstance> getActiveEffects() {
		return new ArrayList<>(activeEffects.values());
	}

	// ---- equipment

	public ItemStack getItemBySlot(EquipmentSlot slot) {
		return equipment.getOrDefault(slot, ItemStack.EMPTY);
	}

	public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
		equipment.put(slot, stack);
	}

	public ItemStack getMainHandItem() {
		return getItemBySlot(EquipmentSlot.MAINHAND);
	}

	public ItemStack getOffhandItem() {
		return getItemBySlot(EquipmentSlot.OFFHAND);
	}

	public ItemStack getItemInHand(InteractionHand hand) {
		return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
	}

	public void setItemInHand(InteractionHand hand, ItemStack stack) {
		setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
	}

	/**
	 * Empty in this stub; Minecraft starts the arm swing animation here.
	 */
	public void swing(InteractionHand hand, boolean updateSelf) {
	}

	// ---- attackers and kill credit

	public LivingEntity getLastHurtByMob() {
		return lastHurtByMob;
	}

	public int getLastHurtByMobTimestamp() {
		return lastHurtByMobTimestamp;
	}

	public void setLastHurtByMob(LivingEntity mob) {
		this.lastHurtByMob = mob;
		this.lastHurtByMobTimestamp = tickCount;
	}

	public Player getLastHurtByPlayer() {
		return lastHurtByPlayer;
	}

	public int getLastHurtByPlayerMemoryTime() {
		return lastHurtByPlayerMemoryTime;
	}

	public void setLastHurtByPlayer(Player player, int memoryTime) {
		this.lastHurtByPlayer = player;
		this.lastHurtByPlayerMemoryTime = memoryTime;
	}

	public LivingEntity getLastHurtMob() {
		return lastHurtMob;
	}

	public int getLastHurtMobTimestamp() {
		return lastHurtMobTimestamp;
	}

	public void setLastHurtMob(Entity target) {
		if (target instanceof LivingEntity l) {
			this.lastHurtMob = l;
			this.lastHurtMobTimestamp = tickCount;
		}
	}

	/** The player that hurt this entity recently, else the last mob that hurt it. */
	public LivingEntity getKillCredit() {
		if (lastHurtByPlayer != null) return lastHurtByPlayer;
		return lastHurtByMob;
	}

	// ---- damage and death

	/** Pushes the entity away from (x, z), weakened by knockback resistance. */
	public void knockback(double strength, double x, double z, DamageSource source, float damage) {
		strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
		if (strength <= 0 || x * x + z * z < 1.0E-5) return;
		double len = Math.sqrt(x * x + z * z);
		Vec3 v = getDeltaMovement();
		setDeltaMovement(v.x / 2 - x / len * strength, onGround() ? Math.min(0.4, v.y / 2 + strength) : v.y, v.z / 2 - z / len * strength);
	}

	public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
		return isRemoved() || isInvulnerable() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
	}

	/**
	 * Fires ALLOW_DAMAGE (false cancels), applies the damage to health, records the attacker, fires AFTER_DAMAGE,
	 * and at zero health fires ALLOW_DEATH (false cancels) and then dies (AFTER_DEATH).
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
		if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
		// The full amount comes off health in this stub, with no armor or effect reduction and no
		// invulnerability ticks after a hit, all of which Minecraft applies.
		float taken = Math.max(0f, amount);
		Entity attacker = source.getEntity();
		if (attacker instanceof LivingEntity living && attacker != this) {
			setLastHurtByMob(living);
			living.setLastHurtMob(this);
		}
		if (attacker instanceof Player player) setLastHurtByPlayer(player, 100);
		combatTracker.recordDamage(source, taken);
		setHealth(getHealth() - taken);
		ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, taken, false);
		if (isDeadOrDying() && !dead) {
			if (ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, taken)) die(source);
		}
		return true;
	}

	/** Marks the entity dead, fires AFTER_DEATH and removes it (players stay, their side handles respawn). */
	public void die(DamageSource source) {
		if (isRemoved() || dead) return;
		dead = true;
		ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
		// Removed at once in this stub, with no loot dropped; Minecraft keeps the body through a
		// short death animation and drops loot before removing it.
		if (!(this instanceof Player)) remove(RemovalReason.KILLED);
	}

	// ---- sight

	public boolean hasLineOfSight(Entity other) {
		if (other.level() != level()) return false;
		ClipContext ctx = new ClipContext(getEyePosition(), other.getEyePosition(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this);
		// Only the block ray decides here; Minecraft also returns false when the two eye positions
		// are more than 128 blocks apart.
		return level().clip(ctx).getType() == HitResult.Type.MISS;
	}
}
