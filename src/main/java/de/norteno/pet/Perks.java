package de.norteno.pet;

import de.norteno.NorteNo;
import de.norteno.compat.Compat;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.fish.Pufferfish;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SuspiciousStewEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Per-pet perks: attribute modifiers and effects derived from the pet's level,
 * plus the hooks called on ticks, hits, kills and damage.
 */
public final class Perks {
	/** Modifier ids: PERK for the modifiers set by {@link #apply}, PERK_DYN for the
	 * ones updated while the pet is out. */
	static final Identifier PERK = NorteNo.id("perk");
	static final Identifier PERK_DYN = NorteNo.id("perk_dyn");
	/** Highest level the perk formulas scale with. */
	static final int MAX_PERK = 125;

	private Perks() {
	}

	/** Perk tier from the level: about a fifth of it, 1 up to level 7 and 20 for levels 98 to 100. */
	static int tier(int level) {
		// Level 8 gives (8 + 2) / 5 = 2, level 97 gives 19, levels 98 to 100 give 20, and L125 or
		// higher gives 25.
		return level <= 7 ? 1 : level >= 98 && level <= 100 ? 20 : (Math.min(MAX_PERK, level) + 2) / 5;
	}

	// ------------------------------------------------------------- per-instance perks

	/** Dolphin: boat speed bonus, up to +75% at L125. */
	public static double dolphinBoat(int level) {
		return 0.006 * Math.min(MAX_PERK, Math.max(0, level));
	}

	/** Villager: trade discount fraction, up to 43.75% at L125. */
	public static double villagerDiscount(int level) {
		return 0.0035 * Math.min(MAX_PERK, Math.max(0, level));
	}

	/** Merchant-menu hook: with a villager pet, each offer's first cost is cut by
	 * the discount fraction, rounded down. */
	public static void applyVillagerDiscount(ServerPlayer owner, net.minecraft.world.item.trading.MerchantOffers offers) {
		if (!PetBuffs.is(owner, PetType.VILLAGER)) return;
		double cut = villagerDiscount(PetBuffs.level(owner));
		if (cut <= 0) return;
		for (var offer : offers) {
			// Flooring means cheap offers get no cut. At L50 (0.175), a cost of 5 gives 0.875,
			// which floors to 0, while a cost of 32 gives 5.6, which floors to 5.
			int byPercent = (int) Math.floor(cut * offer.getBaseCostA().getCount());
			// A negative special price difference lowers the first cost by that many items.
			if (byPercent > 0) offer.addToSpecialPriceDiff(-byPercent);
		}
	}

