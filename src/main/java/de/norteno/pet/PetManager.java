package de.norteno.pet;

import de.norteno.ExpeditionLeader;
import de.norteno.ModAttachments;
import de.norteno.ModVillagers;
import de.norteno.mixin.AgeableMobAccess;
import de.norteno.mixin.MobAccess;
import de.norteno.net.Network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.fish.Pufferfish;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Owns the active companion entities: spawning, despawning and AI upkeep. */
public final class PetManager {

    public static final String PET_TAG = "mcpets.pet";
    public static final String PET_FIREBALL_TAG = "mcpets.pet_fireball";

    private static final double WATER_LEASH = 32; // blocks a water pet may stray from its owner

    /** One spawned companion and its per-pet timers. */
    static final class Active {
        final UUID owner;
        final PetType type;
        final Mob entity;
        final MinecraftServer server;
        /**
         * Counts down by 20 on each second tick, so the first periodic perk fires on the first
         * second after the pet is out.
         */
        int periodicWait = 20;
        int soundWait = 0;
        int slimeCheck = 0;      // seconds since the last slime-chunk test
        int flip = 0;            // ticks left of guaranteed idle hops in a slime chunk
        /**
         * Starts far in the past so a freshly spawned pet, with tickCount 0, already passes the
         * 100-tick heal gate.
         */
        int lastHurt = -1000;    // tickCount of the last damage the pet took

        Active(UUID owner, PetType type, Mob entity, MinecraftServer server) {
            this.owner = owner;
            this.type = type;
            this.entity = entity;
            this.server = server;
        }

        ServerPlayer ownerPlayer() {
            return server.getPlayerList().getPlayer(owner);
        }

        int level() {
            ServerPlayer p = ownerPlayer();
            // An offline owner or a missing progress entry counts as level 1.
            if (p == null) return 1;
            PetData.Progress pr = PetManager.data(p).progress(type);
            return pr == null ? 1 : pr.lvl;
        }
    }

    private static final Map<UUID, Active> ACTIVE = new HashMap<>();          // owner -> pet
    /**
     * Keyed by entity identity. Every path that removes from ACTIVE also removes the entity here.
     */
    private static final Map<Entity, Active> BY_ENTITY = new IdentityHashMap<>();
    private static final Map<UUID, Boolean> WAITING_FOR_WATER = new HashMap<>(); // owner -> notified

    private PetManager() {}

    public static PetData data(ServerPlayer p) {
        return p.getAttachedOrCreate(ModAttachments.PET_DATA);
    }

    public static boolean isPet(Entity e) {
        return e.entityTags().contains(PET_TAG);
    }

    /** True for companions the mod tracks: active pets, sanctuary residents and NPC companions. */
    public static boolean isKnownPet(Entity e) {
        return BY_ENTITY.containsKey(e) || Sanctuaries.isResident(e) || NpcCompanions.isNpcPet(e);
    }

    /** The type of an active, resident or NPC companion. */
    static PetType typeOf(Mob mob) {
        Active a = BY_ENTITY.get(mob);
        if (a != null) return a.type;
        PetType t = Sanctuaries.typeOf(mob);
        return t != null ? t : NpcCompanions.typeOf(mob);
    }

    /** Live level of an active / resident / NPC pet. */
    static int levelOf(Mob mob) {
        Active a = BY_ENTITY.get(mob);
        if (a != null) return a.level();
        return NpcCompanions.isNpcPet(mob) ? NpcCompanions.levelOf(mob) : Sanctuaries.levelOf(mob);
    }

    static Active activeOf(Entity e) {
        return BY_ENTITY.get(e);
    }

    public static ServerPlayer ownerOf(Entity e) {
        Active a = BY_ENTITY.get(e);
        return a == null ? null : a.ownerPlayer();
    }

    /** Sitting tamed pets don't follow. */
    static boolean isSitting(Mob mob) {
        return mob instanceof TamableAnimal t && t.isOrderedToSit();
    }

    /** True when the active pet's type flies. */
    static boolean isFlyer(Mob mob) {
        Active a = BY_ENTITY.get(mob);
        return a != null && a.type.flies();
    }

    /** Pet-fireballs scale with their pet's level; any other shooter keeps the mob's own damage. */
    public static float fireballDamage(Entity fireballOwner, Entity target) {
        Active a = BY_ENTITY.get(fireballOwner);
        if (a != null && target instanceof LivingEntity le)
            return PetCombat.damageAgainst(a.entity, a.type, a.level(), le);
        // -1 tells the caller to keep the mob's own fireball damage.
        return -1;
    }

