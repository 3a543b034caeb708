/*
 * Mod entry point that connects the pet companion system to the Fabric server event API. At mod
 * load, onInitialize first runs the init calls of the content and guild parts, then registers
 * lifecycle, connection, tick and gameplay callbacks. Each callback filters the event and forwards
 * it to PetManager, Perks, PetGates, PetTraining and related classes. Kills are turned into gate
 * events by countKill, and silk-touch checks go through hasSilkTouch. The class keeps no mutable
 * state of its own; configFile resolves config paths, and id builds identifiers under NAMESPACE.
 */
package de.norteno;

import de.norteno.compat.Compat;
import de.norteno.net.Network;
import de.norteno.pet.AllayCollect;
import de.norteno.pet.BossCredit;
import de.norteno.pet.Expeditions;
import de.norteno.pet.Loans;
import de.norteno.pet.Orders;
import de.norteno.pet.Guild;
import de.norteno.pet.GuildHall;
import de.norteno.pet.GuildRespawns;
import de.norteno.pet.ParrotLoot;
import de.norteno.pet.Perks;
import de.norteno.pet.PetAdvancements;
import de.norteno.pet.PetBuffs;
import de.norteno.pet.PetCombat;
import de.norteno.pet.PetGates;
import de.norteno.pet.PetManager;
import de.norteno.pet.PetResist;
import de.norteno.pet.PetTraining;
import de.norteno.pet.PetType;
import de.norteno.pet.PetUnlocks;
import de.norteno.pet.PlacedBlocks;
import de.norteno.pet.Sanctuaries;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.golem.SnowGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NorteNo implements ModInitializer {
	public static final String MOD_ID = "norteno";
	/**
	 * id() builds identifiers from NAMESPACE, not MOD_ID, so every key made through it, such as
	 * the pet_first phase, lives under this namespace.
	 */
	public static final String NAMESPACE = "mcpets";
	public static final Logger LOGGER = LoggerFactory.getLogger("NorteNo");

	/**
	 * Pfad einer Config-Datei. Gibt es nur die Datei unter dem alten Namen,
	 * wird sie umbenannt; scheitert das, wird der alte Pfad verwendet.
	 */
	public static Path configFile(String name, String oldName) {
		Path dir = FabricLoader.getInstance().getConfigDir();
		Path file = dir.resolve(name);
		Path old = dir.resolve(oldName);
		// The rename happens only when the new file is missing and the old one exists; if both
		// exist, the new file wins and the old one stays untouched.
		if (!Files.exists(file) && Files.exists(old)) {
			try {
				Files.move(old, file);
			} catch (IOException ignored) {
				// If the move fails, the old path is returned so the existing settings are still
				// read rather than replaced by defaults.
				return old;
			}
		}
		// If neither file exists, this is the new path, which does not exist yet.
		return file;
	}

	@Override
	public void onInitialize() {
		// These init calls run once at mod load, before any server exists; the callbacks
		// registered below fire only once a server is running.
		ModAttachments.init();
		Loans.init();
		ModItems.init();
		ModVillagers.init();
		ModBlocks.init();
		Orders.init();
		PlacedBlocks.init();
		ExpeditionLeader.init();
		Guild.init();
		GuildHall.init();
		Sanctuaries.init();
		GuildRespawns.init();
		GuildNpc.init();
		GuildVillageStructure.init();

		// Runs on every server start, so expedition and parrot loot data are reloaded each time a
		// world is opened.
		ServerLifecycleEvents.SERVER_STARTING.register(server -> {
			Expeditions.load();
			ParrotLoot.load();
			ModVillagers.addVillageHouses(server);
		});
		// Fires each time a player's client starts tracking a pet, so players who come into range
		// later still receive its tint.
		EntityTrackingEvents.START_TRACKING.register((target, player) -> {
			if (PetManager.isPet(target)) {
				Network.sendTint(player, target);
			}
		});
		Network.register();
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				ModCommands.register(dispatcher));
		ServerTickEvents.END_SERVER_TICK.register(PetManager::tick);
		ServerLifecycleEvents.SERVER_STOPPING.register(s -> PetManager.onServerStopping());
		ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> PetManager.onEntityLoad(entity));
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			// A failed protocol check returns before pet restore, loans and the state packet, so
			// none of them run for that connection.
			if (!Network.checkProtocol(handler)) return;
			PetManager.onJoin(handler.player);
			Loans.onJoin(handler.player);
			Network.sendState(handler.player);
		});
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			ServerPlayer player = handler.player;
			// On the server thread the pets are handled at once; otherwise the work is queued onto
			// the server thread.
			if (server.isSameThread()) {
				PetManager.onDisconnect(player);
			} else {
				// Außerhalb des Server-Threads: nur abmelden, wenn kein neuerer Handle
				// desselben Spielers inzwischen angemeldet ist.
				server.execute(() -> {
					ServerPlayer now = server.getPlayerList().getPlayer(player.getUUID());
					// If the player has reconnected meanwhile, getPlayer returns the new
					// ServerPlayer, the identity check fails and the new session's pets are left
					// alone.
					if (now == null || now == player) PetManager.onDisconnect(player);
				});
			}
		});
		// The new player object is used because a respawn replaces the ServerPlayer instance.
		ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> PetManager.onRespawn(newPlayer));

		// Begleiter können von Spielern nicht angegriffen werden.
		AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
				!level.isClientSide() && PetManager.isPet(entity) ? InteractionResult.FAIL : InteractionResult.PASS);
		AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
			// Action keys are a kind prefix plus the entity type id, e.g.
			// "attack:minecraft:zombie"; block keys further down use the packed position from
			// asLong instead.
			if (player instanceof ServerPlayer sp) Perks.markAction(sp, "attack:" + EntityType.getKey(entity.getType()));
			return InteractionResult.PASS;
		});

		UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
			if (player instanceof ServerPlayer sp) Perks.markAction(sp, "use:" + EntityType.getKey(entity.getType()));
			return InteractionResult.PASS;
		});
		PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
			if (player instanceof ServerPlayer sp) Perks.markAction(sp, "break:" + pos.asLong());
		});
		ServerMessageEvents.CHAT_MESSAGE.register((message, sender, params) -> Perks.markActive(sender));
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
			if (player instanceof ServerPlayer sp) Perks.markAction(sp, "useblock:" + hit.getBlockPos().asLong());
			return InteractionResult.PASS;
		});
		UseItemCallback.EVENT.register((player, level, hand) -> {
			// The use-item key carries the registry id of the held item.
			if (player instanceof ServerPlayer sp) Perks.markAction(sp, "useitem:" + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(player.getItemInHand(hand).getItem()));
			return InteractionResult.PASS;
		});
		// Begleiter verletzen keine Spieler und keine Unbeteiligten; Begleiter selbst
		// nehmen keinen Schaden von Spielern, anderen Begleitern, Golems und
		// gezähmten Tieren von Spielern.
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
			// getEntity is the causing entity, so an arrow shot by a player counts as the player
			// here. Returning false cancels the damage, and the first matching rule decides.
			Entity attacker = source.getEntity();
			if (attacker != null && PetManager.isPet(attacker) && entity instanceof Player) return false;
			if (attacker != null && PetManager.isPet(attacker) && !PetManager.isPet(entity) && PetCombat.isBystander(entity)) return false;
			if (PetManager.isPet(entity) && attacker != null
					&& (attacker instanceof Player || PetManager.isPet(attacker)
						|| attacker instanceof IronGolem || attacker instanceof SnowGolem
						|| (attacker instanceof OwnableEntity o && o.getOwner() instanceof Player))) return false;
			// Begleiter nehmen keinen Fallschaden.
			if (PetManager.isPet(entity) && source.is(DamageTypeTags.IS_FALL)) {
				// Resetting the fall distance keeps the height already fallen from carrying over
				// into the pet's next landing.
				entity.resetFallDistance();
				return false;
			}
			// Enderman-Begleiter: Projektilen mit Chance ausweichen.
			if (entity instanceof ServerPlayer sp && source.getDirectEntity() instanceof Projectile
					&& PetBuffs.is(sp, PetType.ENDERMAN) && Perks.dodge(sp, PetBuffs.level(sp))) return false;
			// Endermite-Begleiter: kein Schaden durch Enderperlen.
			if (entity instanceof ServerPlayer sp2 && source.is(DamageTypes.ENDER_PEARL)) return !PetBuffs.is(sp2, PetType.ENDERMITE);
			return true;
		});
		// Begleiter sterben nicht: ein gefallener Begleiter geht an PetManager,
		// alles andere wird entfernt.
		ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
			if (!PetManager.isPet(entity)) return true;
			if (entity instanceof net.minecraft.world.entity.Mob pet) {
				PetManager.onPetFallen(pet, source);
			} else {
				entity.discard();
			}
			// Returning false keeps the entity alive; a Mob pet is passed to onPetFallen, while
			// any other kind of pet is discarded.
			return false;
		});
		ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damageTaken, blocked) -> {
			// Hits whose damage was fully blocked or absorbed trigger none of the hooks below.
			if (damageTaken <= 0) return;
			BossCredit.onHurt(entity, source);
			if (entity instanceof ServerPlayer hurt) Perks.noteDamaged(hurt);
			if (PetManager.isPet(entity)) {
				PetManager.onPetDamaged(entity, damageTaken);
				PetResist.onDamaged(entity, source, baseDamage);
			}
			// Treffer des Spielers: Nahkampf nur bei direktem Spielerangriff.
			if (source.getEntity() instanceof ServerPlayer p && PetBuffs.of(p) != null) {
				// An arrow hit has the arrow as direct entity, so melee is false; only the
				// player's own swing counts as melee.
				boolean melee = source.getDirectEntity() == p && source.is(DamageTypes.PLAYER_ATTACK);
				Perks.onPlayerHit(p, PetBuffs.of(p), PetBuffs.level(p), entity, damageTaken, melee);
			}
			if (entity instanceof ServerPlayer p2 && PetBuffs.of(p2) != null) Perks.onPlayerDamaged(p2, PetBuffs.of(p2), PetBuffs.level(p2));
			// The atk != p3 check keeps self-inflicted damage from triggering hurt-by perks.
			if (entity instanceof ServerPlayer p3 && PetBuffs.of(p3) != null && source.getEntity() instanceof LivingEntity atk && atk != p3) {
				Perks.onPlayerHurtBy(p3, PetBuffs.of(p3), PetBuffs.level(p3), atk);
			}
		});

		LootTableEvents.MODIFY_DROPS.register((key, context, drops) -> {
			// Only loot contexts carrying a block state, i.e. block drops, are touched.
			if (!context.hasParameter(LootContextParams.BLOCK_STATE)) return;
			Entity slayer = Compat.lootEntity(context);
			if (!(slayer instanceof ServerPlayer sp) || !PetBuffs.is(sp, PetType.BLAZE)) return;
			// Blaze-Begleiter: schmelzbare Block-Drops werden mit Chance zu Barren.
			double chance = Perks.smeltChance(PetBuffs.level(sp));
			// Each stack rolls separately and keeps its count. With chance 0.3 and three smeltable
			// stacks, zero to three of them become ingots, and each conversion gives a 0.2
			// training gift.
			for (int i = 0; i < drops.size(); i++) {
				ItemStack s = drops.get(i);
				final Item ingot = Perks.smelted(s.getItem());
				if (ingot != null && sp.getRandom().nextDouble() < chance) {
					drops.set(i, new ItemStack(ingot, s.getCount()));
					PetTraining.onGift(sp, 0.2f);
				}
			}
		});
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			// Runs for every death, whether or not a pet or player was involved.
			Perks.onEnemyDeath(entity);
			if (source.getEntity() != null && PetManager.isPet(source.getEntity())) {
				ServerPlayer owner = PetManager.ownerOf(source.getEntity());
				PetType t = owner == null ? null : PetBuffs.of(owner);
				if (t != null) Perks.onPetKill(owner, t, entity);
			}
			// Ein Begleiter als letzter Angreifer geht der Kill-Credit vor.
			LivingEntity credit = entity.getLastHurtByMob();
			if (credit == null || !PetManager.isPet(credit)) credit = entity.getKillCredit();
			if (credit != null && PetManager.isPet(credit)) {
				ServerPlayer owner = PetManager.ownerOf(credit);
				if (owner != null) PetTraining.onKill(owner, entity, true);
				if (owner != null && entity instanceof Enemy) PetAdvancements.award(owner, "combat/victory");
				if (owner != null && PetCombat.isMarked(owner, entity)) PetAdvancements.award(owner, "combat/marked");
			} else if (credit instanceof ServerPlayer sp2 && PetBuffs.of(sp2) != null) {
				PetTraining.onKill(sp2, entity, false);
			}
			// Kill-Perks zählen für den Besitzer, ob er selbst oder sein Begleiter getroffen hat.
			ServerPlayer kp = credit instanceof ServerPlayer sp ? sp
					: (credit != null && PetManager.isPet(credit)) ? PetManager.ownerOf(credit) : null;
			// The last argument tells Perks whether the owner killed personally (true) or through
			// the pet (false).
			if (kp != null && PetBuffs.of(kp) != null) Perks.onKill(kp, PetBuffs.of(kp), PetBuffs.level(kp), entity, credit instanceof ServerPlayer);
			countKill(entity, source);
			BossCredit.onDeath(entity, source);
		});

		// Selbst platzierte Blöcke zählen nur für onSelfMined, nicht für die Abbau-Gates.
		PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
			if (!(player instanceof ServerPlayer sp)) return;
			// consume returns true for a block recorded as player-placed. The early return keeps
			// it out of every gate below, while bamboo is still reported.
			if (PlacedBlocks.consume(level, pos)) {
				PetGates.onSelfMined(sp, state.getBlock());
				if (state.is(Blocks.BAMBOO)) PetGates.onBambooBroken(sp, level, pos);
				return;
			}
			if (state.is(Blocks.BAMBOO)) PetGates.onBambooBroken(sp, level, pos);
			// Blocks with hardness under 0.5, e.g. instant-break blocks with 0, don't count as
			// mined for gates or gifts.
			boolean solid = state.getDestroySpeed(level, pos) >= 0.5f;
			if (solid) PetGates.event(sp, "mine_any", 1);
			if (PetBuffs.of(sp) == PetType.SILVERFISH && state.is(net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE) && state.getDestroySpeed(level, pos) >= 0.5f) {
				// else-if: a single break gives at most one training gift, the Silverfish one
				// taking precedence.
				PetTraining.onGift(sp, 0.05f);
			} else if (PetBuffs.of(sp) == PetType.ELDER_GUARDIAN && solid
					&& sp.isEyeInFluid(net.minecraft.tags.FluidTags.WATER)) {
				PetTraining.onGift(sp, 0.1f);
			}
			if (solid && sp.isEyeInFluid(net.minecraft.tags.FluidTags.WATER)) PetGates.event(sp, "mine_underwater", 1);
			if (state.is(Blocks.SPAWNER)) PetGates.event(sp, "mine_spawner", 1);
			// A bee nest or hive broken with a silk-touch main-hand tool fires silk_nest.
			if ((state.is(Blocks.BEE_NEST) || state.is(Blocks.BEEHIVE))
					&& hasSilkTouch(sp, sp.getMainHandItem())) PetGates.event(sp, "silk_nest", 1);
		});
		// Talent-Altar: Benutzen mit der Haupthand, ohne zu schleichen.
		net.fabricmc.fabric.api.event.player.UseBlockCallback.EVENT.register((p, level, hand, hit) -> {
			// Off-hand use or sneaking passes through, so the altar block keeps its normal
			// behaviour in those cases.
			if (hand != net.minecraft.world.InteractionHand.MAIN_HAND || p.isShiftKeyDown()
					|| !level.getBlockState(hit.getBlockPos()).is(ModVillagers.TALENT_ALTAR)) return InteractionResult.PASS;
			// The client gets SUCCESS so the event ends there as well; only the server actually
			// runs the altar.
			return p instanceof ServerPlayer sp
					? ModVillagers.useAltar(sp, hit.getBlockPos(), sp.getMainHandItem())
					: InteractionResult.SUCCESS;
		});
		// Honigernte an vollen Bienenstöcken mit Schere oder Glasflasche.
		net.fabricmc.fabric.api.event.player.UseBlockCallback.EVENT.register((p, level, hand, hit) -> {
			if (level.isClientSide() || !(p instanceof ServerPlayer sp)) return InteractionResult.PASS;
			BlockState bs = level.getBlockState(hit.getBlockPos());
			ItemStack used = sp.getItemInHand(hand);
			// Honey level 5 is the full state of a vanilla hive. The event is counted before the
			// vanilla harvest and the callback always passes.
			if (bs.getBlock() instanceof net.minecraft.world.level.block.BeehiveBlock
					&& bs.getValue(BeehiveBlock.HONEY_LEVEL) >= 5
					&& (used.is(Items.SHEARS) || used.is(Items.GLASS_BOTTLE))) {
				PetGates.event(sp, "harvest_honey", 1);
			}
			return InteractionResult.PASS; // der Block soll sein Normales tun
		});
		// Endermite-Begleiter: Enderperlen-Wurf melden, solange kein Cooldown läuft.
		net.fabricmc.fabric.api.event.player.UseItemCallback.EVENT.register((p, level, hand) -> {
			ItemStack held = p.getItemInHand(hand);
			// The callback runs before the throw, and the cooldown check keeps clicks during the
			// pearl cooldown from counting as throws.
			if (p instanceof ServerPlayer sp && (held.is(Items.ENDER_PEARL)
					&& !sp.getCooldowns().isOnCooldown(held)
					&& PetBuffs.is(sp, PetType.ENDERMITE))) {
				Perks.onPearlThrown(sp);
			}
			return InteractionResult.PASS;
		});
		// Eigene Phase, die vor der Standardphase läuft.
		Identifier petFirst = id("pet_first");
		// Placing this phase before the default phase makes the handler below run before
		// default-phase handlers, including the unlock handler further down.
		UseEntityCallback.EVENT.addPhaseOrdering(petFirst, Event.DEFAULT_PHASE);
		// Seher, Expeditionsleiter und Interaktionen mit Begleitern.
		UseEntityCallback.EVENT.register(petFirst, (p, level, hand, entity, hit) -> {
			// Seers and expedition leaders take precedence over pet handling; the client returns
			// SUCCESS so vanilla villager trading does not open.
			if (hand == InteractionHand.MAIN_HAND && entity instanceof Villager v
					&& (!PetManager.isPet(v) && ModVillagers.isSeer(v))) {
				return p instanceof ServerPlayer sp ? ModVillagers.appraise(sp, v) : InteractionResult.SUCCESS;
			}
			if (hand == InteractionHand.MAIN_HAND && entity instanceof Villager v
					&& (!PetManager.isPet(v) && ExpeditionLeader.isLeader(v))) {
				return p instanceof ServerPlayer sp ? ExpeditionLeader.open(sp, v) : InteractionResult.SUCCESS;
			}
			if (!level.isClientSide() && hand == InteractionHand.MAIN_HAND && p instanceof ServerPlayer sp && entity instanceof Mob pet && PetManager.isPet(pet)) {
				InteractionResult taught = PetResist.teach(sp, pet, sp.getMainHandItem());
				// teach returns null when the held item does not apply, and the checks continue
				// with name tag and crystal.
				if (taught != null) return taught;
			}
			if (!level.isClientSide() && hand == InteractionHand.MAIN_HAND && p instanceof ServerPlayer sp && entity instanceof Mob pet
					&& PetManager.isPet(pet) && sp.getMainHandItem().is(Items.NAME_TAG)) {
				return PetManager.useNameTag(sp, pet, sp.getMainHandItem());
			}
			if (!level.isClientSide() && hand == InteractionHand.MAIN_HAND && p instanceof ServerPlayer sp && entity instanceof Mob pet
					&& PetManager.isPet(pet) && sp.getMainHandItem().is(ModItems.TALENT_CRYSTAL)) {
				return PetManager.useTalentCrystal(sp, pet, sp.getMainHandItem());
			}
			// Allay pets are handled for either hand; the hand is passed on to AllayCollect.
			if (!level.isClientSide() && p instanceof ServerPlayer sp && entity instanceof net.minecraft.world.entity.animal.allay.Allay a
					&& PetManager.isPet(a)) return AllayCollect.interact(sp, a, hand);
			if (!level.isClientSide() && hand == InteractionHand.MAIN_HAND && p instanceof ServerPlayer sp
					&& entity instanceof Villager v && PetManager.isPet(v)) return PetManager.tradeWithVillagerPet(sp, v, hand);
			return InteractionResult.PASS;
		});
		// Freischaltungen durch Interaktion mit fremden Tieren (Pilzkuh melken, Allay beschenken).
		UseEntityCallback.EVENT.register((p, level, hand, entity, hit) -> {
			// Only non-pet entities are considered, and only main-hand use on the server.
			if (level.isClientSide() || hand != InteractionHand.MAIN_HAND
					|| !(p instanceof ServerPlayer sp) || PetManager.isPet(entity)) return InteractionResult.PASS;
			ItemStack held = sp.getMainHandItem();
			// An adult mooshroom milked with a bowl counts milk_mooshroom; a brown one also fires
			// milk_brown. PetUnlocks.fresh with the given value must accept the player, entity and
			// key first.
			if (entity instanceof net.minecraft.world.entity.animal.cow.MushroomCow cow
					&& !cow.isBaby() && held.is(Items.BOWL) && PetUnlocks.fresh(sp, entity, "milk_mooshroom", 1200)) {
				if (cow.getVariant() == net.minecraft.world.entity.animal.cow.MushroomCow.Variant.BROWN) {
					PetGates.event(sp, "milk_brown", 1);
				}
				PetUnlocks.count(sp, "milk_mooshroom");
			} else if (entity instanceof net.minecraft.world.entity.animal.allay.Allay allay
					&& allay.getMainHandItem().isEmpty() && !held.isEmpty() && PetUnlocks.fresh(sp, entity, "give_allay", 6000)) {
				PetUnlocks.count(sp, "give_allay");
			}
			return InteractionResult.PASS;
		});

		LOGGER.info("Pet Companions loaded");
	}

	private static void countKill(LivingEntity victim, DamageSource source) {
		Entity attacker = source.getEntity();
		// A pet's kill is credited to its owner; a kill with no player or pet behind it returns at
		// the next check.
		ServerPlayer player = attacker instanceof ServerPlayer p ? p
				: (attacker != null && PetManager.isPet(attacker) ? PetManager.ownerOf(attacker) : null);
		if (player == null || victim instanceof Player || PetManager.isPet(victim)) return;
		// Slime size 4 counts as big; sizes 1 and 2 do not.
		if (victim.getType() == EntityTypes.SLIME && victim instanceof Slime slime && slime.getSize() >= 4) {
			PetUnlocks.count(player, "killed_big_slime");
		}
		// getPath drops the namespace, so a zombie kill yields "kill:zombie" and "kill_ow:zombie"
		// in the overworld.
		String type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).getPath();
		PetGates.event(player, "kill:" + type, 1);
		if (victim.level().dimension() == Level.OVERWORLD) PetGates.event(player, "kill_ow:" + type, 1);
		if (victim instanceof Enemy) PetGates.event(player, "kill_hostile", 1);
		if (victim.is(EntityTypeTags.UNDEAD)) PetGates.event(player, "kill_undead", 1);
		if (victim.isInWater()) PetGates.event(player, "kill_water", 1);
		// Needs attacker == player, so kills made by a pet never count as sneak kills.
		if (attacker == player && player.isShiftKeyDown() && victim instanceof Enemy) PetGates.event(player, "kill_sneak", 1);
		if (victim instanceof Zombie && victim.isBaby()) PetGates.event(player, "kill_baby_zombie", 1);
		// Counts both the rider of a chicken and a chicken that is carrying a rider.
		if (victim.getVehicle() instanceof Chicken
				|| victim instanceof Chicken && victim.isVehicle()) PetGates.event(player, "kill_chicken_jockey", 1);
		// A ghast killed by a large fireball whose causing entity resolves to this player fires
		// ghast_return.
		if (type.equals("ghast") && source.getDirectEntity() instanceof net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball) {
			PetGates.event(player, "ghast_return", 1);
		}
	}

	private static boolean hasSilkTouch(ServerPlayer p, ItemStack tool) {
		// The enchantment is looked up in the registry on every call; getOrThrow throws if Silk
		// Touch is missing from it.
		Holder.Reference<Enchantment> silk = p.level().registryAccess()
				.lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH);
		return EnchantmentHelper.getItemEnchantmentLevel(silk, tool) > 0;
	}

	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(NAMESPACE, path);
	}
}