	/** Elder Guardian: with the owner's eyes underwater, hostiles in water within 20 blocks glow. */
	private static void guardianSight(ServerPlayer p) {
		if (!p.isEyeInFluid(FluidTags.WATER)) return;
		for (var e : around(p, 20)) {
			// A 40-tick glow outlasts the one-second interval between calls, so the effect does
			// not flicker off in between.
			if (e.isEyeInFluid(FluidTags.WATER) || e.isInWater())
				e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0, true, false));
		}
	}

	/** Wolf: up to +31.25% melee at L125. */
	public static double wolfPercent(int level) {
		return 0.0025 * Math.min(MAX_PERK, Math.max(0, level));
	}

	/** Wither: up to +25% melee at L125. */
	public static double witherMelee(int level) {
		return 0.0020 * Math.min(MAX_PERK, Math.max(0, level));
	}

	/** Shared percentage perk (e.g. Zombie max health): up to +37.5% at L125. */
	public static double commonPercent(int level) {
		return 0.0030 * Math.min(MAX_PERK, Math.max(0, level));
	}

	/** Slime: fall damage reduction, same rate as {@link #halfPercent}. */
	public static double slimeFallReduction(int level) {
		return halfPercent(level);
	}

	/** Allay: experience orbs within the collect radius are pulled to the owner;
	 * pulling any while active earns a gift. */
	private static void experienceMagnet(ServerPlayer p, int lvl) {
		double radius = AllayCollect.radius(lvl);
		var orbs = p.level().getEntitiesOfClass(ExperienceOrb.class, p.getBoundingBox().inflate(radius),
				o -> o.distanceToSqr(p) > 4 && o.distanceToSqr(p) <= radius * radius);
		for (var o : orbs) o.teleportTo(p.getX(), p.getY() + 0.5, p.getZ());
		if (!orbs.isEmpty() && isActive(p)) giftWithCooldown(p, "xp_magnet", 0.25f, 200);
	}

	/** Shared rate of 0.5% per level. */
	public static double halfPercent(int level) {
		return Math.min(0.625, level * 0.005); // up to +62.5% at L125
	}

	/** Mooshroom: health a finished soup or stew heals, {@link #halfPercent} of a full 20-point bar. */
	public static float soupHeal(int level) {
		return (float) (20 * halfPercent(level));
	}

	/** Silverfish: mining efficiency bonus, rounded to hundredths. */
	public static double silverfishEfficiency(int level) {
		// Rounded to hundredths: L33 gives 2.31 and L125 gives 8.75.
		return Math.round(0.0700 * Math.min(MAX_PERK, Math.max(0, level)) * 100) / 100.0;
	}

	// ------------------------------------------------------------------ puffer: defensive puff

	private static final java.util.Map<UUID, Long> NEXT_PUFF = new java.util.HashMap<>();
	/** Level from which the puff poisons at Poison II. */
	public static final int PUFF_POISON_II = 80;
	public static int puffPoisonTicks(int level) {
		return 60 + Math.min(MAX_PERK, Math.max(0, level));
	}
	/** Puff cooldown in ticks; level shortens it. */
	public static int puffInterval(int level) {
		// Integer math: L50 gives 600 - 200 = 400 ticks and L100 gives 200. L125 gives 100, which
		// is the floor.
		return Math.max(100, 600 - 400 * Math.min(MAX_PERK, level) / 100);
	}
	public static int puffRemaining(ServerPlayer p) {
		return (int) Math.max(0, NEXT_PUFF.getOrDefault(p.getUUID(), 0L) - p.level().getGameTime());
	}

	/** Pufferfish: once per interval, when the owner is hurt, hostiles within 3 blocks
	 * take a thorns hit, are knocked back and poisoned (undead get weakness). The
	 * level sets damage, interval and duration. */
	private static void puffUp(ServerPlayer p, int lvl) {
		long now = p.level().getGameTime();
		if (now < NEXT_PUFF.getOrDefault(p.getUUID(), 0L)) return;
		// The cooldown is spent as soon as the owner is hurt, even when no target is in range, and
		// the gift below is given either way.
		NEXT_PUFF.put(p.getUUID(), now + puffInterval(lvl));
		var level = p.level();
		// L50 gives 2 + 3 = 5 damage. The poison lasts 60 + level ticks, so L50 gives 110.
		float damage = 2.0f + 6f * Math.min(MAX_PERK, lvl) / 100f; // 2..9.5
		int poison = puffPoisonTicks(lvl);
		giftWithCooldown(p, "puff", 0.5f, 400);
		var targets = level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(3),
				e -> e != p && e.isAlive() && hostileTo(p, e) && !PetManager.isPet(e));
		for (var t : targets) {
			var push = t.position().subtract(p.position()).multiply(1, 0, 1); // horizontal knockback only
			var src = level.damageSources().thorns(p);
			t.hurtServer(level, src, damage);
			// knockback pushes opposite to the vector it is handed, so the negated offset sends
			// the target away from the owner. A target straight above or below has no horizontal
			// direction, so it gets no knockback.
			if (push.lengthSqr() > 1.0E-4) t.knockback(0.9, -push.x, -push.z, src, damage);
			if (t.is(EntityTypeTags.UNDEAD)) {
				// Undead are immune to poison, so they get Weakness instead.
				t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, poison, 0), p);
			} else {
				t.addEffect(new MobEffectInstance(MobEffects.POISON, poison, lvl >= PUFF_POISON_II ? 1 : 0), p);
				t.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 100, 0), p);
			}
			PetGates.event(p, "puffer_poison", 1);
		}
		// setPuffState(2) makes the pet show as fully puffed.
		if (PetManager.activeEntity(p) instanceof Pufferfish pf) pf.setPuffState(2); // visibly puffed
		level.playSound(null, p.blockPosition(), SoundEvents.PUFFER_FISH_BLOW_UP, SoundSource.PLAYERS, 1.0f, 1.0f);
		level.sendParticles(ParticleTypes.SPLASH, p.getX(), p.getY(0.5), p.getZ(), 40, 1.5, 0.5, 1.5, 0.1);
	}

	// ------------------------------------------------------------------ dolphin: treasure sense

	private static final java.util.Map<UUID, Long> NEXT_TREASURE = new java.util.HashMap<>();

	/** Cached structure search, redone when the player moved more than 32 blocks,
	 * it is older than 2400 ticks, or the radius changed with the level. */
	private record TreasureScan(double x, double z, long time, int radius, java.util.List<BlockPos> found, java.util.List<String> keys) {}
	private static final java.util.Map<UUID, TreasureScan> TREASURE_SCAN = new java.util.HashMap<>();

	/** Treasure-sense cooldown: level shortens it. */
	public static int treasureInterval(int level) {
		// L100 gives 400 ticks. From L108 onward the formula drops below 300, and the floor of 300
		// applies.
		return Math.max(300, 1800 - 1400 * Math.min(MAX_PERK, level) / 100);
	}
	public static int treasureRemaining(ServerPlayer p) {
		return (int) Math.max(0, NEXT_TREASURE.getOrDefault(p.getUUID(), 0L) - p.level().getGameTime());
	}

	/** Structure tags searched for, with their message keys. */
	private static final Object[][] TREASURES = {
			{net.minecraft.tags.StructureTags.SHIPWRECK, "hud.mcpets.treasure.shipwreck"},
			{net.minecraft.tags.StructureTags.OCEAN_RUIN, "hud.mcpets.treasure.ocean_ruin"},
			{net.minecraft.tags.StructureTags.ON_TREASURE_MAPS, "hud.mcpets.treasure.buried"},
	};

	/** Dolphin: in an overworld ocean, names the nearest treasure structure with its
	 * distance and direction. The first report of a site earns a gift. */
	private static void treasureSense(ServerPlayer p, int lvl) {
		long now = p.level().getGameTime();
		if (now < NEXT_TREASURE.getOrDefault(p.getUUID(), 0L)) return;
		var level = p.level();
		if (level.dimension() != Level.OVERWORLD || !level.getBiome(p.blockPosition()).is(net.minecraft.tags.BiomeTags.IS_OCEAN)) return;
		// The cooldown is only spent in an overworld ocean, so outside one the sense is retried
		// every call at no cost.
		NEXT_TREASURE.put(p.getUUID(), now + treasureInterval(lvl));

		// Integer math: L50 gives 16 + 2400 / 100 = 40. The cap is at 100, so levels above 100
		// keep radius 64.
		int radius = 16 + 48 * Math.min(100, lvl) / 100; // 16..64
		TreasureScan scan = TREASURE_SCAN.get(p.getUUID());
		// A changed radius forces a rescan, because results cached for a smaller radius would miss
		// farther sites.
		if (scan == null || scan.radius != radius || now - scan.time > 2400
				|| Math.hypot(p.getX() - scan.x, p.getZ() - scan.z) > 32) {
			var found = new java.util.ArrayList<BlockPos>();
			var keys = new java.util.ArrayList<String>();
			for (var t : TREASURES) {
				// Each TREASURES row must hold a structure TagKey at index 0 and a String at index
				// 1, matching these unchecked casts.
				BlockPos pos = level.findNearestMapStructure(
						(net.minecraft.tags.TagKey<net.minecraft.world.level.levelgen.structure.Structure>) t[0],
						p.blockPosition(), radius, false);
				if (pos != null) {
					found.add(pos);
					keys.add((String) t[1]);
				}
			}
			scan = new TreasureScan(p.getX(), p.getZ(), now, radius, found, keys);
			TREASURE_SCAN.put(p.getUUID(), scan);
		}

		BlockPos best = null;
		String bestKey = null;
		double bestDist = Double.MAX_VALUE;
		for (int i = 0; i < scan.found.size(); i++) {
			BlockPos pos = scan.found.get(i);
			// Distance is measured to the block centre and is horizontal only, to match the
			// direction shown.
			double dist = Math.hypot(pos.getX() + 0.5 - p.getX(), pos.getZ() + 0.5 - p.getZ());
			if (dist < bestDist) { bestDist = dist; best = pos; bestKey = scan.keys.get(i); }
		}
		net.minecraft.network.chat.Component msg;
		if (best == null) {
			msg = net.minecraft.network.chat.Component.translatable("hud.mcpets.treasure.none")
					.withStyle(ChatFormatting.GRAY);
		} else {
			// Keyed by the site's packed position, so the same structure earns a gift only once
			// while it stays among the last 64 remembered.
			if (remember(TREASURE_SEEN, p.getUUID(), best.asLong())) PetTraining.onGift(p, 1.0f);
			msg = Component.translatable("hud.mcpets.treasure", Component.translatable(bestKey).withStyle(ChatFormatting.GOLD),
							(int) Math.round(bestDist), Component.translatable(direction(best.getX() + 0.5 - p.getX(), best.getZ() + 0.5 - p.getZ())))
					.withStyle(ChatFormatting.AQUA);
		}
		p.sendSystemMessage(msg, true);
		level.playSound(null, p.blockPosition(), SoundEvents.DOLPHIN_PLAY, SoundSource.PLAYERS, 0.6f, 1.0f);
	}

	/** Compass octant of a horizontal offset, as a translation key. */
	static String direction(double dx, double dz) {
		// atan2(dx, -dz): 0° is north (−Z), 90° is east (+X).
		var deg = Math.toDegrees(Math.atan2(dx, -dz));
		if (deg < 0) deg += 360;
		String[] dirs = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};
		// Rounding puts each octant's centre on a multiple of 45°. For example, 350° gives
		// round(7.78) = 8, and % 8 maps that back to "n".
		return "dir.mcpets." + dirs[(int) Math.round(deg / 45.0) % 8];
	}

	private static final java.util.Map<UUID, Long> NEXT_FLUTTER = new java.util.HashMap<>();

	/** Ticks left on the Chicken's flutter cooldown. */
	public static int flutterRemaining(ServerPlayer p) {
		return (int) Math.max(0, NEXT_FLUTTER.getOrDefault(p.getUUID(), 0L) - p.level().getGameTime());
	}

	/** Flutter cooldown: 30 s, one second less per ten levels, down to 18 s. */
	public static int decayingInterval(int level) {
		// L0 gives 600 ticks, L60 gives 480, and L120 or higher gives 360.
		return 600 - 20 * Math.min(12, level / 10);
	}

	// ----------------------------------------------------------------------- applying perks

	/** Every attribute a perk may modify; {@link #clear} strips our modifiers from all of them. */
	private static final java.util.List<Holder<Attribute>> ALL_ATTRIBUTES = java.util.List.of(
			Attributes.SCALE, Attributes.FALL_DAMAGE_MULTIPLIER, Attributes.STEP_HEIGHT,
			Attributes.MINING_EFFICIENCY, Attributes.OXYGEN_BONUS, Attributes.WATER_MOVEMENT_EFFICIENCY,
			Attributes.SUBMERGED_MINING_SPEED, Attributes.EXPLOSION_KNOCKBACK_RESISTANCE,
			Attributes.ENTITY_INTERACTION_RANGE, Attributes.BLOCK_INTERACTION_RANGE, Attributes.LUCK,
			Attributes.ATTACK_KNOCKBACK, Attributes.JUMP_STRENGTH, Attributes.ATTACK_SPEED,
			Attributes.SNEAKING_SPEED, Attributes.MOVEMENT_SPEED, Attributes.KNOCKBACK_RESISTANCE,
			Attributes.ATTACK_DAMAGE, Attributes.MAX_HEALTH, Attributes.SWEEPING_DAMAGE_RATIO,
			Attributes.SAFE_FALL_DISTANCE);
	private static final java.util.List<Holder<MobEffect>> PERMANENT_EFFECTS = java.util.List.of(
			MobEffects.DOLPHINS_GRACE, MobEffects.FIRE_RESISTANCE, MobEffects.HERO_OF_THE_VILLAGE);

	/** Strip everything this mod has granted (called before re-applying, incl. level 0/other pets). */
	public static void clear(ServerPlayer p) {
		// Any attribute a perk modifies must be listed in ALL_ATTRIBUTES, otherwise its PERK or
		// PERK_DYN modifier outlives a pet change.
		for (var a : ALL_ATTRIBUTES) {
			var inst = p.getAttribute(a);
			if (inst != null) {
				inst.removeModifier(PERK);
				inst.removeModifier(PERK_DYN);
			}
		}
		// Only the perk's own permanent effect, never the long one of a drinkable potion of the same kind.
		for (var e : PERMANENT_EFFECTS) {
			MobEffectInstance cur = p.getEffect(e);
			// These three flags match the ones the perk gives its own permanent effects (infinite,
			// ambient, hidden), so the check can tell them apart. A perk effect added with other
			// flags would survive this clear.
			if (cur != null && cur.isInfiniteDuration() && cur.isAmbient() && !cur.isVisible()) p.removeEffect(e);
		}
	}

	public static void apply(ServerPlayer p, PetType type, int level) {
		clear(p); // idempotent: everything is cleared before re-applying
		if (type == null) return;
		tier(level);
		switch (type) {
			case WOLF -> addMultiplied(p, Attributes.ATTACK_DAMAGE, wolfPercent(level));
			case RABBIT -> {
				add(p, Attributes.JUMP_STRENGTH, rabbitJump(level));
				add(p, Attributes.SAFE_FALL_DISTANCE, 7);
				addMultiplied(p, Attributes.MOVEMENT_SPEED, rabbitSpeed(level));
			}
			case ZOMBIE -> addMultiplied(p, Attributes.MAX_HEALTH, commonPercent(level));
			case SILVERFISH -> add(p, Attributes.MINING_EFFICIENCY, silverfishEfficiency(level));
			case ENDERMAN -> {
				add(p, Attributes.BLOCK_INTERACTION_RANGE, 0.02 * level);
				add(p, Attributes.ENTITY_INTERACTION_RANGE, 0.02 * level);
			}
			default -> {
			}
		}
		// clear() has already dropped any MAX_HEALTH bonus, so health may sit above the maximum
		// when no bonus is re-added.
		if (p.getHealth() > p.getMaxHealth()) p.setHealth(p.getMaxHealth()); // clamp to the new maximum
	}

	// ------------------------------------------------------------------- event hooks

	/** Per-tick perk work. */
	public static void everyTick(ServerPlayer p, PetType type, int level) {
		switch (type) {
			case RABBIT -> {
				// Landing a fall of 4 to 10 blocks outside water earns a gift.
				if (p.onGround()) {
					// fallDistance is reset on landing, so the value saved while airborne is the
					// only record of the fall height.
					var fell = FALLING.remove(p.getUUID());
					if (fell != null && fell > 4 && fell <= 10 && !p.isInWater())
						giftWithCooldown(p, "fall", 1.0f, 1200);
				} else if (p.fallDistance > 0) FALLING.put(p.getUUID(), (float) p.fallDistance);
			}
			case ENDERMAN -> voidRescue(p, level);
			case BLAZE -> lavaRescue(p, level);
			// Flutter: a fall of more than 4 blocks gives slow falling and speed, then waits out the cooldown.
			case CHICKEN -> {
				long now = p.level().getGameTime();
				if (!p.onGround() && p.fallDistance > 4 && !p.hasEffect(MobEffects.SLOW_FALLING)
						&& now >= NEXT_FLUTTER.getOrDefault(p.getUUID(), 0L)) {
					p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, true, true));
					// Resetting the fall distance keeps the fall so far from hurting the owner.
					// The SLOW_FALLING check above stops a retrigger while the effect runs.
					p.resetFallDistance();
					p.addEffect(new MobEffectInstance(MobEffects.SPEED, 100, 0, true, true));
					NEXT_FLUTTER.put(p.getUUID(), now + decayingInterval(level));
					giftWithCooldown(p, "flutter", 1.0f, 1200);
				}
			}
			case WARDEN -> removeEffect(p, MobEffects.DARKNESS);
			case WITHER_SKELETON -> removeEffect(p, MobEffects.WITHER);
			case POLAR_BEAR -> { if (p.getTicksFrozen() > 0) p.setTicksFrozen(0); }
			case ENDERMITE -> {
				// Removing the flag here makes one throw set the cooldown once. L50 gives 14 - 2 =
				// 12 ticks.
				if (PEARL_THROWN.remove(p.getUUID())) p.getCooldowns().addCooldown(
						new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ENDER_PEARL), endermitePearlCooldown(level));
			}
			default -> {
			}
		}
	}

	/** Perk work done once a second. */
	public static void everySecond(ServerPlayer p, PetType type, int level) {
		switch (type) {
			case RABBIT -> distanceGift(p, Stats.SPRINT_ONE_CM);
			case ENDERMAN -> { if (p.level().dimension() == Level.END && p.onGround()) SAFE_GROUND.put(p.getUUID(), p.blockPosition()); }
			case WARDEN -> sonicBoom(p, level);
			case POLAR_BEAR -> {
				boolean cold = p.level().getBiome(p.blockPosition()).is(CompanionTags.COLD_BIOMES) || onSnowOrIce(p);
				// Flat ADD_VALUE on movement speed. At L100, cold ground gives 0.5 * 0.1 = 0.05,
				// which is half the player's usual base speed of 0.1. Elsewhere it gives 0.025.
				setDyn(p, Attributes.MOVEMENT_SPEED, polarBearSpeed(level) * 0.1 * (cold ? 1.0 : 0.5));
			}
			case CAT -> {
				// Phantoms drop the owner as target, creepers back off.
				for (var ph : p.level().getEntitiesOfClass(net.minecraft.world.entity.monster.Phantom.class,
						p.getBoundingBox().inflate(64), ph -> ph.getTarget() == p))
					ph.setTarget(null);
				catScaresCreepers(p);
			}
			case VILLAGER -> { golemGuard(p); illagerSense(p, level); }
			case DOLPHIN -> TreasureSense.tick(p, level);
			// Outside the Nether the value is 0, which removes the modifier instead of keeping a
			// zero one.
			case PIGLIN_BRUTE -> setDynMultiplied(p, Attributes.ATTACK_DAMAGE, p.level().dimension() == Level.NETHER ? bruteNetherBonus(level) : 0);
			case ALLAY -> experienceMagnet(p, level);
			case ELDER_GUARDIAN -> { removeEffect(p, MobEffects.MINING_FATIGUE); guardianMining(p, level); guardianSight(p); }
			// Growth runs only on every other second.
			case PANDA -> { if (p.tickCount % 40 < 20) growNearby(p, level, s -> s.is(Blocks.BAMBOO) || s.is(Blocks.SUGAR_CANE) || s.is(Blocks.CACTUS)); }
			case BEE -> { if (p.tickCount % 40 < 20) growNearby(p, level, s -> s.is(net.minecraft.tags.BlockTags.CROPS)); }
			default -> {
			}
		}
	}

	/** Periodic perk effects: returns the ticks until the next one (0 = none). */
	public static int periodic(ServerPlayer p, PetType type, int level) {
		switch (type) {
			case WARDEN -> {
				// Integer division: L125 gives 10 + 12 = 22 blocks. The 80-tick glow outlasts the
				// 60-tick interval returned below.
				double r = 10 + Math.min(12, level / 10);
				for (var e : around(p, r))
					e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 80, 0, true, false), p);
				return 60;
			}
			case PARROT -> {
				var nearest = around(p, 16).stream()
						.min((a, b) -> Double.compare(a.distanceToSqr(p), b.distanceToSqr(p))).orElse(null);
				if (nearest != null) {
					nearest.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, true, false), p);
					// A mob is rewarded only the first time it is warned about, and only while the
					// owner is active. The sound plays on every warning.
					boolean fresh = remember(WARNED, p.getUUID(), nearest.getUUID()) && isActive(p);
					if (fresh) giftWithCooldown(p, "warn", 0.5f, 1200);
					p.level().playSound(null, p.blockPosition(), SoundEvents.PARROT_AMBIENT, SoundSource.NEUTRAL, 0.6f, 1.2f);
					if (fresh) PetGates.event(p, "parrot_warn", 1);
				}
				return 200;
			}
			default -> { return 0; }
		}
	}

	// --------------------------------------------------------------- hit / kill hooks

	/** Owner hit a target: per-pet on-hit perks. */
	public static void onPlayerHit(ServerPlayer p, PetType type, int level, LivingEntity target, float damage, boolean melee) {
		switch (type) {
			case WOLF -> { if (melee) giftWithCooldown(p, "hit", 0.05f, 20); }
			// Hostiles hit are set on fire and remembered for the spread on death.
			case BLAZE -> {
				// The owner is recorded so onEnemyDeath can spread the fire if this mob dies still
				// burning.
				if (target instanceof Enemy) { target.igniteForTicks(blazeBurnTicks(level)); IGNITED.put(target, p.getUUID()); }
				if (target instanceof Enemy) giftWithCooldown(p, "hit", 0.05f, 20);
			}
			// Hostiles hit get Wither; melee hits heal the owner.
			case WITHER_SKELETON -> {
				if (!(target instanceof Enemy)) return;
				giftWithCooldown(p, "hit", 0.05f, 20);
				target.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 0), p);
				// L50 heals 10% of the damage dealt. For example, a 10-damage hit heals 1.
				if (melee && damage > 0) p.heal(damage * (float) lifeSteal(level)); // life steal
			}
			case POLAR_BEAR -> {
				if (melee && target instanceof Enemy) {
					target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0), p);
					// The maximum is taken so a longer freeze already on the target is not
					// shortened.
					target.setTicksFrozen(Math.max(target.getTicksFrozen(), 100));
				}
			}
			case PANDA -> {
				if (melee && target instanceof Enemy && p.getRandom().nextDouble() < pandaStunChance(level)) {
					target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 3), p);
					target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 0), p);
					p.level().playSound(null, target.blockPosition(), SoundEvents.PANDA_BITE, SoundSource.PLAYERS, 0.8f, 0.8f);
				}
			}
			default -> { }
		}
	}

	/** Owner killed something: per-pet on-kill perks. */
	public static void onKill(ServerPlayer p, PetType type, int level, LivingEntity victim, boolean byPlayer) {
		boolean hostile = victim instanceof Enemy;
		if (type == PetType.ZOMBIE && hostile) giftWithCooldown(p, "zombie_kill", 0.25f, 200);
		// Cat: kills while sneaking earn the gift.
		if (type == PetType.CAT && p.isShiftKeyDown()) {
			if (hostile && byPlayer) giftWithCooldown(p, "sneak_kill", 0.25f, 200);
			// A sneaking Cat owner returns here, so no later kill perk runs for that kill.
			return;
		}
		if (type == PetType.WITHER_SKELETON) {
			if (hostile) giftWithCooldown(p, "kill", 0.25f, 200);
			return;
		}
		// Ghast: extra experience for kills by the owner in the Nether.
		if (type == PetType.GHAST && p.level().dimension() == Level.NETHER && victim.shouldDropExperience()) {
			// The experience goes to the owner only while the victim still holds the owner's kill
			// credit.
			if (victim.getLastHurtByPlayer() == p && victim.getLastHurtByPlayerMemoryTime() > 0) {
				int base = victim.getExperienceReward(p.level(), p);
				if (base > 0) {
					// Rounded to the nearest point. A base of 10 at L50 gives 10 * 0.25 = 2.5,
					// which rounds to 3.
					int bonus = (int) Math.round(base * halfPercent(level));
					if (bonus > 0) {
						p.giveExperiencePoints(bonus);
						giftWithCooldown(p, "kill", 0.25f, 200);
					}
				}
			}
		}
	}

	/** Owner was struck: per-pet on-hurt perks. */
	public static void onPlayerHurtBy(ServerPlayer p, PetType type, int level, LivingEntity attacker) {
		if (type == PetType.PUFFERFISH) puffUp(p, level);
		if (type == PetType.ZOMBIE && p.isAlive()) giftWithCooldown(p, "hurt", 0.1f, 40);
		if (type == PetType.ENDERMAN) enderFollowers(p, attacker);
	}

	/** Enderman: endermen nearby without a target go after whoever hurt the owner,
	 *  unless that is a player, an enderman or a pet. */
	private static void enderFollowers(ServerPlayer p, LivingEntity attacker) {
		var endermen = net.minecraft.world.entity.EntityTypes.ENDERMAN;
		if (attacker instanceof net.minecraft.world.entity.player.Player
				|| attacker.getType() == endermen || PetManager.isPet(attacker)) return;
		for (var e : p.level().getEntitiesOfClass(net.minecraft.world.entity.Mob.class, p.getBoundingBox().inflate(16.0),
				m -> m.getType() == endermen && m.isAlive() && !PetManager.isPet(m) && m.getTarget() == null))
			e.setTarget(attacker);
	}

	/** Villager: idle iron golems nearby attack a random hostile that targets the owner. */
	private static void golemGuard(ServerPlayer p) {
		var foes = p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(16),
				m -> m.isAlive() && m.getTarget() == p && m instanceof Enemy && !PetManager.isPet(m)
						// Creepers are skipped.
						&& !(m instanceof net.minecraft.world.entity.monster.Creeper));
		if (foes.isEmpty()) return;
		for (var g : p.level().getEntitiesOfClass(IronGolem.class, p.getBoundingBox().inflate(24),
				g -> g.isAlive() && g.getTarget() == null && !PetManager.isPet(g))) {
			// Each idle golem draws its own foe, so several golems may split up or pile on one.
			g.setTarget(foes.get(p.getRandom().nextInt(foes.size())));
			g.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 200, 0, true, true));
		}
	}

	/** Panda stun chance: 10% plus 0.15% per level. Read by {@link #onPlayerHit}. */
	public static double pandaStunChance(int level) {
		return 0.1 + 0.0015 * Math.min(MAX_PERK, Math.max(0, level));
	}

	/** Activity tracking: last anchor position and last time the player counted as active. */
	private static final java.util.Map<UUID, double[]> LAST_POSE = new java.util.HashMap<>();
	private static final java.util.Map<UUID, Long> LAST_ACTIVE = new java.util.HashMap<>();
	private static final double WALK_BLOCKS = 4.0;

	/** Marks the player active after walking {@link #WALK_BLOCKS} from the last anchor
	 * while pressing a movement key and not riding. */
	public static void noteActivity(ServerPlayer p) {
		double[] now = {p.getX(), p.getZ()};
		var anchor = LAST_POSE.get(p.getUUID());
		Input in = p.getLastClientInput();
		boolean pressing = !p.isPassenger() && (in.forward() || in.backward() || in.left() || in.right());
		// The anchor moves to the current spot whenever no movement key is pressed or the player
		// is riding, so knockback or being carried never adds up to a walk.
		if (anchor != null && pressing) {
			double dx = now[0] - anchor[0];
			double dz = now[1] - anchor[1];
			// The straight-line distance from the anchor must reach 4 blocks. For example, 3 and 3
			// gives 18 >= 16.
			if (dx * dx + dz * dz >= WALK_BLOCKS * WALK_BLOCKS) {
				markActive(p); LAST_POSE.put(p.getUUID(), now);
			}
		} else {
			LAST_POSE.put(p.getUUID(), now);
		}
	}

	/** Last interaction signature per player. */
	private static final java.util.Map<UUID, String> LAST_ACTION = new java.util.HashMap<>();

	/** An interaction counts as activity unless it repeats the last one with the same
	 * target, position and facing. */
	public static void markAction(ServerPlayer p, String target) {
		String sig = target + "|" + p.blockPosition().asLong() + "|"
				+ Math.floorMod(Math.round(p.getYRot() / 30.0f), 12) + "|" + Math.round(p.getXRot() / 30.0f);
		// Map.put returns the previous signature, so the comparison and the update happen in one
		// step.
		if (sig.equals(LAST_ACTION.put(p.getUUID(), sig))) return;
		markActive(p);
	}

	/** Cat: phantoms may not target the owner. */
	public static boolean catBlocksPhantom(LivingEntity target) {
		return target instanceof ServerPlayer p && PetBuffs.is(p, PetType.CAT);
	}

	/** Per-block chance for a growth tick, 2% plus 0.1% per level. */
	public static double growChance(int level) {
		return 0.02 + Math.min(MAX_PERK, Math.max(0, level)) * 0.001;
	}

	public static void markActive(ServerPlayer p) {
		LAST_ACTIVE.put(p.getUUID(), p.level().getGameTime());
	}

	/** Active for a minute after the last activity. The default is halved so the subtraction cannot overflow. */
	public static boolean isActive(ServerPlayer p) {
		return p.level().getGameTime() - LAST_ACTIVE.getOrDefault(p.getUUID(), Long.MIN_VALUE / 2) < 1200L;
	}

	/** Guardian: underwater bonus, up to +62.5% at L125. */
	public static double guardianWaterBonus(int level) {
		return 0.005 * Math.min(MAX_PERK, Math.max(0, level));
	}

	/** Blaze: ticks a struck hostile burns, 40 plus one per level. */
	public static int blazeBurnTicks(int level) {
		return 40 + Math.min(MAX_PERK, Math.max(0, level));
	}

	/** Blaze: fraction of fire damage dropped, up to 75% at L125. */
	public static double blazeFireReduction(int level) {
		return 0.006 * Math.min(MAX_PERK, Math.max(0, level));
	}

	/** Lava rescue cooldown: 5 min down to 1 min 15 s at L125. */
	public static int lavaRescueInterval(int level) {
		// L125 gives 6000 - 4500 = 1500, the floor.
		return Math.max(1500, 6000 - 36 * Math.min(MAX_PERK, Math.max(0, level)));
	}

	private static final java.util.Map<UUID, Long> NEXT_LAVA = new java.util.HashMap<>();

	public static int lavaRescueRemaining(ServerPlayer p) {
		return (int) Math.max(0, NEXT_LAVA.getOrDefault(p.getUUID(), 0L) - p.level().getGameTime());
	}

	/** Blaze: in lava, the owner gets fire resistance and is extinguished, once per cooldown. */
	private static void lavaRescue(ServerPlayer p, int lvl) {
		if (!p.isInLava()) return;
		long now = p.level().getGameTime();
		if (now < NEXT_LAVA.getOrDefault(p.getUUID(), 0L)) return;
		NEXT_LAVA.put(p.getUUID(), now + lavaRescueInterval(lvl));
		p.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 160, 0, true, true));
		p.clearFire();
		p.level().playSound(null, p.blockPosition(), SoundEvents.BLAZE_SHOOT, net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.4f);
		PetManager.msg(p, Component.translatable("msg.mcpets.blaze.lava_rescue").withStyle(ChatFormatting.GOLD));
		PetTraining.onGift(p, 1.0f);
	}

	public static int playDeadInterval(int level) {
		// L100 gives 900 ticks and L125 gives 675, so the floor of 600 is not reached within the
		// cap.
		return Math.max(600, 1800 - 900 * Math.min(MAX_PERK, Math.max(0, level)) / 100);
	}

	private static final java.util.Map<UUID, Long> NEXT_PLAY_DEAD = new java.util.HashMap<>();
	private static final java.util.Map<UUID, Long> LAST_DAMAGED = new java.util.HashMap<>();
	/** Ticks after taking damage during which a hit still counts as recent. */
	static final int STALK_MEMORY = 100;

	/** Owner took damage: remembers when. */
	public static void noteDamaged(ServerPlayer p) {
		LAST_DAMAGED.put(p.getUUID(), p.level().getGameTime());
	}

	/** A summon within {@link #STALK_MEMORY} ticks of taking damage puts the rescue
	 *  perks on at least a 10 s cooldown. */
	public static void onSummoned(ServerPlayer p) {
		long now = p.level().getGameTime();
		// The default is halved so the subtraction cannot overflow when no damage was ever noted.
		if (now - LAST_DAMAGED.getOrDefault(p.getUUID(), Long.MIN_VALUE / 2) > STALK_MEMORY) return; // no recent damage
		for (var m : java.util.List.of(NEXT_PLAY_DEAD, NEXT_LAVA, NEXT_RESCUE, NEXT_FLUTTER))
			m.merge(p.getUUID(), now + 200, Math::max); // 10 s
	}

	public static int playDeadRemaining(ServerPlayer p) {
		return (int) Math.max(0, NEXT_PLAY_DEAD.getOrDefault(p.getUUID(), 0L) - p.level().getGameTime());
	}

	/** Turtle: melee damage reduction, up to 18.75% at L125. */
	public static double turtleMeleeReduction(int level) {
		return 0.0015 * Math.min(MAX_PERK, Math.max(0, level));
	}

	/** Axolotl: below 30% health, the owner gets Regeneration and Absorption and
	 * nearby mobs drop their target, once per cooldown. */
	public static void onPlayerDamaged(ServerPlayer p, PetType type, int level) {
		// The threshold is strict: with 20 max health, the rescue needs health below 6.
		if (type != PetType.AXOLOTL || !p.isAlive() || p.getHealth() >= p.getMaxHealth() * 0.3f) return;
		var now = p.level().getGameTime();
		if (now < NEXT_PLAY_DEAD.getOrDefault(p.getUUID(), 0L)) return;
		NEXT_PLAY_DEAD.put(p.getUUID(), now + playDeadInterval(level));
		PetAdvancements.award(p, "combat/rescued");
		p.addEffect(new net.minecraft.world.effect.MobEffectInstance(MobEffects.REGENERATION, 160, 1, true, true));
		p.addEffect(new net.minecraft.world.effect.MobEffectInstance(MobEffects.ABSORPTION, 160, level >= 50 ? 1 : 0, true, true));
		// Mobs within 6 blocks targeting the owner forget it.
		for (var m : p.level()
				.getEntitiesOfClass(net.minecraft.world.entity.Mob.class, p.getBoundingBox().inflate(6),
						m -> m.getTarget() == p && !PetManager.isPet(m))) {
			m.setTarget(null);
			// Brain-driven mobs keep their target in this memory, so setTarget(null) alone would
			// not make them forget the owner.
			m.getBrain().eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET);
		}
		p.level().playSound(null, p.blockPosition(), SoundEvents.AXOLOTL_HURT, net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.2f);
		PetTraining.onGift(p, 1.0f);
	}

	/** Axolotl: the pet killing a hostile in water earns a gift. */
	public static void onPetKill(ServerPlayer owner, PetType type, LivingEntity victim) {
		if (type == PetType.AXOLOTL && victim.isInWater() && victim instanceof Enemy)
			PetTraining.onGift(owner, 0.5f);
	}

	/** Players who threw an ender pearl since the last tick. */
	private static final java.util.Set<UUID> PEARL_THROWN = new java.util.HashSet<>();

	/** Endermite: ender pearl cooldown in ticks, 14 down to 9 at L125. */
	public static int endermitePearlCooldown(int level) {
		// Integer division: L50 gives 12 and L125 gives 9.
		return 14 - 4 * Math.min(MAX_PERK, Math.max(0, level)) / 100;
	}

	/** Owner threw a pearl: flags the tick for the Endermite cooldown. */
	public static void onPearlThrown(ServerPlayer p) {
		PEARL_THROWN.add(p.getUUID());
		if (PetBuffs.is(p, PetType.ENDERMITE))
			giftWithCooldown(p, "pearl", 0.5f, 600);
	}

	// ------------------------------------------------------------------- rabbit / polar bear

	/** Rabbit: jump strength bonus up to +0.325 and land speed up to +37.5% at L125. */
	public static double rabbitJump(int level) {
		return 0.0026 * Math.min(MAX_PERK, Math.max(0, level));
	}
	public static double rabbitSpeed(int level) {
		return 0.0030 * Math.min(MAX_PERK, Math.max(0, level));
	}

	/** Whether the player stands on ice or snow. */
	static boolean onSnowOrIce(net.minecraft.world.entity.player.Player p) {
		BlockState below = p.level().getBlockState(p.getBlockPosBelowThatAffectsMyMovement());
		BlockState at = p.level().getBlockState(p.blockPosition());
		// Snow layers and powder snow occupy the player's own block, so they are tested there, not
		// below.
		return below.is(BlockTags.ICE) || below.is(BlockTags.SNOW)
				|| at.is(Blocks.SNOW) || at.is(Blocks.POWDER_SNOW);
	}

	/** Polar bear: the owner does not slide; block friction above 0.6 is capped at 0.6. */
	public static float polarBearFriction(LivingEntity entity, float friction) {
		// Ordinary blocks have a friction of 0.6, so capping at that makes ice and the like grip
		// like plain ground.
		return friction > 0.6f && entity instanceof Player p && PetBuffs.is(p, PetType.POLAR_BEAR) ? 0.6f : friction;
	}

	/** Polar bear: speed factor, up to 0.625 at L125; full on cold ground, half elsewhere. */
	public static double polarBearSpeed(int level) {
		return 0.0050 * Math.min(MAX_PERK, Math.max(0, level));
	}

	// ------------------------------------------------------------------ more perks

	/** Cat: stalking-hit bonus, up to +50% at L125. */
	public static double stalkBonus(int level) {
		return 0.0040 * Math.min(MAX_PERK, Math.max(0, level));
	}

	/** Whether a hit counts as stalking: the owner sneaks, the target is a hostile
	 * that neither targets the owner nor was hurt by it within {@link #STALK_MEMORY}
	 * ticks, and it is no boss. */
	public static boolean stalkHit(net.minecraft.world.entity.player.Player p, LivingEntity target) {
		if (!p.isShiftKeyDown() || !(target instanceof Enemy)) return false;
		// A Mob that already targets the owner is excluded, since that is no longer a stalk.
		if (target instanceof Mob m && m.getTarget() == p) return false; // already fighting the owner
		// Both values are the target's own tick counts, so the window is 100 of its ticks.
		if (target.getLastHurtByMob() == p && target.tickCount - target.getLastHurtByMobTimestamp() <= STALK_MEMORY) return false; // hurt by the owner recently
		return !BossCredit.isBoss(target) && !target.is(net.fabricmc.fabric.api.tag.convention.v2.ConventionalEntityTypeTags.BOSSES);
	}

	/** Cat: creepers within 8 blocks drop the owner as target, stop swelling unless
	 * ignited, and walk away when idle. */
	static void catScaresCreepers(ServerPlayer p) {
		for (var c : p.level().getEntitiesOfClass(net.minecraft.world.entity.monster.Creeper.class, p.getBoundingBox().inflate(8),
				c -> !PetManager.isPet(c))) {
			if (c.getTarget() == p) c.setTarget(null);
			if (!c.isIgnited() && c.getSwellDir() > 0) c.setSwellDir(-1);
			// Only creepers with no path in progress are sent away, so a flee already under way is
			// not restarted every second.
			if (!c.getNavigation().isDone()) continue;
			var away = net.minecraft.world.entity.ai.util.DefaultRandomPos.getPosAway(c, 16, 7, p.position());
			// The new spot is used only if it is farther from the owner than the creeper is now.
			if (away != null && away.distanceToSqr(p.position()) > c.distanceToSqr(p)) c.getNavigation().moveTo(away.x, away.y, away.z, 1.2);
		}
	}

	/** Villager: radius in which raiders glow, 16 at L0 up to 36 at L125. */
	public static double illagerSenseRadius(int level) {
		return 16.0 + 0.16 * Math.min(MAX_PERK, Math.max(0, level));
	}

	static void illagerSense(ServerPlayer p, int level) {
		double r = illagerSenseRadius(level);
		for (var raider : p.level().getEntitiesOfClass(net.minecraft.world.entity.raid.Raider.class, p.getBoundingBox().inflate(r),
				e -> e.isAlive() && e.distanceToSqr(p) <= r * r)) {
			// 40 ticks outlasts the one-second interval between calls.
			raider.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0, true, false));
		}
	}

	/** Chance that a mined raw ore comes out smelted. */
	public static double smeltChance(int level) {
		return halfPercent(level);
	}

	/** Projectile bonus, up to +43.75% at L125. */
	public static double projectileBonus(int level) {
		return 0.0035 * Math.min(MAX_PERK, Math.max(0, level));
	}

	/** Axe bonus, up to +50% at L125. */
	public static double axeBonus(int level) {
		return 0.0040 * Math.min(MAX_PERK, Math.max(0, level));
	}

	/** Barter chance, 0.1 at L0 up to 0.35 at L125. */
	public static double barterChance(int level) {
		return 0.10 + 0.20 * Math.min(MAX_PERK, Math.max(0, level)) / 100.0;
	}

	/** Wither Skeleton: fraction of melee damage healed, 5% up to 17.5% at L125. */
	public static double lifeSteal(int level) {
		return 0.05 + 0.10 * Math.min(MAX_PERK, Math.max(0, level)) / 100.0;
	}

	/** Dodge chance: 10% at L0 up to 28.75% at L125. Read by {@link #dodge}. */
	public static double dodgeChance(int level) {
		return 0.10 + 0.15 * Math.min(MAX_PERK, Math.max(0, level)) / 100.0;
	}

	/** Deep armor factor, up to 0.3125 at L125. */
	public static double deepArmor(int level) {
		return 0.0025 * Math.min(MAX_PERK, Math.max(0, level));
	}

	// ---------------------------------------------------------- warden: sonic boom

	private static final java.util.Map<UUID, Long> NEXT_SONIC = new java.util.HashMap<>();

	/** Sonic boom cooldown: 20 s at L0 down to 5 s at L125. */
	public static int sonicInterval(int level) {
		// L125 gives 400 - 300 = 100 ticks, the floor.
		return Math.max(100, 400 - 240 * Math.min(MAX_PERK, Math.max(0, level)) / 100);
	}
	/** Sonic boom damage: 4 at L0 up to 11.5 at L125. */
	public static float sonicDamage(int level) {
		return 4.0f + 6.0f * Math.min(MAX_PERK, Math.max(0, level)) / 100.0f;
	}
	public static int sonicRemaining(ServerPlayer p) {
		return (int) Math.max(0, NEXT_SONIC.getOrDefault(p.getUUID(), 0L) - p.level().getGameTime());
	}

	/**
	 * Warden: fires a sonic boom from the pet (or the owner) at the nearest visible
	 * hostile within 15 blocks that targets the owner or the pet, or that the owner
	 * hurt in the last 100 ticks.
	 */
	private static void sonicBoom(ServerPlayer p, int lvl) {
		long now = p.level().getGameTime();
		if (now < NEXT_SONIC.getOrDefault(p.getUUID(), 0L)) return;
		net.minecraft.world.entity.Entity pet = PetManager.activeEntity(p);
		LivingEntity target = around(p, 15).stream()
				.filter(p::hasLineOfSight) // never through walls
				.filter(e -> (e instanceof Mob m && (m.getTarget() == p || pet != null && m.getTarget() == pet))
						|| (e.getLastHurtByMob() == p && e.tickCount - e.getLastHurtByMobTimestamp() < 100))
				.min((a, b) -> Double.compare(a.distanceToSqr(p), b.distanceToSqr(p))).orElse(null);
		// The cooldown is set only after a target is found, so a call with no target spends
		// nothing.
		if (target == null) return;
		NEXT_SONIC.put(p.getUUID(), now + sonicInterval(lvl));
		var level = p.level();
		net.minecraft.world.entity.Entity from = PetManager.activeEntity(p);
		if (from == null) from = p;
		var start = from.position().add(0, from.getBbHeight() * 0.6, 0);
		var dir = target.getEyePosition().subtract(start);
		var step = dir.normalize();
		// One particle per block from the start towards the target's eyes, excluding the start. A
		// length of 7.3 gives points 1 to 7.
		for (int i = 1; i < dir.length(); i++) {
			var pt = start.add(step.scale(i));
			level.sendParticles(ParticleTypes.SONIC_BOOM, pt.x, pt.y, pt.z, 1, 0, 0, 0, 0);
		}
		level.playSound(null, from.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.5f, 1.0f);
		target.hurtServer(level, level.damageSources().sonicBoom(p), sonicDamage(lvl));
		giftWithCooldown(p, "sonic", 0.25f, 200);
	}

	// ------------------------------------------------------------------ enderman: rescue

	private static final java.util.Map<UUID, Long> NEXT_RESCUE = new java.util.HashMap<>();
	/** Last spot in the End where the owner stood on the ground (rescue landing). */
	private static final java.util.Map<UUID, BlockPos> SAFE_GROUND = new java.util.HashMap<>();

	public static int rescueInterval(int level) {
		// L100 gives 4800 ticks. L125 gives 3000, which meets the floor exactly.
		return Math.max(3000, 12000 - 7200 * Math.min(MAX_PERK, Math.max(0, level)) / 100);
	}

	/** Clears the perk cooldowns of one pet type, or of all when type is null. */
	public static void resetCooldowns(ServerPlayer p, PetType type) {
		var id = p.getUUID();
		if (type == null || type == PetType.CHICKEN) NEXT_FLUTTER.remove(id);
		if (type == null || type == PetType.PUFFERFISH) NEXT_PUFF.remove(id);
		if (type == null || type == PetType.DOLPHIN) { NEXT_TREASURE.remove(id); TreasureSense.resetCooldown(id); }
		if (type == null || type == PetType.AXOLOTL) NEXT_PLAY_DEAD.remove(id);
		if (type == null || type == PetType.WARDEN) NEXT_SONIC.remove(id);
		if (type == null || type == PetType.ENDERMAN) NEXT_RESCUE.remove(id);
		if (type == null || type == PetType.BLAZE) NEXT_LAVA.remove(id);
	}

	public static int rescueRemaining(ServerPlayer p) {
		return (int) Math.max(0, NEXT_RESCUE.getOrDefault(p.getUUID(), 0L) - p.level().getGameTime());
	}

	/** Enderman: falling more than 8 blocks below the End's floor teleports the owner
	 *  to the last safe spot, or the End spawn point. */
	private static void voidRescue(ServerPlayer p, int level) {
		var level2 = p.level();
		// The rescue triggers only once the owner is more than 8 blocks below the End's minimum Y.
		if (level2.dimension() != Level.END || p.getY() > level2.getMinY() - 8) return; // not in the void
		long now = level2.getGameTime();
		if (now < NEXT_RESCUE.getOrDefault(p.getUUID(), 0L)) return;
		// SAFE_GROUND is written once a second while the owner stands on ground in the End.
		// Without an entry, the owner goes to the End spawn point.
		BlockPos safe = SAFE_GROUND.getOrDefault(p.getUUID(), ServerLevel.END_SPAWN_POINT);
		NEXT_RESCUE.put(p.getUUID(), now + rescueInterval(level));
		PetAdvancements.award(p, "combat/rescued");
		p.teleportTo(safe.getX() + 0.5, safe.getY() + 0.1, safe.getZ() + 0.5);
		// Velocity and fall distance are cleared so the fall does not continue or deal damage on
		// arrival.
		p.setDeltaMovement(Vec3.ZERO);
		p.resetFallDistance();
		level2.playSound(null, safe, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f, 1.0f);
		level2.sendParticles(ParticleTypes.PORTAL, safe.getX() + 0.5, safe.getY() + 1, safe.getZ() + 0.5, 60, 0.5, 1.0, 0.5, 0.2);
		PetManager.msg(p, Component.translatable("msg.mcpets.void_rescue").withStyle(ChatFormatting.DARK_PURPLE));
		PetTraining.onGift(p, 5.0f);
	}

	/** Rolls to dodge an attack on the owner; returns whether it was dodged. */
	public static boolean dodge(ServerPlayer p, int level) {
		if (p.getRandom().nextDouble() >= dodgeChance(level)) return false;
		var level2 = p.level();
		level2.playSound(null, p.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8f, 1.2f);
		level2.sendParticles(ParticleTypes.PORTAL, p.getX(), p.getY() + 1, p.getZ(), 30, 0.4, 0.8, 0.4, 0.2);
		giftWithCooldown(p, "dodge", 0.5f, 200);
		return true;
	}

	// ------------------------------------------------------------------ blaze: spread

	// Mobs set on fire by a Blaze owner's hit, mapped to that owner. Weak keys, so
	// entries vanish with the mob.
	private static final java.util.Map<LivingEntity, UUID> IGNITED = new java.util.WeakHashMap<>();
	/** Blaze: radius in which fire spreads from a burning mob's death. */
	public static final double BLAZE_SPREAD_RADIUS = 2.0;

	/** Blaze: a mob ignited by the owner that dies still burning sets nearby hostiles on fire. */
	public static void onEnemyDeath(LivingEntity dead) {
		// The entry is removed first, so it is gone whatever the checks below decide.
		var owner = IGNITED.remove(dead);
		if (owner == null || !dead.isOnFire() || !(dead.level() instanceof ServerLevel level)) return;
		ServerPlayer p = level.getServer().getPlayerList().getPlayer(owner);
		// The owner must be online and still have a Blaze pet. The burn length uses the owner's
		// current level.
		if (p == null || !PetBuffs.is(p, PetType.BLAZE)) return;
		int ticks = blazeBurnTicks(PetBuffs.level(p));
		for (var e : level.getEntitiesOfClass(LivingEntity.class, dead.getBoundingBox().inflate(BLAZE_SPREAD_RADIUS),
				e -> e != dead && e.isAlive() && e instanceof Enemy && !PetManager.isPet(e) && !e.fireImmune())) {
			e.igniteForTicks(ticks);
		}
		level.sendParticles(ParticleTypes.FLAME, dead.getX(), dead.getY() + 0.5, dead.getZ(), 20, 0.8, 0.4, 0.8, 0.02);
	}

	/** Test helper: pairs a burning mob with an owner. */
	public static void markIgnitedForTest(LivingEntity target, ServerPlayer p) {
		Perks.IGNITED.put(target, p.getUUID());
	}

	/** The smelted counterpart of a raw ore, or null — see {@link #smeltChance}. */
	public static Item smelted(Item raw) {
		if (raw == Items.RAW_IRON) return Items.IRON_INGOT;
		if (raw == Items.RAW_GOLD) return Items.GOLD_INGOT;
		if (raw == Items.RAW_COPPER) return Items.COPPER_INGOT;
		return null;
	}

	// --- gift state ---
	private static final java.util.Map<UUID, Float> FALLING = new java.util.HashMap<>();
	private static final java.util.Map<String, Long> GIFT_READY = new java.util.HashMap<>();

	// ---- discovery memories ----
	/** Per-owner set of what was noticed, bounded to the newest entries. */
	private static final java.util.Map<UUID, java.util.Set<Object>> WARNED = new java.util.HashMap<>();
	private static final java.util.Map<UUID, java.util.Set<Object>> TREASURE_SEEN = new java.util.HashMap<>();
	private static final int REMEMBER = 64;

	/** True only the first time this key is seen for the player. */
	private static boolean remember(java.util.Map<UUID, java.util.Set<Object>> map, UUID player, Object key) {
		var seen = map.computeIfAbsent(player, k -> new java.util.LinkedHashSet<>());
		// If the key is already present, add fails and the entry keeps its old place in the order,
		// so it is not refreshed.
		if (!seen.add(key)) return false;
		// LinkedHashSet iterates in insertion order, so the first element is the oldest and is the
		// one evicted past REMEMBER.
		if (seen.size() > REMEMBER) seen.remove(seen.iterator().next());
		return true;
	}

	private static final java.util.Map<UUID, Integer> LAST_DISTANCE = new java.util.HashMap<>();

	/** Cap on the Elder Guardian's submerged mining speed. */
	public static final double GUARDIAN_MINING_CAP = 1.5;

	/** Per-key cooldown for training gifts, keyed by player and gift key. */
	public static void giftWithCooldown(ServerPlayer p, String key, float amount, int cooldownTicks) {
		long now = p.level().getGameTime();
		// The key holds only the player and the gift key, so pet types reusing a key ("hit",
		// "kill") share one cooldown.
		String k = p.getUUID() + "|" + key;
		if (now < GIFT_READY.getOrDefault(k, 0L)) return;
		// The cooldown is set before the gift, so a call during the cooldown gives nothing at all.
		GIFT_READY.put(k, now + cooldownTicks);
		PetTraining.onGift(p, amount);
	}

	/** Bounce gift, at most once a minute. */
	public static void onBounce(ServerPlayer p) {
		giftWithCooldown(p, "bounce", 1.0f, 1200);
	}

	/**
	 * Gift for distance travelled on the given stats: a quarter per 100 m since the
	 * last call.
	 */
	private static void distanceGift(ServerPlayer p, Identifier... stats) {
		int cm = 0;
		for (var s : stats) cm += p.getStats().getValue(Stats.CUSTOM.get(s));
		var last = LAST_DISTANCE.put(p.getUUID(), cm);
		// The first call only records a baseline. A stat that went down just re-baselines. 10000
		// cm (100 m) gives 0.25, so 250 m gives 0.625.
		if (last != null && cm > last) PetTraining.onGift(p, ((cm - last) / 10000f) * 0.25f);
	}

	public static void forget(UUID player) {
		FALLING.remove(player);
		LAST_DISTANCE.remove(player);
		LAST_POSE.remove(player);
		LAST_ACTIVE.remove(player);
		TREASURE_SCAN.remove(player);
		TreasureSense.dropTarget(player);
		SAFE_GROUND.remove(player);
		PEARL_THROWN.remove(player);
	}

	/** Wipes all per-player state. */
	public static void clearAll() {
		for (var m : java.util.List.<java.util.Map<?, ?>>of(FALLING, LAST_DISTANCE, NEXT_PLAY_DEAD, LAST_DAMAGED,
				NEXT_LAVA, LAST_POSE, LAST_ACTIVE, GIFT_READY, NEXT_FLUTTER, NEXT_PUFF, NEXT_TREASURE, TREASURE_SCAN,
				NEXT_SONIC, NEXT_RESCUE, SAFE_GROUND, WARNED, TREASURE_SEEN)) m.clear();
		TreasureSense.clearAll();
		PEARL_THROWN.clear();
	}

	/** Parrot interval in ticks: 15 min at L0 down to 4.5 min at L100, then
	 *  shrinking further up to L125. */
	public static int parrotInterval(int level) {
		// L100 gives 5400 ticks. The second branch also gives 540000 / 100 = 5400 at L100, so the
		// curve is continuous. L125 gives 4320.
		if (level <= 100) return 18000 - 12600 * Math.max(0, level) / 100;
		return 540000 / Math.min(MAX_PERK, level);
	}

	// ---- mooshroom gift and helpers ----------------------------------------

	/**
	 * Daily Mooshroom gift: a helpful suspicious stew from level 50, a mushroom stew
	 * below level 50 and again from level 80.
	 */
	public static void dailyGift(ServerPlayer p, PetType type, int level) {
		String msg = "msg.mcpets.gift.mooshroom";
		// Levels 50 to 79 get only the suspicious stew. From 80 the owner gets both stews, and
		// below 50 only the mushroom stew.
		if (level >= 50) give(p, helpfulStew(p));
		if (level < 50 || level >= 80) give(p, new ItemStack(Items.MUSHROOM_STEW));
		PetTraining.onGift(p, 5.0f);
		PetManager.msg(p, Component.translatable(msg).withStyle(type.color));
		p.level().playSound(null, p.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.6f, 1.2f);
	}

	private static net.minecraft.world.item.ItemStack helpfulStew(ServerPlayer p) {
		// Equally weighted pool of effect and duration in ticks.
		Object[][] options = {
				{MobEffects.REGENERATION, 300}, {MobEffects.NIGHT_VISION, 2400},
				{MobEffects.FIRE_RESISTANCE, 1200}, {MobEffects.SATURATION, 10},
				{MobEffects.SPEED, 1200}, {MobEffects.STRENGTH, 600}};
		var o = options[p.getRandom().nextInt(options.length)];
		@SuppressWarnings("unchecked") Holder<MobEffect> effect = (Holder<MobEffect>) o[0];
		var stew = new net.minecraft.world.item.ItemStack(Items.SUSPICIOUS_STEW);
		stew.set(DataComponents.SUSPICIOUS_STEW_EFFECTS, new SuspiciousStewEffects(
				java.util.List.of(new SuspiciousStewEffects.Entry(effect, (int) o[1]))));
		return stew;
	}

	static void give(ServerPlayer p, net.minecraft.world.item.ItemStack stack) {
		// A full inventory makes add fail, and the stack is dropped at the player instead.
		if (!p.getInventory().add(stack)) Compat.drop(p, stack); // inventory full: drop it instead
	}

	/** While the owner is active, matching blocks nearby get a random tick by chance;
	 *  a block that changed earns a gift and shows particles. */
	private static void growNearby(ServerPlayer p, int lvl, java.util.function.Predicate<BlockState> which) {
		if (!isActive(p)) return;
		var level = p.level();
		BlockPos c = p.blockPosition();
		float chance = (float) growChance(lvl);
		// A 13 x 6 x 13 box around the owner, 1014 positions. At L50 each matching block has a 7%
		// chance.
		for (BlockPos b : BlockPos.betweenClosed(c.offset(-6, -2, -6), c.offset(6, 3, 6))) {
			BlockState s = level.getBlockState(b);
			if (which.test(s) && level.getRandom().nextFloat() < chance) {
				// betweenClosed reuses one mutable position, so a copy is taken before it is kept
				// or passed on.
				BlockPos pos = b.immutable();
				BlockState above = level.getBlockState(pos.above());
				s.randomTick(level, pos, level.getRandom());
				// Nothing grew: no gift, no particles.
				if (level.getBlockState(pos) == s && level.getBlockState(pos.above()) == above) continue;
				giftWithCooldown(p, "grow", 0.5f, 600);
				boolean up = level.getBlockState(pos.above()) != above;
				level.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5, pos.getY() + (up ? 1.5 : 0.5), pos.getZ() + 0.5, 5, 0.3, 0.3, 0.3, 0.0);
			}
		}
	}

	/** Whether {@code e} is a hostile to {@code p}. Neutral mobs and piglins count
	 * only while they target the player. */
	private static boolean hostileTo(ServerPlayer p, LivingEntity e) {
		if (!(e instanceof Enemy)) return false;
		boolean neutralish = (e instanceof net.minecraft.world.entity.NeutralMob)
				|| (e instanceof net.minecraft.world.entity.monster.piglin.AbstractPiglin);
		// A neutral mob or piglin counts only while its target is this player. Anything not an
		// Enemy never counts.
		return !neutralish || (e instanceof Mob m && m.getTarget() == p);
	}

	/** Living hostiles within {@code r} of the player, pets excluded. */
	private static java.util.List<LivingEntity> around(ServerPlayer p, double r) {
		return p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(r),
				e -> e != p && e.isAlive() && !PetManager.isPet(e) && e.distanceToSqr(p) <= r * r && hostileTo(p, e));
	}

	private static void removeEffect(ServerPlayer p, Holder<MobEffect> e) {
		if (p.hasEffect(e)) p.removeEffect(e);
	}

	private static void add(ServerPlayer p, Holder<Attribute> a, double v) {
		var inst = p.getAttribute(a);
		// addOrReplace means re-applying a perk swaps the value instead of stacking a second
		// modifier.
		if (inst != null) inst.addOrReplacePermanentModifier(new AttributeModifier(PERK, v, AttributeModifier.Operation.ADD_VALUE));
	}

	/** Like {@link #add}, but as a multiple of the base value. */
	private static void addMultiplied(ServerPlayer p, Holder<Attribute> a, double v) {
		var inst = p.getAttribute(a);
		if (inst != null) inst.addOrReplacePermanentModifier(new AttributeModifier(PERK, v, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
	}

	/** Piglin Brute in the Nether: +1.5% melee per tier, 37.5% at L125. */
	public static double bruteNetherBonus(int level) {
		// L50 is tier 10, which gives 0.15.
		return 0.015 * tier(level);
	}

	/** Sets the transient {@link #PERK_DYN} multiplier on the total; 0 removes it. */
	private static void setDynMultiplied(ServerPlayer p, Holder<Attribute> a, double v) {
		var inst = p.getAttribute(a);
		if (inst == null) return;
		// A modifier of 0 is removed rather than kept.
		if (v == 0) inst.removeModifier(PERK_DYN);
		else inst.addOrUpdateTransientModifier(new AttributeModifier(PERK_DYN, v, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
	}

	/** Elder Guardian: submerged mining speed raised by 0.04 per tier, capped at
	 * {@link #GUARDIAN_MINING_CAP}. */
	public static double guardianMiningSpeed(double without, int level) {
		// L125 is tier 25, which adds 1.0 before the cap of 1.5.
		return Math.min(GUARDIAN_MINING_CAP, without + 0.04 * tier(level));
	}

	/** Elder Guardian: measures the submerged mining speed without our modifier and
	 * scales it up to {@link #guardianMiningSpeed}, never down. */
	private static void guardianMining(ServerPlayer p, int lvl) {
		var inst = p.getAttribute(Attributes.SUBMERGED_MINING_SPEED);
		if (inst == null) return;
		// Without this removal the ratio would be taken from an already boosted value and compound
		// on every call.
		inst.removeModifier(PERK_DYN); // measure the value free of our own modifier
		double without = inst.getValue();
		// This guard keeps the division below from running on zero and leaves a non-positive speed
		// alone.
		if (without <= 0) return;
		double target = Math.max(without, guardianMiningSpeed(without, lvl));
		// ADD_MULTIPLIED_TOTAL scales the total by (1 + v), so v = target / without - 1 lands the
		// value exactly on target. For example, 0.2 measured at L50 (tier 10) gives target 0.6 and
		// v = 2.0.
		setDynMultiplied(p, Attributes.SUBMERGED_MINING_SPEED, target / without - 1.0);
	}

	/** Sets the transient {@link #PERK_DYN} value; 0 removes it. */
	private static void setDyn(ServerPlayer p, Holder<Attribute> a, double v) {
		var inst = p.getAttribute(a);
		if (inst == null) return;
		// PERK_DYN is transient, so it is not saved with the player and must be set again by the
		// periodic calls.
		if (v == 0) inst.removeModifier(PERK_DYN);
		else inst.addOrUpdateTransientModifier(new AttributeModifier(PERK_DYN, v, AttributeModifier.Operation.ADD_VALUE));
	}

	/** Permanent owner effect, skipped if an infinite effect of this type is already running. */
	private static void infinite(ServerPlayer p, Holder<MobEffect> e) {
		var cur = p.getEffect(e);
		// Ambient and hidden, the same flags clear() looks for when stripping perk effects.
		if (cur == null || !cur.isInfiniteDuration()) p.addEffect(new MobEffectInstance(e, MobEffectInstance.INFINITE_DURATION, 0, true, false));
	}

	/** Tags used by the perks. */
	static final class CompanionTags {
		static final TagKey<Biome> COLD_BIOMES = TagKey.create(Registries.BIOME, NorteNo.id("cold"));
	}
}