    /** "45 s" under a minute, otherwise "m:ss". */
    public static String clock(int seconds) {
        // 45 gives "45 s", and 125 gives "2:05".
        return seconds < 60 ? seconds + " s"
                : String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    public static void msg(ServerPlayer p, Component text) {
        p.sendSystemMessage(Component.literal("[Pet Companions] ")
                .withStyle(ChatFormatting.GOLD).append(text));
    }

    // ---------- HUD ability status (sent to the client) ----------

    private static final Set<UUID> ABILITY_SHOWN = new HashSet<>();

    private static void sendAbility(ServerPlayer p, PetData d, PetType type) {
        String key = "";
        int remaining = 0, total = 1;
        // Every case needs an owned pet that is not fainted; anything else falls through to the
        // empty key.
        boolean ready = type != null && d.owns(type)
                && d.downTicks(type, p.level().getGameTime()) == 0; // fainted helpers show nothing
        if (ready) {
            int lvl = effectiveLevel(p, type, PetTraining.perkLevel(d.progress(type)));
            switch (type) {
                case CHICKEN -> { key = "hud.mcpets.flutter";
                    total = Perks.decayingInterval(lvl); remaining = Perks.flutterRemaining(p); }
                case PARROT -> { key = "hud.mcpets.parrot";
                    total = Perks.parrotInterval(lvl); remaining = Math.max(0, total - d.findTimer); }
                case PUFFERFISH -> { key = "hud.mcpets.puff";
                    total = Perks.puffInterval(lvl); remaining = Perks.puffRemaining(p); }
                case DOLPHIN -> { key = "hud.mcpets.treasure_sense";
                    total = Perks.treasureInterval(lvl); remaining = TreasureSense.remaining(p); }
                case AXOLOTL -> { key = "hud.mcpets.play_dead";
                    total = Perks.playDeadInterval(lvl); remaining = Perks.playDeadRemaining(p); }
                case BLAZE -> { key = "hud.mcpets.lava_rescue";
                    total = Perks.lavaRescueInterval(lvl); remaining = Perks.lavaRescueRemaining(p); }
                case WARDEN -> { key = "hud.mcpets.sonic_boom";
                    total = Perks.sonicInterval(lvl); remaining = Perks.sonicRemaining(p); }
                // Outside the End this pet shows nothing and counts as cleared.
                case ENDERMAN -> { if (p.level().dimension() == Level.END) { key = "hud.mcpets.void_rescue";
                    total = Perks.rescueInterval(lvl); remaining = Perks.rescueRemaining(p); } }
                // The gift interval is 24000 ticks, one in-game day, counted by dayTimer in
                // tickPlayer.
                case MOOSHROOM -> { key = "hud.mcpets.gift"; total = 24000;
                    remaining = Math.max(0, total - d.dayTimer); }
                default -> {}
            }
        }
        // Send an empty key once to clear the HUD, then stay quiet until there is something to show.
        if (key.isEmpty() && !ABILITY_SHOWN.remove(p.getUUID())) return;
        // A shown ability is re-sent every second so its countdown stays current. The set records
        // that one empty key must still follow once the ability goes away.
        if (!key.isEmpty()) ABILITY_SHOWN.add(p.getUUID());
        ServerPlayNetworking.send(p, new Network.AbilityPayload(key, remaining, total));
    }

    private static MutableComponent petName(PetType t) {
        return t.displayName().withStyle(t.color, ChatFormatting.BOLD);
    }

    /** Coloured display name, respecting the player's rename (each player names their own pets). */
    public static MutableComponent petName(ServerPlayer p, PetType t) {
        return label(data(p), t).withStyle(t.color, ChatFormatting.BOLD);
    }

    /** The pet's chosen name, or its species name when unnamed. */
    public static MutableComponent label(PetData d, PetType t) {
        var pr = d.progress(t);
        return pr != null && !pr.name.isEmpty() ? Component.literal(pr.name) : t.displayName();
    }

    // ---------- unlocks ----------

    /** Adds a new pet unless the guild rank blocks it; otherwise explains what is missing.
     *  Returns true only when the pet was newly acquired. */
    public static boolean unlock(ServerPlayer p, PetType type) {
        PetData d = data(p);
        if (d.owns(type)) return false;
        Guild.Rank need = Guild.neededRank(p.level().getServer(), d, type);
        if (need != null) {
            // Tell the player once per required rank.
            String key = "guild_ready:" + type.id;
            // The marker stores the rank's ordinal plus one, so the message repeats only when the
            // required rank changes. It is removed on success, so a later block notifies again.
            if (d.counter(key) != need.ordinal() + 1) {
                d.counters.put(key, need.ordinal() + 1);
                msg(p, Guild.blockedMessage(p, d, type, need, true)
                        .copy().withStyle(ChatFormatting.YELLOW));
                Network.sendState(p);
            }
            return false;
        }
        d.counters.remove("guild_ready:" + type.id);
        d.pets.put(type.id, PetData.Progress.fresh(type));
        PetUnlocks.award(p, type);
        msg(p, Component.translatable("msg.mcpets.unlocked", petName(p, type))
                .withStyle(ChatFormatting.GREEN));
        Guild.placeNew(p, type);
        p.level().playSound(null, p.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                SoundSource.PLAYERS, 0.6f, 1.4f);
        Network.sendState(p);
        return true;
    }

    // ---------- summon / dismiss ----------

    public static void summon(ServerPlayer p, PetType type) {
        PetData d = data(p);
        if (!d.owns(type)) {
            msg(p, Component.translatable("msg.mcpets.not_found").withStyle(ChatFormatting.RED));
            return;
        }
        Sanctuaries.Sanctuary home = Sanctuaries.homeOf(p, type);
        if (!Guild.callable(p, type)) {
            msg(p, home != null ? Sanctuaries.livesThere(p, type, home) : Guild.inStorageMessage(p, type));
            return;
        }
        if (home != null) Sanctuaries.leaveForSummon(p, type);
        long down = d.downTicks(type, p.level().getGameTime());
        if (down > 0) {
            // Adding 19 before dividing by 20 rounds ticks up to whole seconds: 21 ticks show as 2
            // s, and 20 ticks as 1 s.
            msg(p, Component.translatable("msg.mcpets.recovering", petName(p, type),
                    clock((int) ((down + 19) / 20))).withStyle(ChatFormatting.RED));
            return;
        }
        if (Expeditions.onExpedition(d.progress(type))) {
            long left = Expeditions.remainingTicks(p, d.progress(type));
            msg(p, (left > 0
                    ? Component.translatable("msg.mcpets.expedition.away",
                            petName(p, type), clock((int) ((left + 19) / 20)))
                    : Component.translatable("msg.mcpets.expedition.claim_first",
                            petName(p, type))).withStyle(ChatFormatting.RED));
            return;
        }
        // Lent pets are away until the loan period runs out.
        long lent = Loans.lentOutTicks(p, type);
        if (lent > 0) {
            msg(p, Component.translatable("msg.mcpets.loan.away",
                    petName(p, type), clock((int) ((lent + 19) / 20))).withStyle(ChatFormatting.RED));
            return;
        }
        if (Loans.locked(p, type)) { // an open loan offer locks the pet
            msg(p, Component.translatable("msg.mcpets.loan.offered_locked", petName(p, type))
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // The old entity is removed first so its health is stored before the new pet (or the same
        // one again) spawns from the stored value.
        removeEntity(p.getUUID());
        PetGates.forget(p.getUUID());
        d.active = type.id;
        d.last = type.id;
        d.findTimer = 0;
        d.dayTimer = 0;
        WAITING_FOR_WATER.remove(p.getUUID());
        Perks.onSummoned(p);
        Perks.apply(p, type, PetTraining.perkLevel(d.progress(type)));
        msg(p, Component.translatable("msg.mcpets.summoned", petName(p, type))
                .withStyle(ChatFormatting.GREEN)
                .append(Component.literal(" "))
                .append(PetEffects.oneLine(type, PetTraining.perkLevel(d.progress(type)))
                        .withStyle(ChatFormatting.GRAY)));
        // A water pet with no water nearby does not spawn here; tickPlayer retries once per
        // second.
        trySpawn(p, type);
        Network.sendState(p);
    }

    public static void dismiss(ServerPlayer p) {
        PetData d = data(p);
        removeEntity(p.getUUID());
        if (!d.active.isEmpty()) {
            msg(p, Component.translatable("msg.mcpets.dismissed")
                    .withStyle(ChatFormatting.YELLOW));
        }
        d.active = "";
        PetGates.forget(p.getUUID());
        WAITING_FOR_WATER.remove(p.getUUID());
        Perks.clear(p);
        Network.sendState(p);
    }

    public static void toggle(ServerPlayer p) {
        PetData d = data(p);
        if (!d.active.isEmpty()) {
            dismiss(p);
            return;
        }
        // Prefer the last summoned pet; otherwise the first pet that can be called.
        PetType last = PetType.byId(d.last);
        if (last == null || !d.owns(last)
                || Expeditions.onExpedition(d.progress(last)) || Loans.locked(p, last)
                || !Guild.callable(p, last)) {
            last = null;
            // Fainted or lent pets are not skipped here; summon reports them instead.
            for (String id : d.pets.keySet()) {
                PetType t = PetType.byId(id);
                if (t != null
                        && !Expeditions.onExpedition(d.progress(t)) && !Loans.locked(p, t)
                        && Guild.callable(p, t)) { last = t; break; }
            }
        }
        if (last != null) {
            summon(p, last);
        } else {
            msg(p, Component.translatable("msg.mcpets.no_pets").withStyle(ChatFormatting.RED));
        }
    }

    // ---------- combat mode ----------

    public static void cycleMode(ServerPlayer p) {
        setMode(p, data(p).mode.next());
    }

    public static void setMode(ServerPlayer p, PetData.Mode mode) {
        PetData d = data(p);
        d.mode = mode;
        Active a = ACTIVE.get(p.getUUID());
        if (a != null && mode == PetData.Mode.PASSIVE) {
            a.entity.setTarget(null);
        }
        msg(p, Component.translatable("msg.mcpets.mode",
                        mode.displayName().withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                        mode.hint().withStyle(ChatFormatting.GRAY))
                .withStyle(ChatFormatting.YELLOW));
        Network.sendState(p);
    }

    /** Toggles roaming and resets the active pet's roam state. */
    public static void toggleRoam(ServerPlayer p) {
        PetData d = data(p);
        d.roam = !d.roam;
        Active a = ACTIVE.get(p.getUUID());
        if (a != null) PetRoam.reset(a.entity);
        msg(p, Component.translatable(d.roam ? "msg.mcpets.roam.on" : "msg.mcpets.roam.off")
                .withStyle(ChatFormatting.YELLOW));
        Network.sendState(p);
    }

    // ---------- rename ----------

    public static final int MAX_NAME = 32;

    /** Each player names their own pets; empty clears it back to the species name. */
    public static void rename(ServerPlayer p, PetType type, String name) {
        PetData d = data(p);
        if (!d.owns(type)) {
            msg(p, Component.translatable("msg.mcpets.not_found").withStyle(ChatFormatting.RED));
            return;
        }
        // The name is stripped before truncation, so only the first 32 UTF-16 chars of the
        // stripped text are kept.
        String clean = name == null ? "" : name.strip();
        if (clean.length() > MAX_NAME) clean = clean.substring(0, MAX_NAME);
        var before = petName(p, type); // old display name, for the confirmation message
        d.progress(type).name = clean;
        if (clean.isEmpty()) {
            msg(p, Component.translatable("msg.mcpets.name_reset", before)
                    .withStyle(ChatFormatting.YELLOW));
        } else {
            msg(p, Component.translatable("msg.mcpets.renamed", before, petName(p, type))
                    .withStyle(ChatFormatting.GREEN));
        }
        // Only the active pet's entity carries the name tag.
        if (type == d.activeType()) refreshPetSide(p, type, d.progress(type).lvl);
        Network.sendState(p);
    }

    // ---------- look swap ----------

    /** Swap the pet's look to one it has unlocked: re-spawn with the new model. */
    public static void setSkin(ServerPlayer p, PetType type, String skin) {
        PetData d = data(p);
        PetData.Progress pr = d.progress(type);
        if (pr == null || !PetSkins.exists(type, skin) || !pr.hasSkin(type, skin)) return;
        // The default skin is stored as an empty string.
        pr.skin = skin.equals(PetSkins.defaultSkin(type)) ? "" : skin;
        msg(p, Component.translatable("msg.mcpets.skin.changed", petName(p, type),
                        Component.translatable(PetSkins.key(skin)).withStyle(ChatFormatting.GOLD))
                .withStyle(ChatFormatting.GREEN));
        Active a = ACTIVE.get(p.getUUID());
        if (a != null && a.type == type) { // a resting pet just picks up the look on next call
            // The respawn goes through stored health, so the new look keeps the old health. A
            // water pet with no water nearby stays out of sight until tickPlayer finds water.
            removeEntity(p.getUUID());
            trySpawn(p, type);
        }
        Network.sendState(p);
    }

    /** Type id and skin of a pet entity's non-default look, or null. */
    public static String[] skinOf(Entity e) {
        Active a = BY_ENTITY.get(e);
        ServerPlayer owner = a == null ? null : a.ownerPlayer();
        if (owner == null) return null;
        String skin = data(owner).progress(a.type).currentSkin(a.type);
        return skin.equals(PetSkins.defaultSkin(a.type)) ? null : new String[] { a.type.id, skin };
    }

    /** Colour tint of a pet entity's current skin, or -1 without an owner online. */
    public static int tintOf(Entity e) {
        Active a = BY_ENTITY.get(e);
        ServerPlayer owner = a == null ? null : a.ownerPlayer();
        if (owner == null) return -1;
        return PetSkins.tint(data(owner).progress(a.type).currentSkin(a.type));
    }

    // ---------- talent crystal ----------

    /** Right-clicking a pet with a talent crystal only points the owner to the altar. */
    public static InteractionResult useTalentCrystal(ServerPlayer p, Mob mob, ItemStack stack) {
        Active a = BY_ENTITY.get(mob);
        if (a == null || !a.owner.equals(p.getUUID())) {
            p.sendOverlayMessage(
                    Component.translatable("msg.mcpets.not_your_pet").withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        p.sendOverlayMessage(Component.translatable("msg.mcpets.crystal.need_altar")
                .withStyle(ChatFormatting.YELLOW));
        return InteractionResult.FAIL;
    }

    // ---------- name tag ----------

    /** A named tag on one of your pets renames it. */
    public static InteractionResult useNameTag(ServerPlayer p, Mob mob, ItemStack stack) {
        Active a = BY_ENTITY.get(mob);
        if (a == null || !a.owner.equals(p.getUUID())) {
            p.sendOverlayMessage(
                    Component.translatable("msg.mcpets.not_your_pet").withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        Component custom = stack.get(DataComponents.CUSTOM_NAME);
        if (custom == null || custom.getString().isBlank()) {
            // A blank tag clears the name and is not used up.
            if (!data(p).progress(a.type).name.isEmpty()) rename(p, a.type, "");
            return InteractionResult.SUCCESS;
        }
        rename(p, a.type, custom.getString());
        // Creative players keep the tag; a blank tag is never used up.
        if (!p.isCreative()) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }

    // ---------- admin ----------

    public static void lock(ServerPlayer p, PetType type) {
        PetData d = data(p);
        // Dismissed while the progress still exists, so the entity, perks and stored health are
        // handled before the pet is removed.
        if (type.id.equals(d.active)) dismiss(p);
        d.pets.remove(type.id);
        Guild.forget(d, type);
        PetUnlocks.revoke(p, type);
        Network.sendState(p);
    }

    /** Admin: set a pet's level with fresh progress, adding the pet if it is missing. */
    public static void setLevel(ServerPlayer p, PetType type, int lvl) {
        PetData d = data(p);
        boolean added = !d.owns(type);
        PetData.Progress pr = d.pets.computeIfAbsent(type.id, k -> PetData.Progress.fresh(type));
        if (added) Guild.placeNew(p, type);
        // Clamped to 1..100, so 0 becomes 1 and 150 becomes 100.
        pr.lvl = Math.max(1, Math.min(PetData.MAX_LEVEL, lvl));
        pr.exp = 0;
        pr.next = PetData.Progress.nextFor(type, pr.lvl);
        pr.gate = PetData.Progress.grandfathered(pr.lvl);
        pr.tasks.clear();
        PetGates.forget(p.getUUID()); // re-evaluate the open gate promptly
        if (type == d.activeType()) onLevelChanged(p, type, pr.lvl);
        Network.sendState(p);
    }

    /** A mob pet was knocked out: an active pet faints and recovers after a delay, while
     *  sanctuary residents and NPC companions are handled by their own managers. */
    public static void onPetFallen(Mob mob, DamageSource source) {
        // Sanctuary residents and NPC companions are handled by their own managers and never reach
        // the active-pet bookkeeping.
        if (Sanctuaries.onFallen(mob)) return;
        if (NpcCompanions.onFallen(mob)) return;
        Active a = BY_ENTITY.get(mob);
        if (a == null) { mob.discard(); return; } // unknown companion never lingers
        ServerPlayer p = a.ownerPlayer();
        // The plain pet name is set before the death message is read below, so the message names
        // the pet without the "[Player] ... Lvl" label.
        mob.setCustomName(p == null ? petName(a.type) : petName(p, a.type));
        Component cause = mob.getCombatTracker().getDeathMessage(); // captured before the discard
        if (mob.level() instanceof ServerLevel level) { // little "fainting" puff
            level.sendParticles(ParticleTypes.POOF, mob.getX(), mob.getY(0.5), mob.getZ(),
                    20, 0.3, 0.3, 0.3, 0.02);
            level.playSound(null, mob.blockPosition(), SoundEvents.PLAYER_DEATH, SoundSource.NEUTRAL,
                    0.6f, 1.6f);
        }
        // The maps are cleared directly rather than through removeEntity, so the dying pet's
        // health is not stored; the line below sets it to full instead.
        ACTIVE.remove(a.owner);
        BY_ENTITY.remove(a.entity);
        AllayCollect.release(a.entity, p);
        if (!a.entity.isRemoved()) a.entity.discard();
        // With the owner offline, no recovery time is recorded and the pet may be called again
        // straight away.
        if (p == null) return;
        PetData d = data(p);
        // Resetting hpTime to 0 makes storedHealth treat the pet as fully healed, so after
        // recovery it comes back at full health.
        if (d.owns(a.type)) { d.progress(a.type).hp = 1f; d.progress(a.type).hpTime = 0; } // whole again
        // An unowned type recovers at level 0.
        int recovery = PetCombat.recoveryTicks(a.type, d.owns(a.type) ? d.progress(a.type).lvl : 0);
        d.down.put(a.type.id, p.level().getGameTime() + recovery);
        Perks.clear(p);
        // The recovery time is rounded down to whole seconds here, while summon rounds its
        // countdowns up.
        msg(p, Component.translatable("msg.mcpets.fallen", cause, clock(recovery / 20))
                .withStyle(ChatFormatting.RED));
        Network.sendState(p);
    }

    // ---------- spawn / despawn ----------

    private static void trySpawn(ServerPlayer p, PetType type) {
        Vec3 pos;
        if (type.mode == PetType.Mode.WATER) {
            // The water search covers 8 blocks around the player horizontally, from 5 below to 3
            // above.
            BlockPos w = playerInWater(p) ? p.blockPosition() : findWater(p, 8);
            if (w == null) {
                // put returns null only the first time, so the wait message is sent once until
                // water is found or the wait is cleared.
                if (WAITING_FOR_WATER.put(p.getUUID(), Boolean.TRUE) == null) {
                    msg(p, Component.translatable("msg.mcpets.water_wait", petName(p, type))
                            .withStyle(ChatFormatting.YELLOW));
                }
                return;
            }
            WAITING_FOR_WATER.remove(p.getUUID());
            pos = Vec3.atBottomCenterOf(w);
        } else {
            pos = p.position().add(0, type.mode == PetType.Mode.FLY ? 1.5 : 0, 0);
        }
        spawn(p, type, pos);
    }

    /** The player is in water, or rides something that is in or over water. */
    static boolean playerInWater(ServerPlayer p) {
        if (p.isInWater() || p.isUnderWater()) return true;
        Entity v = p.getVehicle();
        return v != null && (v.isInWater()
                || p.level().getFluidState(v.blockPosition().below()).is(FluidTags.WATER));
    }

    /** Nearest water block around the player (roughly at their level). */
    static BlockPos findWater(ServerPlayer p, int r) {
        ServerLevel level = p.level();
        BlockPos c = p.blockPosition();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // For r = 8 this scans 17 x 9 x 17 = 2601 blocks. Ties keep the first block found, since
        // only a strictly closer one replaces it.
        for (BlockPos b : BlockPos.betweenClosed(c.offset(-r, -5, -r), c.offset(r, 3, r))) {
            if (!level.getFluidState(b).is(FluidTags.WATER)) continue;
            double d = b.distSqr(c);
            if (d < bestD) {
                bestD = d;
                // betweenClosed hands out one reused mutable position, so the best one has to be
                // copied.
                best = b.immutable();
            }
        }
        return best;
    }

    private static void spawn(ServerPlayer p, PetType type, Vec3 pos) {
        ServerLevel level = p.level();
        // A type whose entity is not a Mob is discarded and nothing is tracked.
        Entity raw = type.entityType.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (!(raw instanceof Mob mob)) {
            if (raw != null) raw.discard();
            return;
        }
        int lvl = data(p).progress(type).lvl;
        mob.snapTo(pos.x, pos.y, pos.z, p.getYRot(), 0);
        prepare(mob, type);
        if (mob instanceof TamableAnimal tam) {
            tam.setOwner(p);
            tam.setOrderedToSit(false);
            tam.setInSittingPose(false);
        }
        Active a = new Active(p.getUUID(), type, mob, level.getServer());
        // Both maps are filled before addFreshEntity, so onEntityLoad sees a known pet instead of
        // queuing it as a stray. They are also filled before refreshPetSide, which looks the pet
        // up in ACTIVE.
        ACTIVE.put(p.getUUID(), a);
        BY_ENTITY.put(mob, a);
        if (type.mode == PetType.Mode.WATER) Network.sendState(p); // swimming overlay appears immediately
        PetSkins.apply(mob, type, data(p).progress(type).currentSkin(type)); // the worn look
        PetAi.setup(mob, type);
        // Stats go on before health is set, so the stored fraction is taken of the level-scaled
        // max health.
        applyStats(p, mob, type, lvl);
        // A returning pet comes back at its stored health, healed for the time it was away.
        mob.setHealth(Math.max(1f, mob.getMaxHealth() * storedHealth(p, type, mob.getMaxHealth())));
        level.addFreshEntity(mob);
        refreshPetSide(p, type, lvl);
    }

    static void prepare(Mob mob, PetType type) {
        mob.addTag(PET_TAG);
        mob.setPersistenceRequired();
        mob.setSilent(true);
        mob.setCanPickUpLoot(false);
        mob.setCustomNameVisible(true);
        // A positive type scale takes priority over any baby or size form below.
        if (type.scale > 0) {
            base(mob, Attributes.SCALE, type.scale);
        } else if (mob instanceof AgeableMob ageable) {
            // -24000 is one in-game day of baby age; the lock keeps it from counting up to adult.
            ageable.setAge(-24000);
            ((AgeableMobAccess) ageable).mcpets$setAgeLocked(true);
        } else if (mob instanceof Zombie z) {
            z.setBaby(true);
        } else if (mob instanceof PiglinBrute) {
            base(mob, Attributes.SCALE, 0.5); // brutes can't be babies — halve them instead
        } else if (mob instanceof Slime s) {
            s.setSize(1, true);
        }
        // Pufferfish start deflated.
        if (mob instanceof Pufferfish pf) pf.setPuffState(0);
        // Tamed, and never sitting when it appears.
        if (mob instanceof TamableAnimal tam) {
            tam.setTame(true, true);
            tam.setOrderedToSit(false);
            tam.setInSittingPose(false);
        }
    }

    /** The stored health as a fraction of max, healed by healPerPulse for every 60 ticks the
     *  pet has been away. No stored time means full health. */
    private static float storedHealth(ServerPlayer p, PetType type, float max) {
        PetData.Progress pr = data(p).progress(type);
        if (pr == null) return 1f;
        long now = p.level().getGameTime();
        // A stored time of zero or less, or one not yet reached by the game clock, counts as an
        // endless absence, so the pet returns at full health. For example, 600 ticks away with 2
        // health per pulse and a max of 20 gives 600 / 60 * 2 / 20 = 1.0 extra, which is full
        // health from any stored fraction.
        long away = pr.hpTime <= 0 || now < pr.hpTime ? Long.MAX_VALUE / 4 : now - pr.hpTime;
        double healed = away / 60.0 * healPerPulse(type) / max;
        return (float) Math.min(1.0, pr.hp + healed);
    }

    private static void base(Mob mob, Holder<Attribute> a, double v) {
        AttributeInstance inst = mob.getAttribute(a);
        if (inst != null) inst.setBaseValue(v);
    }

    /** Level-scaled combat stats with the pet's training percents. */
    private static void applyStats(ServerPlayer p, Mob mob, PetType type, int lvl) {
        var pr = data(p).progress(type);
        applyStats(mob, type, lvl, PetTraining.percent(pr, 0), PetTraining.percent(pr, 1));
    }

    /** The same stats from explicit training percents. */
    static void applyStats(Mob mob, PetType type, int lvl, int vit, int kraft) {
        // A malus of -1 makes the pathfinder never use that node type, while 16 only avoids it
        // strongly.
        mob.setPathfindingMalus(PathType.DAMAGE_CAUTIOUS, -1f);
        boolean flyer = type.flies();
        mob.setPathfindingMalus(PathType.DAMAGING_IN_NEIGHBOR, flyer ? -1f : 16f);
        // Fire-immune mobs keep their own malus for fire next to the path.
        if (!mob.fireImmune()) {
            mob.setPathfindingMalus(PathType.FIRE_IN_NEIGHBOR, flyer ? -1f : 16f);
        }
        // Flyers that can burn never path through lava, fire or damaging blocks.
        if (type.flies() && !mob.fireImmune()) {
            for (PathType pt : new PathType[] { PathType.LAVA, PathType.FIRE, PathType.DAMAGING })
                mob.setPathfindingMalus(pt,-1f);
        }
        base(mob, Attributes.MAX_HEALTH, PetCombat.maxHealth(type, lvl, vit));
        base(mob, Attributes.ATTACK_DAMAGE, PetCombat.baseDamage(type, lvl, kraft));
        if (type == PetType.TURTLE) base(mob, Attributes.MOVEMENT_SPEED, 0.30);
        // Keeps current health within the max when a level or training change lowers it.
        if (mob.getHealth() > mob.getMaxHealth()) mob.setHealth(mob.getMaxHealth());
    }

    /** Re-labels the active pet, re-applies its stats and refreshes a villager pet's trades.
     *  No-op without an active pet entity. */
    private static void refreshPetSide(ServerPlayer p, PetType type, int lvl) {
        Active a = ACTIVE.get(p.getUUID());
        if (a == null) return; // no active pet entity
        Mob mob = a.entity;
        // "[Player] Name Lvl 12"
        var name = Component.literal("[").withStyle(type.color)
                .append(p.getName().copy().withStyle(ChatFormatting.WHITE))
                .append(Component.literal("] ").withStyle(type.color))
                .append(label(data(p), type).withStyle(type.color))
                .append(Component.literal(" Lvl " + lvl).withStyle(type.color));
        mob.setCustomName(name);
        applyStats(p, mob, type, lvl);
        // A villager with a trade screen open keeps its current offers; they are refreshed on the
        // next call after trading.
        if (type == PetType.VILLAGER
                && mob instanceof Villager v
                && !v.isTrading()) {
            String skin = data(p).progress(type).skin;
            var offers = VillagerTrades.offers(p, lvl, skin.isEmpty() ? PetSkins.defaultSkin(type) : skin);
            Perks.applyVillagerDiscount(p, offers);
            v.setOffers(offers);
        }
    }

    // ---------- hazard evasion ----------

    /** Burning while touching fire, magma, a campfire or lava. */
    private static boolean burningAtHazard(Mob pet) {
        if (pet.isOnFire() && !pet.fireImmune()) {
            return pet.level().getBlockStatesIfLoaded(pet.getBoundingBox().inflate(0.5))
                    .anyMatch(st -> st.is(BlockTags.FIRE)
                            || st.is(Blocks.MAGMA_BLOCK)
                            || st.is(BlockTags.CAMPFIRES)
                            || st.getFluidState().is(FluidTags.LAVA));
        }
        return false;
    }

    /** A grounded pet standing on a cactus. */
    private static boolean standingOnCactus(Mob pet) {
        return pet.onGround() && pet.level()
                .getBlockState(BlockPos.containing(pet.getX(), pet.getY() - 0.1, pet.getZ()))
                .is(Blocks.CACTUS);
    }

    /** Per-tick steering for flyers that can burn: push away from fire, magma, campfires,
     *  cactus and lava in the box swept by the current movement. */
    private static void keepFlyerOffHazards(Mob pet) {
        // The box is stretched along the current motion so hazards the pet is about to enter are
        // found, not only those it already touches.
        AABB box = pet.getBoundingBox().expandTowards(pet.getDeltaMovement()).inflate(0.3);
        Vec3 center = pet.getBoundingBox().getCenter();
        Vec3 away = Vec3.ZERO;
        boolean near = false;
        // Sum the horizontal directions away from every hazard cell in reach.
        for (BlockPos b : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            BlockState st = pet.level().getBlockState(b);
            if (!st.is(BlockTags.FIRE) && !st.is(Blocks.MAGMA_BLOCK)
                    && !st.is(BlockTags.CAMPFIRES) && !st.is(Blocks.CACTUS)
                    && !st.getFluidState().is(FluidTags.LAVA)) continue;
            near = true;
            // Only the horizontal part is kept, so evasion sideways never pulls the pet down into
            // a hazard.
            Vec3 off = center.subtract(Vec3.atCenterOf(b)).multiply(1, 0, 1);
            // A hazard cell straight below the centre gives no sideways direction and is skipped,
            // which avoids normalising a zero vector.
            if (off.lengthSqr() > 1e-4) away = away.add(off.normalize());
        }
        if (!near) return;
        pet.getNavigation().stop(); // stop the path that leads into the hazard
        Vec3 v = pet.getDeltaMovement();
        Vec3 side = away.lengthSqr() > 1e-4
                ? away.normalize().scale(0.15)
                : new Vec3(v.x * 0.5, 0, v.z * 0.5); // no clear direction: slow down
        // Keep at least a slight climb while evading.
        pet.setDeltaMovement(side.x, Math.max(v.y, 0.12), side.z);
    }

    private static void removeEntity(UUID owner) {
        Active a = ACTIVE.remove(owner);
        if (a == null) return;
        BY_ENTITY.remove(a.entity);
        AllayCollect.release(a.entity, a.ownerPlayer());
        // Health is stored before the discard, while the entity still has its health and the owner
        // can still be found.
        storeHealth(a);
        if (!a.entity.isRemoved()) a.entity.discard();
    }

    /** Remember the pet's health fraction so healing continues across dismissals. */
    private static void storeHealth(Active a) {
        ServerPlayer p = a.ownerPlayer();
        if (p == null || a.entity.getMaxHealth() <= 0 || a.entity.getHealth() <= 0) return;
        PetData d = data(p);
        if (!d.owns(a.type)) return;
        var pr = d.progress(a.type);
        pr.hp = Math.min(1f, a.entity.getHealth() / a.entity.getMaxHealth());
        pr.hpTime = p.level().getGameTime(); // healing resumes from now
    }

    /** Same as storeHealth, for an owner passed in directly. */
    private static void storeHealthFor(Active a, ServerPlayer p) {
        // Takes the owner directly because storeHealth stops when ownerPlayer() finds nobody.
        if (a.entity.getMaxHealth() <= 0 || a.entity.getHealth() <= 0) return;
        PetData d = data(p);
        if (!d.owns(a.type)) return;
        var pr = d.progress(a.type);
        pr.hp = Math.min(1f, a.entity.getHealth() / a.entity.getMaxHealth());
        pr.hpTime = p.level().getGameTime();
    }

    /** Health a pet regains per out-of-combat heal pulse. */
    static float healPerPulse(PetType type) {
        return (float) type.healthFactor();
    }

    public static final double PASSIVE_SHARE = 1.0; // share of collected XP the pet gets
    public static final int TRANSFER_RATE = 2; // pet XP per player XP point

    // ---------- lifecycle ----------

    /** Stamp the damage moment — drives the 5s "nobody is hitting it" heal gate. */
    public static void onPetDamaged(Entity e, float damage) {
        Active a = BY_ENTITY.get(e);
        if (a == null) return;
        a.lastHurt = a.entity.tickCount;
        // Damage taken counts as training.
        ServerPlayer owner = a.ownerPlayer();
        if (owner != null && a.entity.isAlive()) PetTraining.onPetHurt(owner, damage);
    }

    // ---------- strength ----------

    /** 1 + the pet's strength training percent; non-active pets ask the sanctuaries. */
    static double strengthFactor(Mob pet) {
        Active a = BY_ENTITY.get(pet);
        if (a == null) return Sanctuaries.strengthFactor(pet);
        ServerPlayer owner = a.ownerPlayer();
        return owner == null ? 1.0
                : 1.0 + PetTraining.percent(data(owner).progress(a.type), 1) / 100.0;
    }

    /** Re-applies perks and stats after training changed the pet. */
    public static void refreshAfterTraining(ServerPlayer p, PetType type) {
        onLevelChanged(p, type, data(p).progress(type).lvl);
        Network.sendState(p);
    }

    /** Announces a level gained on an expedition. */
    static void afterExpeditionLevelUp(ServerPlayer p, PetType type, PetData.Progress pr) {
        msg(p, Component.translatable("msg.mcpets.level_up", petName(p, type), pr.lvl)
                .withStyle(ChatFormatting.GREEN));
        if (pr.sealed()) msg(p, Component.translatable("msg.mcpets.sealed",
                petName(p, type), pr.lvl / 10).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Water pets give half their perk level while no pet entity is out. */
    public static int effectiveLevel(ServerPlayer p, PetType type, int perkLevel) {
        // Integer division: perk level 7 gives 3 while the water pet is not out.
        return type.mode == PetType.Mode.WATER && !ACTIVE.containsKey(p.getUUID()) ? perkLevel / 2 : perkLevel;
    }

    // ---------- sleep ----------

    /** Sleeping through the night ends every pet's recovery. */
    public static void onSleptThroughNight(ServerPlayer p) {
        PetData d = data(p);
        long now = p.level().getGameTime();
        boolean any = d.down.values().stream().anyMatch(until -> until > now);
        if (!any) return;
        // An end time of 1 is already past for any later game time, so every pet counts as
        // recovered. Active pets are announced by tickPlayer and the others are dropped on the
        // next second.
        d.down.replaceAll((id, until) -> Math.min(until, 1L)); // up and ready
        msg(p, Component.translatable("msg.mcpets.slept_recovered")
                .withStyle(ChatFormatting.GREEN));
        Network.sendState(p);
    }

    // ---------- tasks support ----------

    /** A pet counts as present for tasks when its entity is out, or when it is the active
     *  water pet, not recovering and not on an expedition. */
    public static boolean presentForTasks(ServerPlayer p, PetType t) {
        if (activeEntity(p) != null) return true;
        PetData d = data(p);
        return t != null && t.mode == PetType.Mode.WATER && t == d.activeType()
                && d.downTicks(t, p.level().getGameTime()) == 0
                && !Expeditions.onExpedition(d.progress(t));
    }

    /** The live entity of this player's active pet — null in any other state,
     *  including expedition, because a pet that is away has no live body. */
    public static Mob activeEntity(ServerPlayer p) {
        Active a = ACTIVE.get(p.getUUID());
        return a == null ? null : a.entity;
    }

    // ---------- stray pets ----------
    // Pet-tagged mobs the mod no longer tracks are removed: on entity load via the next tick,
    // and by a full scan of every level every 200 ticks.

    private static final List<Entity> STRAYS = new ArrayList<>();

    /** Remember an untracked pet seen loading; the next tick removes it. */
    public static void onEntityLoad(Entity e) {
        if (!isPet(e) || isKnownPet(e)) return;
        STRAYS.add(e);
    }

    /** Removes the loaded strays, and every 200 ticks any untracked pet in any level. */
    private static void removeStrays(MinecraftServer server) {
        // isKnownPet is checked again, since a pet queued at load may have been registered before
        // this tick.
        for (Entity e : STRAYS) {
            if (!e.isRemoved() && !isKnownPet(e)) e.discard();
        }
        STRAYS.clear();
        if (server.getTickCount() % 200 != 0) return;
        for (ServerLevel level : server.getAllLevels()) {
            // Strays are collected first and discarded afterwards, so the entity collection is not
            // changed while it is being iterated.
            List<Entity> found = new ArrayList<>();
            for (Entity e : level.getAllEntities()) {
                if (isPet(e) && !isKnownPet(e)) found.add(e);
            }
            for (Entity e : found) e.discard();
        }
    }

    public static void onDisconnect(ServerPlayer p) {
        SOUND_VOLUME.remove(p.getUUID());
        Active leaving = ACTIVE.get(p.getUUID()); // store health BEFORE the entity despawns
        // Health is stored here with the leaving player passed in; removeEntity then discards the
        // entity.
        if (leaving != null) storeHealthFor(leaving, p);
        removeEntity(p.getUUID());
        Perks.forget(p.getUUID());
        SwimTracker.forget(p.getUUID());
        PetGates.forget(p.getUUID());
        PetTraining.forget(p.getUUID());
        Expeditions.forget(p.getUUID());
        WAITING_FOR_WATER.remove(p.getUUID());
        ABILITY_SHOWN.remove(p.getUUID());
        PetCombat.forget(p.getUUID());
        VillagerTrades.forget(p.getUUID());
        ModVillagers.forgetSeer(p.getUUID());
        ExpeditionLeader.forget(p.getUUID());
    }

    public static void onServerStopping() {
        for (Active a : ACTIVE.values()) a.entity.discard();
        ACTIVE.clear();
        BY_ENTITY.clear();
        WAITING_FOR_WATER.clear();
        Perks.clearAll();
        BrewTracker.clearAll();
        PetUnlocks.clearAll();
    }

    public static void onRespawn(ServerPlayer p) {
        removeEntity(p.getUUID());
        applyPerksIfReady(p);
    }

    /** Restores guild, sanctuary, levels, perks and unlocks after login. */
    public static void onJoin(ServerPlayer p) {
        Guild.ensure(p);
        Sanctuaries.refresh(p);
        settleLevels(p); // announce levels settled since the last login
        applyPerksIfReady(p);
        // Award unlocks for every pet already owned.
        for (PetType t : PetType.ALL) if (data(p).owns(t)) PetUnlocks.award(p, t);
        PetUnlocks.check(p);
        PetAdvancements.check(p);
    }

    private static void applyPerksIfReady(ServerPlayer p) {
        PetData d = data(p);
        PetType t = d.activeType();
        if (t != null && d.owns(t) && d.downTicks(t, p.level().getGameTime()) == 0) {
            Perks.apply(p, t, PetTraining.perkLevel(d.progress(t)));
        } else {
            Perks.clear(p);
        }
    }

    // ---------- master tick ----------

    public static void tick(MinecraftServer server) {
        removeStrays(server);
        Iterator<Map.Entry<UUID, Active>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Active> e = it.next();
            Active a = e.getValue();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            // Drops pets whose owner went offline or whose entity is gone, keeping both maps in
            // step; the iterator's remove keeps this loop valid.
            if (p == null || a.entity.isRemoved()) {
                if (!a.entity.isRemoved()) a.entity.discard();
                BY_ENTITY.remove(a.entity);
                AllayCollect.release(a.entity, null);
                it.remove();
            }
        }
        // second is true every 20 server ticks; unlock and gate checks run every 60.
        boolean second = server.getTickCount() % 20 == 0;
        boolean unlockCheck = server.getTickCount() % 60 == 0;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (unlockCheck) {
                PetUnlocks.check(p);
                PetGates.tick(p); // auto-evaluate open gates
            }
            tickPlayer(p, second);
        }
    }

    private static void tickPlayer(ServerPlayer p, boolean second) {
        PetData d = data(p);
        PetType type = d.activeType();

        if (second) {
            // Level and XP gains only mark the player dirty, so state is synced at most once per
            // second from here.
            if (XP_DIRTY.remove(p.getUUID())) Network.sendState(p); // XP gained since the last sync
            long t0 = p.level().getGameTime();
            // Expired recoveries of non-active pets are dropped here quietly; the active pet's
            // entry is kept so the block below can announce its recovery and re-apply its perks.
            d.down.entrySet().removeIf(e -> e.getValue() <= t0 && !e.getKey().equals(d.active));
            SwimTracker.everySecond(p);
            Perks.noteActivity(p);
            sendAbility(p, d, type);
            Expeditions.everySecond(p);
            // The window is 20 ticks wide and this runs every 20 ticks, so one call in every 100
            // ticks lands in it.
            if (p.tickCount % 100 < 20) PetAdvancements.check(p); // ~every 5s
            PetTraining.everySecond(p);
        }

        if (type == null || !d.owns(type) || p.isSpectator() || !p.isAlive()) {
            if (ACTIVE.containsKey(p.getUUID())) removeEntity(p.getUUID());
            return;
        }
        int lvl = d.progress(type).lvl;
        int plvl = effectiveLevel(p, type, PetTraining.perkLevel(d.progress(type)));

        // fainted? wait out the recovery, then come back
        long now = p.level().getGameTime();
        Long until = d.down.get(type.id);
        if (until != null) {
            // While recovering, nothing else runs for this pet, including perks, spawning and
            // healing.
            if (now < until) {
                return;
            }
            d.down.remove(type.id);
            Perks.apply(p, type, PetTraining.perkLevel(d.progress(type)));
            msg(p, Component.translatable("msg.mcpets.recovered", petName(p, type))
                    .withStyle(ChatFormatting.GREEN));
            Network.sendState(p);
        }
        Perks.everyTick(p, type, plvl);

        // type or dimension changed, or the water pet wandered too far
        Active a = ACTIVE.get(p.getUUID());
        boolean water = type.mode == PetType.Mode.WATER;
        // A type change, a dimension change, or a water pet more than 32 blocks away removes the
        // entity; a new one is spawned below.
        if (a != null && (a.type != type || a.entity.level() != p.level()
                || water && a.entity.distanceTo(p) > WATER_LEASH)) {
            // The retreat message is only for a water pet left behind in the same level, not for a
            // dimension change.
            if (water && a.entity.level() == p.level()) {
                msg(p, Component.translatable("msg.mcpets.retreat", petName(p, type))
                        .withStyle(ChatFormatting.YELLOW));
            }
            removeEntity(p.getUUID());
            if (water) Network.sendState(p);
            a = null;
        }
        if (a == null) {
            // Spawning is attempted only on second ticks, so a water pet waiting for water retries
            // once per second.
            if (!second) return;
            trySpawn(p, type);
            a = ACTIVE.get(p.getUUID());
            if (a == null) return; // no water around yet
        }
        Mob pet = a.entity;
        // A pet never stays angry at a player.
        if (pet instanceof NeutralMob n
                && n.getPersistentAngerTarget() != null
                && EntityReference.getLivingEntity(n.getPersistentAngerTarget(), p.level())
                        instanceof Player) n.stopBeingAngry();
        // Pet anger at a player is cleared above before the AI runs.
        PetAi.brainTick(pet, type, lvl, p, water);
        // Land pets stuck in lava, freezing, burning at a hazard or standing on a cactus
        // teleport back to the owner.
        if (!water && (pet.isInLava() && !pet.fireImmune()
                || pet.getTicksFrozen() > 40 || burningAtHazard(pet) || standingOnCactus(pet))
                && pet.level() == p.level()
                && PetGoals.teleportNear(pet, p)) { pet.setTicksFrozen(0); pet.clearFire(); }
        // The teleport above applies only when the move succeeds; frozen ticks and fire are
        // cleared only then.
        if (type.flies() && !pet.fireImmune() && pet.level() == p.level()) {
            keepFlyerOffHazards(pet);
        }
        // Tamed pets that strayed too far teleport back, unless sitting or under orders.
        double tamedTp = PetRoam.enabled(p) ? 32.0 : 24;
        // Distances are compared squared: 24 blocks is 576, and 32 blocks is 1024 while roaming.
        if (type.mode == PetType.Mode.TAMED && !isSitting(pet) && PetCombat.order(p) == null
                && pet.distanceToSqr(p) > tamedTp * tamedTp) {
            PetGoals.teleportNear(pet, p);
        }
        // A zombie pet only keeps burning in lava.
        if (type == PetType.ZOMBIE && pet.isOnFire() && !pet.isInLava()) pet.clearFire();

        // Continuous passives — independent of the 1 Hz periodic below.
        switch (type) {
            case PARROT -> {
                // findTimer counts ticks only while perks are active; the HUD shows the interval
                // minus this value.
                if (Perks.isActive(p) && ++d.findTimer >= Perks.parrotInterval(plvl)) {
                    d.findTimer = 0;
                    parrotFind(p, plvl);
                }
            }
            case MOOSHROOM -> {
                // Daily gift.
                if (Perks.isActive(p) && ++d.dayTimer >= 24000) {
                    // The gift comes after 24000 active ticks, one in-game day.
                    d.dayTimer = 0;
                    Perks.dailyGift(p, type, plvl);
                }
            }
            default -> {}
        }

        // state-machine nudges
        if (a.flip > 0) slimeFlip(a);

        if (second) {
            Perks.everySecond(p, type, plvl);
            a.periodicWait -= 20;
            if (a.periodicWait <= 0) {
                int next = Perks.periodic(p, type, plvl);
                // A periodic perk that returns 0 or less is never called again for this entity; a
                // new entity starts over at 20.
                a.periodicWait = next > 0 ? next : Integer.MAX_VALUE;
            }
            // slimeCheck rises once per second, so the slime-chunk test runs every 2 seconds.
            if (type == PetType.SLIME && ++a.slimeCheck >= 2) {
                a.slimeCheck = 0;
                slimeChunk(p, a);
            }
            // Heal out of combat after 5 s without damage.
            if (PetCombat.targetOf(pet) == null
                    && pet.tickCount - a.lastHurt > 100
                    && pet.tickCount % 60 < 20) {
                // Runs only on second ticks. The 20-tick window in every 60 ticks catches exactly
                // one of those calls, so this heals about once per 60 ticks, the pulse rate
                // storedHealth assumes. 100 ticks is the 5 s without damage.
                pet.heal(healPerPulse(type));
            }
            tickSound(a);
        }
    }

    // ---------- XP sharing ----------

    private static final Set<UUID> XP_DIRTY = new HashSet<>(); // had gains but no state sync yet

    /** Player collected XP: share it with the active pet and the sanctuary pets. */
    public static void onXpCollected(ServerPlayer p, int amount) {
        if (amount <= 0 || !Perks.isActive(p)) return;
        PetData d = data(p);
        PetType type = d.activeType();
        if (type == null || !d.owns(type) || d.downTicks(type, p.level().getGameTime()) > 0) return;
        PetData.Progress pr = d.progress(type);
        if (pr.lvl >= PetData.MAX_LEVEL || pr.sealed()) return;
        // With PASSIVE_SHARE at 1.0, the pet gets exactly the collected amount.
        int gain = (int) Math.round(amount * PASSIVE_SHARE);
        if (gain <= 0) return;
        int ups = pr.addExp(type, gain);
        if (ups > 0) announceLevel(p, type, pr);
        // Sanctuary pets share only when the active pet took a gain; a pet that is fainted, maxed
        // or sealed returns early and they get nothing.
        Sanctuaries.shareExp(p, gain);
        XP_DIRTY.add(p.getUUID()); // synced on the next second
    }

    /** Moves the player's vanilla XP to the pet at TRANSFER_RATE pet points per player point.
     *  toNextLevel=true  -> just enough for the pet's next level.
     *  toNextLevel=false -> one player level's worth (all points below level 1). */
    public static void transferXp(ServerPlayer p, PetType type, boolean toNextLevel) {
        PetData d = data(p);
        if (type == null || !d.owns(type)) return;
        PetData.Progress pr = d.progress(type);
        if (pr.lvl >= PetData.MAX_LEVEL) {
            msg(p, Component.translatable("msg.mcpets.xp.max", petName(p, type)).withStyle(ChatFormatting.YELLOW));
            return;
        }
        if (pr.sealed()) {
            msg(p, Component.translatable("msg.mcpets.xp.sealed", petName(p, type))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        long have = playerXpPoints(p);
        if (have <= 0) {
            msg(p, Component.translatable("msg.mcpets.xp.none").withStyle(ChatFormatting.RED));
            return;
        }
        long wanted;
        if (toNextLevel) {
            // At least 1, so a pet already at its threshold still gets a point.
            wanted = Math.max(1, pr.next - pr.exp);
        } else if (p.experienceLevel > 0) {
            // One whole player level is the points from level-1 to level. At level 5 that is
            // xpForLevel(4) = 15 points, so the pet asks for 30.
            wanted = (long) xpForLevel(p.experienceLevel - 1) * TRANSFER_RATE; // one whole player level
        } else {
            wanted = have * TRANSFER_RATE; // below level 1: all points
        }
        // Capped by what the player holds and what the pet can still take.
        wanted = Math.min(wanted, have * TRANSFER_RATE);
        int gain = (int) Math.min(wanted, pr.room(type));
        if (gain <= 0) return;
        // Rounded up, so an odd gain costs a whole extra point: a gain of 15 costs 8 player
        // points.
        int cost = (gain + TRANSFER_RATE - 1) / TRANSFER_RATE; // rounded up
        setPlayerXpPoints(p, have - cost);
        // setPlayerXpPoints only sets level and bar, so the running total is reduced separately.
        p.totalExperience = Math.max(0, p.totalExperience - cost);
        int ups = pr.addExp(type, gain);
        msg(p, Component.translatable("msg.mcpets.xp.transferred", cost, petName(p, type), gain)
                .withStyle(ChatFormatting.AQUA));
        p.level().playSound(null, p.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5f, 1.4f);
        if (ups > 0) announceLevel(p, type, pr);
        Network.sendState(p);
    }

    /** Takes the points of the first `levels` levels from the player's XP total. */
    public static void payLevels(ServerPlayer p, int levels) {
        long cost = 0;
        // Charges the cheapest levels, 0 to levels-1: 3 levels cost 7 + 9 + 11 = 27 points.
        for (int l = 0; l < levels; l++) cost += xpForLevel(l);
        long have = playerXpPoints(p);
        setPlayerXpPoints(p, Math.max(0, have - cost));
        p.totalExperience = (int) Math.max(0, p.totalExperience - cost);
    }

    /** XP points needed to go from `lvl` to `lvl+1`. */
    static int xpForLevel(int lvl) {
        // This is the vanilla per-level curve: level 0 needs 7, level 15 needs 37, and level 30
        // needs 112.
        return lvl >= 30 ? 112 + (lvl - 30) * 9 : lvl >= 15 ? 37 + (lvl - 15) * 5 : 7 + lvl * 2;
    }

    /** Total exp points the player currently holds, including the partial bar. */
    static long playerXpPoints(ServerPlayer p) {
        long sum = 0;
        for (int l = 0; l < p.experienceLevel; l++) sum += xpForLevel(l);
        // For example, level 2 with half a bar gives 7 + 9 + round(0.5 * 11) = 22 points.
        return sum + Math.round(p.experienceProgress * xpForLevel(p.experienceLevel));
    }

    private static void setPlayerXpPoints(ServerPlayer p, long points) {
        int lvl = 0;
        // For 22 points this takes 7 (level 1) and 9 (level 2), leaving 6 points on level 2, since
        // 6 is below the 11 that level needs.
        while (points >= xpForLevel(lvl)) { points -= xpForLevel(lvl); lvl++; }
        p.setExperienceLevels(lvl);
        p.setExperiencePoints((int) points);
    }

    /** Announce any levels the stored exp already covers. */
    private static void settleLevels(ServerPlayer p) {
        PetData d = data(p);
        for (PetType t : PetType.ALL) {
            if (!d.owns(t)) continue;
            PetData.Progress pr = d.progress(t);
            if (pr.addExp(t, 0) > 0) {
                msg(p, Component.translatable("msg.mcpets.level_up", petName(p, t), pr.lvl)
                        .withStyle(ChatFormatting.GREEN));
                if (pr.sealed()) msg(p, Component.translatable("msg.mcpets.sealed",
                        petName(p, t), pr.lvl / 10).withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
    }

    /** Refresh the pet and announce its level-up. */
    private static void announceLevel(ServerPlayer p, PetType type, PetData.Progress pr) {
        onLevelChanged(p, type, pr.lvl);
        msg(p, Component.translatable("msg.mcpets.level_up", petName(p, type), pr.lvl)
                .withStyle(ChatFormatting.GREEN));
        p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1f, 1.2f);
        if (pr.sealed()) msg(p, Component.translatable("msg.mcpets.sealed",
                petName(p, type), pr.lvl / 10).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** After a seal breaks: settle pending levels, or otherwise refresh the active pet. */
    static void afterSealBroken(ServerPlayer p, PetType type, PetData.Progress pr) {
        if (pr.addExp(type, 0) > 0) announceLevel(p, type, pr);
        else if (type == data(p).activeType()) onLevelChanged(p, type, pr.lvl);
        Network.sendState(p);
    }

    private static void onLevelChanged(ServerPlayer p, PetType type, int lvl) {
        if (type != data(p).activeType()) return;
        if (data(p).downTicks(type, p.level().getGameTime()) == 0) Perks.apply(p, type, PetTraining.perkLevel(data(p).progress(type)));
        refreshPetSide(p, type, lvl);
    }

    // ---------- animal perks ----------

    private static void parrotFind(ServerPlayer p, int perkLevel) {
        // Training credit is given for each search, even when nothing is found.
        PetTraining.onGift(p, 3f);
        ItemStack found = ParrotLoot.roll(p, perkLevel);
        if (found.isEmpty()) return;
        Component name = Component.literal(found.getCount() + "× ").append(found.getHoverName());
        Perks.give(p, found);
        p.level().playSound(null, p.blockPosition(), SoundEvents.PARROT_IMITATE_ZOMBIE,
                SoundSource.PLAYERS, 0.6f, 1.4f);
        msg(p, Component.translatable("msg.mcpets.parrot_found", name).withStyle(ChatFormatting.GREEN));
    }

    // ---------- slime-chunk detection ----------

    private static void slimeChunk(ServerPlayer p, Active a) {
        ServerLevel level = p.level();
        // Slime chunks are checked only in the overworld, at the pet's chunk rather than the
        // player's.
        if (level.dimension() != Level.OVERWORLD) return;
        ChunkPos c = ChunkPos.containing(a.entity.blockPosition());
        // This uses the seeded slime-chunk test; one chunk in ten qualifies.
        boolean slime = WorldgenRandom.seedSlimeChunk(
                c.x(), c.z(), level.getSeed(), 987234911L).nextInt(10) == 0;
        if (slime) {
            // flip counts ticks; slimeFlip uses one each tick.
            a.flip = 40; // ~2s of guaranteed hopping
            Network.sendFlip(a.entity, p, 40); // tell the client-side animator too
            p.sendSystemMessage(Component.translatable("msg.mcpets.slime_chunk")
                    .withStyle(ChatFormatting.GREEN), true);
        }
    }

    private static void slimeFlip(Active a) {
        a.flip--;
        Mob s = a.entity;
        // On every grounded tick, the pet is given an upward push of 0.55 while flip lasts.
        if (s.onGround()) s.setDeltaMovement(s.getDeltaMovement().x, 0.55, s.getDeltaMovement().z);
    }

    // ---------- ambient sounds ----------

    /** Per-player pet sound volume (0..1); absent = full. */
    private static final Map<UUID, Float> SOUND_VOLUME = new ConcurrentHashMap<>();

    /** Sets this player's pet sound volume in percent (clamped to 0..100). */
    public static void setSoundVolume(ServerPlayer p, int percent) {
        // Out-of-range input is clamped: 150 becomes 1.0 and -5 becomes 0.
        SOUND_VOLUME.put(p.getUUID(), Math.max(0, Math.min(100, percent)) / 100f);
    }

    /** Plays the pet's ambient sound to each nearby player at that player's own volume. */
    private static void tickSound(Active a) {
        int every = ModAttachments.soundInterval(a.server);
        if (every <= 0) return; // sounds disabled
        // tickSound runs once per second, so the interval counts seconds, not ticks. A new pet
        // starts at 0, which drops to -1 and plays at once; with an interval of 5 it then plays
        // every fifth second.
        if (--a.soundWait > 0) return;
        a.soundWait = every;
        if (!(a.entity.level() instanceof ServerLevel level)) return;
        // prepare makes pets silent, so their ambient sound comes only from these packets.
        SoundEvent sound = ((MobAccess) a.entity).mcpets$ambientSound();
        if (sound == null) return; // mob has no ambient sound
        Holder<SoundEvent> holder = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound);
        float pitch = a.entity.getVoicePitch();
        // One seed for all listeners, so everyone hears the same sound variant.
        long seed = a.entity.getRandom().nextLong();
        for (ServerPlayer sp : level.players()) {
            if (sp.distanceToSqr(a.entity) > 16 * 16) continue; // 16 blocks
            float volume = SOUND_VOLUME.getOrDefault(sp.getUUID(), 1f);
            if (volume <= 0f) continue;
            sp.connection.send(new ClientboundSoundPacket(
                    holder, a.entity.getSoundSource(), a.entity.getX(), a.entity.getY(),
                    a.entity.getZ(), volume, pitch, seed));
        }
    }

    // ---------- villager pet ----------

    /** A trade made with the villager pet goes into that player's bookkeeping. */
    public static void onVillagerPetTrade(ServerPlayer p, ItemStack result) {
        VillagerTrades.onTrade(p, result);
    }

    /** Right-click the villager pet: its owner gets the trades for the pet's level and look.
     *  Other players are told whose pet it is; other villagers pass through untouched. */
    public static InteractionResult tradeWithVillagerPet(ServerPlayer p, Villager v, InteractionHand hand) {
        Active a = BY_ENTITY.get(v);
        if (a == null || a.type != PetType.VILLAGER) return InteractionResult.PASS;
        // A villager already trading blocks a second player from opening it.
        if (v.isTrading()) return InteractionResult.CONSUME;
        ServerPlayer owner = a.ownerPlayer();
        if (owner == null || !owner.getUUID().equals(p.getUUID())) {
            msg(p, Component.translatable("msg.mcpets.villager.not_owner",
                    owner == null ? Component.literal("?") : owner.getDisplayName())
                    .withStyle(ChatFormatting.YELLOW));
            return InteractionResult.CONSUME;
        }
        PetData.Progress pr = data(owner).progress(PetType.VILLAGER);
        // Without progress, trades are built for level 0.
        int lvl = pr == null ? 0 : pr.lvl;
        String skin = pr == null || pr.skin.isEmpty() ? PetSkins.defaultSkin(PetType.VILLAGER) : pr.skin;
        MerchantOffers offers = VillagerTrades.offers(p, lvl, skin);
        Perks.applyVillagerDiscount(p, offers);
        v.setOffers(offers);          // stock the pet's own trades...
        v.setTradingPlayer(p);        // ...and open them with the villager screen
        v.openTradingScreen(p, v.getDisplayName(), 0);
        return InteractionResult.SUCCESS;
    }

}
