/*
 * Keeps a persistent list of sanctuaries on an overworld attachment and runs the mobs that stand
 * for their resident pets. Each sanctuary is a block position with an owner, a stage, an access
 * rule and a list of residents. Every change builds a new Sanctuary record and writes it back
 * through replace, which finds the stored entry by equality or else by dimension and position. A
 * server tick hook runs maintain once a second to spawn or discard resident mobs so they match
 * stored data and loaded chunks. The same hook refreshes stored snapshots from player data every
 * 200 ticks and runs each live mob's fight, creeper-scaring and wandering logic. Runtime maps
 * (entities, reverse keys, exhausted set, move counters, open GUIs) are keyed by strings built
 * from dimension, packed position, owner and pet id, and are emptied when the server stops.
 */
package de.norteno.pet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.norteno.ModBlocks;
import de.norteno.ModItems;
import de.norteno.NorteNo;
import de.norteno.SanctuaryBlock;
import de.norteno.compat.Compat;
import de.norteno.net.Network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Sanctuaries: pets that live in a sanctuary (two slots, three after the
 * upgrade) stand in the world around the block, share their owner's
 * experience, defend the sanctuary and recover there after falling. A ghast
 * needs clear sky above the block, a water pet needs water. Guests get one
 * slot each; the GUI is opened at the block.
 */
public final class Sanctuaries {
    /**
     * Holds only static members and is never instantiated.
     */
    private Sanctuaries() {
    }

    /** All sanctuaries, stored globally on the overworld. */
    public static final AttachmentType<List<Sanctuary>> LIST = AttachmentRegistry.builder()
            .persistent(Sanctuary.CODEC.listOf())
            .initializer(List::of)
            .buildAndRegister(NorteNo.id("sanctuaries"));

    /** Vertical reach of a sanctuary above and below its block. */
    public static final int HEIGHT = 6;
    /** Expedition marks needed for the upgrade. */
    public static final int UPGRADE_PRICE = 16;

    /** Who may move pets in: owner only, allow list, everyone. */
    public static final int ACCESS_OWNER = 0;
    /**
     * The three access values are compared as plain numbers in canUse and evictUnallowed;
     * setAccess clamps any input into 0..2 and the GUI cycles them with (access + 1) % 3, so 2
     * wraps back to 0.
     */
    public static final int ACCESS_LIST = 1;
    public static final int ACCESS_ALL = 2;

    /** Tag of the resident entities. */
    static final String TAG = "mcpets.sanctuary";

    /**
     * Stored snapshot of one pet living in a sanctuary, built by snapshot from the owner's
     * progress data. owner and pet are string ids; together with the sanctuary's dimension and
     * position they form the runtime key of the resident's mob. downUntil is a game time in ticks:
     * while it lies after the current game time the resident counts as fallen, and 0 means it
     * never fell.
     */
    public record Resident(String owner, String ownerName, String pet, String name, int lvl,
                           String skin, int vit, int kraft, boolean away, long downUntil) {
        /**
         * Only owner and pet are required; every other field falls back to a default (empty
         * strings, level 1, zero vit and kraft, not away, down_until 0), so entries written with
         * fewer fields still decode.
         */
        static final Codec<Resident> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("owner").forGetter(Resident::owner),
                Codec.STRING.optionalFieldOf("owner_name", "").forGetter(Resident::ownerName),
                Codec.STRING.fieldOf("pet").forGetter(Resident::pet),
                Codec.STRING.optionalFieldOf("name", "").forGetter(Resident::name),
                Codec.INT.optionalFieldOf("lvl", 1).forGetter(Resident::lvl),
                Codec.STRING.optionalFieldOf("skin", "").forGetter(Resident::skin),
                Codec.INT.optionalFieldOf("vit", 0).forGetter(Resident::vit),
                Codec.INT.optionalFieldOf("kraft", 0).forGetter(Resident::kraft),
                Codec.BOOL.optionalFieldOf("away", false).forGetter(Resident::away),
                Codec.LONG.optionalFieldOf("down_until", 0L).forGetter(Resident::downUntil)
        ).apply(i, Resident::new));

        /**
         * Can be null for an id PetType does not know; maintain, refresh, dress and tickResident
         * all skip residents whose type is null.
         */
        public PetType type() {
            return PetType.byId(pet);
        }

        /**
         * Both ids must match, so one owner can keep several different pets in the same sanctuary.
         */
        boolean is(String ownerId, String petId) {
            return owner.equals(ownerId) && pet.equals(petId);
        }

        /**
         * Copy with only downUntil changed; onFallen stores the recovery deadline this way while
         * keeping the rest of the snapshot.
         */
        Resident down(long until) {
            return new Resident(owner, ownerName, pet, name, lvl, skin, vit, kraft, away, until);
        }
    }

    /**
     * allowed holds UUID strings and allowedNames the names shown for them; both are appended
     * together in allow, so index i of one belongs to index i of the other, which deny relies on.
     * Stage 1 is the base; any stage of 2 or more counts as upgraded in slots and radiusOf.
     */
    public record Sanctuary(String dim, BlockPos pos, String owner, String ownerName, int stage,
                            int access, List<String> allowed, List<String> allowedNames,
                            List<Resident> residents) {
        /**
         * dim, pos and owner are required; stage defaults to 1, access to owner-only, and the
         * three lists to empty.
         */
        static final Codec<Sanctuary> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("dim").forGetter(Sanctuary::dim),
                BlockPos.CODEC.fieldOf("pos").forGetter(Sanctuary::pos),
                Codec.STRING.fieldOf("owner").forGetter(Sanctuary::owner),
                Codec.STRING.optionalFieldOf("owner_name", "").forGetter(Sanctuary::ownerName),
                Codec.INT.optionalFieldOf("stage", 1).forGetter(Sanctuary::stage),
                Codec.INT.optionalFieldOf("access", ACCESS_OWNER).forGetter(Sanctuary::access),
                Codec.STRING.listOf().optionalFieldOf("allowed", List.of()).forGetter(Sanctuary::allowed),
                Codec.STRING.listOf().optionalFieldOf("allowed_names", List.of()).forGetter(Sanctuary::allowedNames),
                Resident.CODEC.listOf().optionalFieldOf("residents", List.of()).forGetter(Sanctuary::residents)
        ).apply(i, Sanctuary::new));

        /** Slots: 2 at base, 3 at stage 2. */
        public int slots() {
            // The slot count is not stored but derived from the stage, so raising the stage raises
            // capacity from 2 to 3 at once.
            return stage >= 2 ? 3 : 2;
        }

        /**
         * Derived from the stage on every call, so an upgrade widens the area without touching any
         * other field.
         */
        public int radius() {
            return radiusOf(stage);
        }

        /**
         * Matches by dimension string and block position only; replace falls back on this when the
         * stored record no longer equals the caller's copy.
         */
        public boolean at(String d, BlockPos p) {
            return dim.equals(d) && pos.equals(p);
        }

        /** Inside the box around the block: the radius horizontally, HEIGHT + 1 vertically. */
        public boolean contains(Vec3 v) {
            // Measures from the block centre. Example: stage 1 (radius 8) at block x 100 gives
            // centre 100.5 and r 8.5, so x from 92.0 to 109.0 counts as inside, covering the 17
            // block columns 92 to 108. The vertical check is measured from the block's bottom, so
            // y from block y minus 7 to block y plus 7 passes.
            double r = radius() + 0.5;
            return Math.abs(v.x - (pos.getX() + 0.5)) <= r
                    && Math.abs(v.z - (pos.getZ() + 0.5)) <= r
                    && Math.abs(v.y - pos.getY()) <= HEIGHT + 1;
        }

        /**
         * Linear scan returning the first matching resident, or null when the owner has no such
         * pet here.
         */
        public Resident resident(String ownerId, String petId) {
            for (Resident r : residents) {
                if (r.is(ownerId, petId)) {
                    return r;
                }
            }
            return null;
        }

        /**
         * Counts across all pets of one owner; moveIn and hasRoomFor compare it with 1 to hold
         * guests to a single slot.
         */
        public int countOf(String ownerId) {
            return (int) residents.stream().filter(r -> r.owner().equals(ownerId)).count();
        }

        /**
         * List.copyOf gives the stored record its own unmodifiable list, so the caller's working
         * list can keep changing afterwards without reaching storage.
         */
        Sanctuary withResidents(List<Resident> l) {
            return new Sanctuary(dim, pos, owner, ownerName, stage, access, allowed, allowedNames, List.copyOf(l));
        }

        /**
         * Both id and name lists are copied the same way; the caller must pass them in matching
         * order.
         */
        Sanctuary withAccess(int a, List<String> ids, List<String> names) {
            return new Sanctuary(dim, pos, owner, ownerName, stage, a, List.copyOf(ids), List.copyOf(names), residents);
        }

        /**
         * Residents, owner and access are kept; only the stage changes, and with it slots and
         * radius.
         */
        Sanctuary withStage(int s) {
            return new Sanctuary(dim, pos, owner, ownerName, s, access, allowed, allowedNames, residents);
        }
    }

    /**
     * Must run once at start-up. Registers the tick loop, the cleanup of runtime state on server
     * stop, a guard that can cancel breaking a sanctuary block, and the dissolution after a
     * finished break.
     */
    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(Sanctuaries::tick);
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> clearRuntime());
        // Only the owner (or an admin) may break a registered sanctuary block.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, be) -> {
            // Other blocks, and breakers that are not server players, pass through untouched;
            // returning true lets the break go ahead.
            if (!state.is(ModBlocks.SANCTUARY) || !(player instanceof ServerPlayer sp)) {
                return true;
            }
            // A sanctuary block without a stored record (s is null) may be broken by anyone.
            Sanctuary s = at(sp.level().getServer(), level, pos);
            if (s != null && !canManage(sp, s)) {
                PetManager.msg(sp, Component.translatable("msg.mcpets.sanctuary.not_yours",
                        s.ownerName()).withStyle(ChatFormatting.RED));
                // Returning false from Fabric's BEFORE event cancels the break, so the block and
                // its record stay.
                return false;
            }
            return true;
        });
        // AFTER fires only once the block was actually broken, so dissolution never follows a
        // cancelled break.
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, be) -> {
            if (state.is(ModBlocks.SANCTUARY) && level instanceof ServerLevel sl) {
                onBlockGone(sl, pos);
            }
        });
    }

    /** Drops all session state and discards the resident entities. */
    private static void clearRuntime() {
        // The maps are static and outlive a server session; discarding and clearing here keeps Mob
        // handles from one world from being used in the next.
        ENTITIES.values().forEach(Entity::discard);
        ENTITIES.clear();
        KEYS.clear();
        EXHAUSTED.clear();
        MOVE.clear();
        OPEN.clear();
    }

    /**
     * On first use the attachment initializer yields an empty List.of; callers copy into an
     * ArrayList before editing and store through save.
     */
    public static List<Sanctuary> all(MinecraftServer server) {
        return server.overworld().getAttachedOrCreate(LIST);
    }

    /**
     * The stored value is an unmodifiable copy, so later edits to the caller's list never touch
     * stored state.
     */
    private static void save(MinecraftServer server, List<Sanctuary> l) {
        server.overworld().setAttached(LIST, List.copyOf(l));
    }

    /** Replaces a stored sanctuary with a new value, or removes it when now is null. */
    private static void replace(MinecraftServer server, Sanctuary old, Sanctuary now) {
        // Records compare all components, so indexOf finds the entry only if nothing changed since
        // the caller read it; otherwise the scan below finds it by dimension and position.
        List<Sanctuary> l = new ArrayList<>(all(server));
        int i = l.indexOf(old);
        if (i < 0) {
            // The scan has no break, so if several entries share the place, the last one is the
            // one replaced.
            for (int k = 0; k < l.size(); k++) {
                if (l.get(k).at(old.dim(), old.pos())) {
                    i = k;
                }
            }
        }
        // Nothing stored at that place any more: the call does nothing, so acting on an already
        // dissolved sanctuary has no effect.
        if (i < 0) {
            return;
        }
        if (now == null) {
            l.remove(i);
        } else {
            l.set(i, now);
        }
        save(server, l);
    }

    /**
     * Resource-location string of the dimension; stored in Sanctuary.dim, compared as text
     * everywhere, and parsed back in levelOf.
     */
    public static String dimId(Level level) {
        return level.dimension().identifier().toString();
    }

    /** Radius that fits the stage: 8 → 17×17, 12 → 25×25. */
    public static int radiusOf(int stage) {
        // Stage 1 gives 8 and any stage of 2 or more gives 12; messages show the side length as
        // radius * 2 + 1.
        return stage >= 2 ? 12 : 8;
    }

    /**
     * Linear scan of all stored sanctuaries by dimension and position; null when the block is not
     * registered.
     */
    public static Sanctuary at(MinecraftServer server, Level level, BlockPos pos) {
        String d = dimId(level);
        for (Sanctuary s : all(server)) {
            if (s.at(d, pos)) {
                return s;
            }
        }
        return null;
    }

    /** The sanctuary the owner's pet lives in. */
    public static Sanctuary homeOf(MinecraftServer server, UUID owner, PetType t) {
        // Returns the first sanctuary holding this owner's pet; cannotMoveIn refuses a pet that
        // already has a home, which keeps it to one.
        String o = owner.toString();
        for (Sanctuary s : all(server)) {
            if (s.resident(o, t.id) != null) {
                return s;
            }
        }
        return null;
    }

    public static Sanctuary homeOf(ServerPlayer p, PetType t) {
        return homeOf(p.level().getServer(), p.getUUID(), t);
    }

    /** The player's resident pets, by pet id, mapped to their sanctuary. */
    public static Map<String, Sanctuary> homesOf(ServerPlayer p) {
        // Keyed by pet id; should a pet id appear in two sanctuaries, the one later in storage
        // wins because put overwrites.
        Map<String, Sanctuary> out = new HashMap<>();
        String o = p.getUUID().toString();
        for (Sanctuary s : all(p.level().getServer())) {
            for (Resident r : s.residents()) {
                if (r.owner().equals(o)) {
                    out.put(r.pet(), s);
                }
            }
        }
        return out;
    }

    /**
     * Number of sanctuaries this owner placed; canPlace compares it with the MAX_SANCTUARIES rule.
     */
    public static int ownedBy(MinecraftServer server, UUID owner) {
        String o = owner.toString();
        return (int) all(server).stream().filter(s -> s.owner().equals(o)).count();
    }

    // ---- Permissions ----

    /** Who operates the built sanctuary (Admin override included). */
    public static boolean canManage(ServerPlayer p, Sanctuary s) {
        // Only the owner or an admin manages; allow-list entries and the ACCESS_ALL setting give
        // no management rights.
        return s.owner().equals(p.getUUID().toString()) || Network.isAdmin(p);
    }

    /** Who may move pets in there (according to the access setting). */
    public static boolean canUse(ServerPlayer p, Sanctuary s) {
        // The owner always passes; others pass under ACCESS_ALL, or under ACCESS_LIST when their
        // UUID string is listed. Under ACCESS_OWNER every other player gets false.
        String id = p.getUUID().toString();
        return s.owner().equals(id)
                || s.access() == ACCESS_ALL
                || (s.access() == ACCESS_LIST && s.allowed().contains(id));
    }

    // ---- Placement and dissolution ----

    /** Reason why the block cannot be placed here, otherwise null (Message key). */
    public static String canPlace(ServerPlayer p, Level level, BlockPos pos) {
        // Checks run in order (feature rule, per-owner cap, overlap) and the first failing one
        // returns its message key.
        MinecraftServer server = p.level().getServer();
        if (!server.overworld().getGameRules().get(Guild.SANCTUARIES)) {
            return "msg.mcpets.sanctuary.disabled";
        }
        // Both game rules are read from the overworld, whichever dimension the block is placed in.
        if (ownedBy(server, p.getUUID()) >= server.overworld().getGameRules().get(Guild.MAX_SANCTUARIES)) {
            return "msg.mcpets.sanctuary.max";
        }
        // Checked with the stage 1 radius, since a new sanctuary always starts at stage 1; there
        // is no self to exclude yet.
        if (overlaps(server, dimId(level), pos, 1, null)) {
            return "msg.mcpets.sanctuary.overlap";
        }
        return null;
    }

    /** Whether a sanctuary of this stage at these coordinates would touch another sanctuary. */
    static boolean overlaps(MinecraftServer server, String dim, BlockPos pos, int stage, Sanctuary self) {
        // Two square areas touch when their blocks lie no more than the sum of both radii apart on
        // X and on Z and at most 2 * HEIGHT apart vertically. Example: a new stage 1 block (8)
        // beside a stage 2 one (12) gives 20; 20 blocks apart the outermost columns coincide and
        // it overlaps, 21 apart it does not.
        int r = radiusOf(stage);
        for (Sanctuary s : all(server)) {
            // Skips other dimensions, any record at the same position, and the given record by
            // reference, so an upgrade does not collide with its own old footprint.
            if (!s.dim().equals(dim) || s.at(dim, pos) || s == self) {
                continue;
            }
            int sum = r + s.radius();
            if (Math.abs(s.pos().getX() - pos.getX()) <= sum
                    && Math.abs(s.pos().getZ() - pos.getZ()) <= sum
                    && Math.abs(s.pos().getY() - pos.getY()) <= HEIGHT * 2) {
                return true;
            }
        }
        return false;
    }

    public static void register(ServerPlayer p, Level level, BlockPos pos) {
        // Adds a stage 1, owner-only record with empty lists without running canPlace, so callers
        // must check first; immutable() keeps a mutable position from the caller out of storage.
        List<Sanctuary> l = new ArrayList<>(all(p.level().getServer()));
        l.add(new Sanctuary(dimId(level), pos.immutable(), p.getUUID().toString(), p.getName().getString(),
                1, ACCESS_OWNER, List.of(), List.of(), List.of()));
        save(p.level().getServer(), l);
        // Both arguments are the stage 1 side length, 17.
        PetManager.msg(p, Component.translatable("msg.mcpets.sanctuary.placed",
                radiusOf(1) * 2 + 1, radiusOf(1) * 2 + 1).withStyle(ChatFormatting.GREEN));
    }

    /** Block broken or blown up: all residents leave (their entities disappear). */
    public static void onBlockGone(ServerLevel level, BlockPos pos) {
        // Unregistered sanctuary blocks have no record, so nothing happens for them.
        Sanctuary s = at(level.getServer(), level, pos);
        if (s != null) {
            dissolve(level.getServer(), s);
        }
    }

    static void dissolve(MinecraftServer server, Sanctuary s) {
        // The record leaves storage first; each resident is then evicted using the old record s,
        // whose residents still list them and whose keys match the runtime map.
        replace(server, s, null);
        for (Resident r : s.residents()) {
            evicted(server, s, r);
        }
    }

    /** Someone had to leave: entity away, owner notified. */
    private static void evicted(MinecraftServer server, Sanctuary s, Resident r) {
        // Removes the mob, then notifies the owner only if online and the pet type is known;
        // sendState updates that player's client.
        removeEntity(key(s, r));
        // UUID.fromString throws IllegalArgumentException if the stored owner string is not a
        // UUID.
        ServerPlayer owner = server.getPlayerList().getPlayer(UUID.fromString(r.owner()));
        PetType t = r.type();
        if (owner != null && t != null) {
            PetManager.msg(owner, Component.translatable("msg.mcpets.sanctuary.evicted",
                    PetManager.petName(owner, t)).withStyle(ChatFormatting.YELLOW));
            Network.sendState(owner);
        }
    }

    // ---- Moving in and out ----

    /**
     * Whether a pet fits at all in this sanctuary (a water pet needs enough
     * water, a ghast needs clear sky above the block). The message key on “no”,
     * otherwise null.
     */
    public static String fits(ServerLevel level, Sanctuary s, PetType t) {
        // Counts (2r + 1)² columns; a column is wet when any block from -HEIGHT to +HEIGHT around
        // the block's level holds water, and break stops at the first one so each column counts
        // once. Example stage 1: 17 × 17 = 289 columns; 36 wet columns give 288, short of 289, so
        // 37 are needed.
        if (t.mode == PetType.Mode.WATER) {
            int r = s.radius();
            int cols = 0;
            int wet = 0;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    cols++;
                    for (int dy = -HEIGHT; dy <= HEIGHT; dy++) {
                        if (level.getFluidState(s.pos().offset(dx, dy, dz)).is(net.minecraft.tags.FluidTags.WATER)) {
                            wet++;
                            break;
                        }
                    }
                }
            }
            // At least an eighth of the columns must hold water.
            if (wet * 8 < cols) {
                return "msg.mcpets.sanctuary.needs_water";
            }
        }
        // A 3 × 3 column, eight blocks high above the sanctuary block, 72 blocks in all, must be
        // air; any other block fails.
        if (t == PetType.GHAST) {
            for (int dy = 1; dy <= 8; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (!level.getBlockState(s.pos().offset(dx, dy, dz)).isAir()) {
                            return "msg.mcpets.sanctuary.needs_sky";
                        }
                    }
                }
            }
        }
        // null means the pet fits; a type that is neither water mode nor ghast always fits.
        return null;
    }

    /** Why this pet cannot be put into this sanctuary, otherwise null. */
    public static String cannotMoveIn(ServerPlayer p, Sanctuary s, PetType t) {
        // The order of checks decides which message the player sees: ownership, existing home,
        // expedition, loan lock, guild retinue, then the surroundings. When the sanctuary's level
        // cannot be resolved the surroundings are not checked and the move is allowed.
        PetData d = PetManager.data(p);
        if (!d.owns(t)) {
            return "msg.mcpets.not_found";
        }
        if (homeOf(p, t) != null) {
            return "msg.mcpets.sanctuary.already_home";
        }
        if (Expeditions.onExpedition(d.progress(t))) {
            return "msg.mcpets.guild.take_on_expedition";
        }
        if (Loans.locked(p, t)) {
            return "msg.mcpets.loan.offered_locked";
        }
        if (Guild.enabled(p) && !Guild.inRetinue(d, t)) {
            return "msg.mcpets.sanctuary.retinue_only";
        }
        ServerLevel level = levelOf(p.level().getServer(), s);
        return level == null ? null : fits(level, s, t);
    }

    /** Pet leaves the retinue and settles in the sanctuary. */
    public static boolean moveIn(ServerPlayer p, Sanctuary s, PetType t) {
        // Access rights are checked before the pet checks, capacity after them; each failure
        // messages the player and returns false.
        if (!canUse(p, s)) {
            return fail(p, "msg.mcpets.sanctuary.no_rights");
        }
        String why = cannotMoveIn(p, s, t);
        if (why != null) {
            return fail(p, why, PetManager.petName(p, t));
        }
        // Capacity counts residents of every owner together.
        if (s.residents().size() >= s.slots()) {
            return fail(p, "msg.mcpets.sanctuary.full");
        }
        String me = p.getUUID().toString();
        // The owner may fill every slot; guests get one slot each.
        if (!s.owner().equals(me) && s.countOf(me) >= 1) {
            return fail(p, "msg.mcpets.sanctuary.one_guest_slot");
        }
        PetData d = PetManager.data(p);
        // Dismiss it and take it out of the retinue.
        if (t.id.equals(d.active)) {
            PetManager.dismiss(p);
        }
        // The retinue is edited directly in the player's data; the new resident gets downUntil 0,
        // so it starts out not fallen.
        d.retinue.remove(t.id);
        List<Resident> l = new ArrayList<>(s.residents());
        l.add(snapshot(p, t, 0L));
        // No entity is spawned here; maintain spawns it on its next run if the area is
        // entity-ticking.
        replace(p.level().getServer(), s, s.withResidents(l));
        PetManager.msg(p, Component.translatable("msg.mcpets.sanctuary.moved_in",
                PetManager.petName(p, t)).withStyle(ChatFormatting.GREEN));
        // Sends the player's updated pet state to the client after the move.
        Network.sendState(p);
        return true;
    }

    /** Pet comes back from the sanctuary into the retinue. */
    public static boolean takeOut(ServerPlayer p, Sanctuary s, PetType t) {
        // Needs no access right: finding the caller's own resident is enough, so a guest can take
        // a pet back even after losing access.
        String me = p.getUUID().toString();
        Resident r = s.resident(me, t.id);
        if (r == null) {
            return false;
        }
        PetData d = PetManager.data(p);
        // Check retinue room before removing the resident.
        if (Guild.enabled(p) && d.retinue.size() >= Guild.RETINUE) {
            return fail(p, "msg.mcpets.guild.retinue_full");
        }
        List<Resident> l = new ArrayList<>(s.residents());
        l.remove(r);
        replace(p.level().getServer(), s, s.withResidents(l));
        // The mob goes at once rather than waiting for maintain, which would also drop it since
        // its resident no longer exists.
        removeEntity(key(s, r));
        // Re-adds to the retinue only when the guild is enabled, and never twice.
        if (Guild.enabled(p) && !d.retinue.contains(t.id)) {
            d.retinue.add(t.id);
        }
        PetManager.msg(p, Component.translatable("msg.mcpets.sanctuary.taken_out",
                PetManager.petName(p, t)).withStyle(ChatFormatting.GREEN));
        Network.sendState(p);
        return true;
    }

    /** Swaps a resident for another pet of the same owner. */
    public static boolean swap(ServerPlayer p, Sanctuary s, PetType in, PetType out) {
        // The outgoing pet must be the caller's own resident. The incoming one passes the same
        // checks as a move-in, but slots and the guest limit are not checked again, since one
        // resident replaces another.
        String me = p.getUUID().toString();
        Resident old = s.resident(me, out.id);
        if (old == null || !canUse(p, s)) {
            return false;
        }
        String why = cannotMoveIn(p, s, in);
        if (why != null) {
            return fail(p, why, PetManager.petName(p, in));
        }
        PetData d = PetManager.data(p);
        if (in.id.equals(d.active)) {
            PetManager.dismiss(p);
        }
        // The pet taken out takes the place of the incoming one in the retinue.
        int at = d.retinue.indexOf(in.id);
        d.retinue.remove(in.id);
        if (!d.retinue.contains(out.id)) {
            d.retinue.add(at < 0 ? d.retinue.size() : Math.min(at, d.retinue.size()), out.id);
        }
        List<Resident> l = new ArrayList<>(s.residents());
        // Setting at the old resident's index keeps the order of the residents list.
        l.set(l.indexOf(old), snapshot(p, in, 0L));
        replace(p.level().getServer(), s, s.withResidents(l));
        // The old mob is discarded; maintain spawns the incoming pet's mob on its next run.
        removeEntity(key(s, old));
        PetManager.msg(p, Component.translatable("msg.mcpets.sanctuary.swapped",
                PetManager.petName(p, in), PetManager.petName(p, out)).withStyle(ChatFormatting.GREEN));
        Network.sendState(p);
        return true;
    }

    // ---- GUI actions (owner/Admin only) ----

    public static void setAccess(ServerPlayer p, Sanctuary s, int access) {
        if (!canManage(p, s)) {
            return;
        }
        // Clamps to 0..2 while keeping the allow list; evictUnallowed then stores the new rule and
        // the remaining residents in one replace.
        Sanctuary now = s.withAccess(Math.max(ACCESS_OWNER, Math.min(ACCESS_ALL, access)), s.allowed(), s.allowedNames());
        // Guests no longer allowed under the new rule must leave.
        evictUnallowed(p.level().getServer(), s, now);
    }

    /** Puts a player on the allowlist; true when a new name was added. */
    public static boolean allow(ServerPlayer p, Sanctuary s, String name) {
        if (!canManage(p, s)) {
            return false;
        }
        // Looks the name up in the online player list, so only online players can be added; their
        // UUID and current name are stored.
        ServerPlayer target = p.level().getServer().getPlayerList().getPlayerByName(name);
        if (target == null) {
            return fail(p, "msg.mcpets.sanctuary.player_offline", Component.literal(name));
        }
        String id = target.getUUID().toString();
        // Returns false without a message when the target is the owner or already listed.
        if (id.equals(s.owner()) || s.allowed().contains(id)) {
            return false;
        }
        List<String> ids = new ArrayList<>(s.allowed());
        List<String> names = new ArrayList<>(s.allowedNames());
        ids.add(id);
        names.add(target.getName().getString());
        replace(p.level().getServer(), s, s.withAccess(s.access(), ids, names));
        return true;
    }

    public static void deny(ServerPlayer p, Sanctuary s, String name) {
        if (!canManage(p, s)) {
            return;
        }
        // Removes by the name stored at allow time; the same index is removed from the id list
        // because both were appended together.
        int i = s.allowedNames().indexOf(name);
        if (i < 0) {
            return;
        }
        List<String> ids = new ArrayList<>(s.allowed());
        List<String> names = new ArrayList<>(s.allowedNames());
        ids.remove(i);
        names.remove(i);
        // The shorter list is stored and any guest resident it no longer admits is evicted in the
        // same step.
        evictUnallowed(p.level().getServer(), s, s.withAccess(s.access(), ids, names));
    }

    /** Stores the new access rule and evicts residents it no longer allows. */
    private static void evictUnallowed(MinecraftServer server, Sanctuary old, Sanctuary now) {
        // Applies the canUse rule to each resident's owner under the new record; the owner's own
        // residents always stay.
        List<Resident> keep = new ArrayList<>();
        List<Resident> gone = new ArrayList<>();
        for (Resident r : now.residents()) {
            boolean ok = r.owner().equals(now.owner())
                    || now.access() == ACCESS_ALL
                    || (now.access() == ACCESS_LIST && now.allowed().contains(r.owner()));
            (ok ? keep : gone).add(r);
        }
        // The old record locates the stored entry; evictions use now, whose dimension and position
        // equal old's, so the runtime keys still match.
        replace(server, old, now.withResidents(keep));
        for (Resident r : gone) {
            evicted(server, now, r);
        }
    }

    /** Reason why the sanctuary cannot be upgraded, otherwise null (message key). */
    public static String cannotUpgrade(ServerPlayer p, Sanctuary s) {
        // Checks in order: management right, stage, guild rank, overlap at the larger radius, then
        // payment; the first failure gives its message key.
        if (!canManage(p, s)) {
            return "msg.mcpets.sanctuary.not_yours";
        }
        if (s.stage() >= 2) {
            return "msg.mcpets.sanctuary.max_stage";
        }
        // Ranks are compared by enum ordinal, so any rank declared before MEMBER fails.
        if (Guild.enabled(p) && Guild.rank(PetManager.data(p)).ordinal() < Guild.Rank.MEMBER.ordinal()) {
            return "msg.mcpets.sanctuary.upgrade_rank";
        }
        // Checks with the stage 2 radius of 12 and passes s as self so the sanctuary's own record
        // is ignored.
        if (overlaps(p.level().getServer(), s.dim(), s.pos(), 2, s)) {
            return "msg.mcpets.sanctuary.upgrade_overlap";
        }
        // Creative players pay nothing; others need UPGRADE_PRICE expedition marks in the
        // inventory.
        if (!p.isCreative() && Orders.count(p.getInventory(), ModItems.EXPEDITION_MARK) < UPGRADE_PRICE) {
            return "msg.mcpets.sanctuary.upgrade_marks";
        }
        return null;
    }

    public static boolean upgrade(ServerPlayer p, Sanctuary s) {
        // UPGRADE_PRICE is passed as the format argument whichever key failed.
        String why = cannotUpgrade(p, s);
        if (why != null) {
            return fail(p, why, UPGRADE_PRICE);
        }
        if (!p.isCreative()) {
            // Marks are taken only after every check passed.
            Orders.remove(p.getInventory(), ModItems.EXPEDITION_MARK, UPGRADE_PRICE);
        }
        // Only the record changes here; maintain later sets the block's UPGRADED state to match.
        replace(p.level().getServer(), s, s.withStage(2));
        PetManager.msg(p, Component.translatable("msg.mcpets.sanctuary.upgraded",
                radiusOf(2) * 2 + 1, radiusOf(2) * 2 + 1).withStyle(ChatFormatting.GREEN));
        return true;
    }

    public static void cycleSkin(ServerPlayer p, Sanctuary s, PetType t) {
        // Changes the skin in the player's progress data, not in the resident; refresh then writes
        // a new snapshot and redresses the live mob.
        Resident r = s.resident(p.getUUID().toString(), t.id);
        PetData.Progress pr = PetManager.data(p).progress(t);
        if (r == null || pr == null) {
            return;
        }
        List<String> skins = PetSkins.of(t);
        String cur = pr.currentSkin(t);
        // An unknown current skin gives index -1, which becomes 0. The loop visits every other
        // skin in order and the current one last, at k equal to size. Example: skins [d, a, b],
        // current a (start 1), player owns d and b: k = 1 checks index 2, b, which is picked.
        int start = Math.max(0, skins.indexOf(cur));
        for (int k = 1; k <= skins.size(); k++) {
            String id = skins.get((start + k) % skins.size());
            if (pr.hasSkin(t, id)) {
                // The default skin is stored as an empty string, which dress maps back to the
                // default.
                pr.skin = id.equals(PetSkins.defaultSkin(t)) ? "" : id;
                break;
            }
        }
        refresh(p);
    }

    /**
     * Always returns false, so callers can return fail(...) directly.
     */
    private static boolean fail(ServerPlayer p, String key, Object... args) {
        PetManager.msg(p, Component.translatable(key, args).withStyle(ChatFormatting.RED));
        return false;
    }

    // ---- Display data of the entities ----

    static Resident snapshot(ServerPlayer p, PetType t, long downUntil) {
        // Copies name, level and current skin, the training percents for index 0 and 1 into vit
        // and kraft, and the expedition state into away; downUntil comes from the caller.
        PetData.Progress pr = PetManager.data(p).progress(t);
        return new Resident(p.getUUID().toString(), p.getName().getString(), t.id, pr.name, pr.lvl,
                pr.currentSkin(t), PetTraining.percent(pr, 0), PetTraining.percent(pr, 1),
                Expeditions.onExpedition(pr), downUntil);
    }

    /** Updates the stored data of all the player's residents and removes pets the player no longer owns. */
    public static void refresh(ServerPlayer p) {
        // Scans every sanctuary for this player's residents. Pets no longer owned are removed with
        // their mobs, changed snapshots replace the old ones, and each changed sanctuary is
        // written once.
        MinecraftServer server = p.level().getServer();
        String me = p.getUUID().toString();
        PetData d = PetManager.data(p);
        for (Sanctuary s : all(server)) {
            List<Resident> l = new ArrayList<>(s.residents());
            boolean changed = false;
            for (int i = 0; i < l.size(); i++) {
                Resident r = l.get(i);
                PetType t = r.type();
                // Other owners' residents and unknown types are left untouched.
                if (!r.owner().equals(me) || t == null) {
                    continue;
                }
                if (!d.owns(t)) {
                    // No longer owned — out of the sanctuary.
                    removeEntity(key(s, r));
                    // i-- keeps the element that moved into slot i from being skipped.
                    l.remove(i--);
                    changed = true;
                    continue;
                }
                // The stored downUntil is carried over, so a recovery deadline survives the
                // refresh.
                Resident now = snapshot(p, t, r.downUntil());
                // Record equality compares every field, so unchanged residents cause no write.
                if (!now.equals(r)) {
                    l.set(i, now);
                    changed = true;
                    // The key from r equals the one for now, since owner and pet are unchanged.
                    // Away residents are not redressed; maintain does not keep mobs for them.
                    Mob mob = ENTITIES.get(key(s, r));
                    if (mob != null && !now.away()) {
                        dress(mob, s, now);
                    }
                }
            }
            if (changed) {
                replace(server, s, s.withResidents(l));
            }
        }
    }

    // ---- Calling the pet out of the sanctuary ----

    /** Removes the pet from its sanctuary (entity away) so it can be summoned. */
    public static void leaveForSummon(ServerPlayer p, PetType t) {
        // Does nothing when the pet has no home; the retinue is left as it is.
        Sanctuary s = homeOf(p, t);
        if (s == null) {
            return;
        }
        // r cannot be null here, since homeOf found this pet in s.
        Resident r = s.resident(p.getUUID().toString(), t.id);
        List<Resident> l = new ArrayList<>(s.residents());
        l.remove(r);
        replace(p.level().getServer(), s, s.withResidents(l));
        removeEntity(key(s, r));
        PetManager.msg(p, Component.translatable("msg.mcpets.sanctuary.left_for_summon",
                PetManager.petName(p, t)).withStyle(ChatFormatting.YELLOW));
    }

    /** Message that the pet lives in a sanctuary, with the block position. */
    public static Component livesThere(ServerPlayer p, PetType t, Sanctuary s) {
        // Arguments are the pet's name and the block's x, y and z.
        return Component.translatable("msg.mcpets.sanctuary.lives_there",
                PetManager.petName(p, t), s.pos().getX(), s.pos().getY(), s.pos().getZ())
                .withStyle(ChatFormatting.RED);
    }

    // ---- Experience sharing while living there ----

    /** Counter key prefix for the pooled sanctuary experience of each pet. */
    private static final String EXP_KEY = "sanct_exp:";
    /**
     * Experience points of the player per experience point given to each resident.
     */
    public static final int EXP_DIVISOR = 20;

    /**
     * Shares gained experience with the player's residents: every EXP_DIVISOR
     * points give each resident one experience point, remainders carry over.
     */
    public static void shareExp(ServerPlayer p, int gained) {
        // Zero or negative gains change nothing.
        if (gained <= 0) {
            return;
        }
        PetData d = PetManager.data(p);
        boolean any = false;
        for (Map.Entry<String, Sanctuary> e : homesOf(p).entrySet()) {
            PetType t = PetType.byId(e.getKey());
            Resident r = e.getValue().resident(p.getUUID().toString(), e.getKey());
            // Skips unknown types, away residents and pets the player no longer owns; their pools
            // are not touched.
            if (t == null || r == null || r.away() || !d.owns(t)) {
                continue;
            }
            String k = EXP_KEY + t.id;
            // Each pet has its own pool in the player's counters. Example: pool 15, gained 27
            // gives 42, so add is 2 and 2 is carried over.
            int pool = d.counter(k) + gained;
            int add = pool / EXP_DIVISOR;
            d.counters.put(k, pool % EXP_DIVISOR);
            if (add > 0) {
                // Runs refresh only when some resident actually gained experience, so level
                // changes reach the stored snapshot and the mob's label.
                d.progress(t).addExp(t, add);
                any = true;
            }
        }
        if (any) {
            refresh(p);
        }
    }

    // ---- Entity identification ----

    static String key(Sanctuary s, Resident r) {
        // Format is dimension|packed position|owner|pet. open, openOf and entityFor build the same
        // prefix by hand, so the formats must stay in step.
        return s.dim() + "|" + s.pos().asLong() + "|" + r.owner() + "|" + r.pet();
    }

    public static boolean isResident(Entity e) {
        // Identity lookup in KEYS, so only mobs spawned by this class in the current session
        // count.
        return KEYS.containsKey(e);
    }

    private static Object[] lookup(Entity e) {
        // Maps the entity back to its key, then scans all stored residents for it; returns
        // {Sanctuary, Resident} with the current stored values, or null for unknown entities,
        // non-server levels or residents that are gone.
        String k = KEYS.get(e);
        if (k == null || !(e.level() instanceof ServerLevel level)) {
            return null;
        }
        for (Sanctuary s : all(level.getServer())) {
            for (Resident r : s.residents()) {
                if (key(s, r).equals(k)) {
                    return new Object[]{s, r};
                }
            }
        }
        return null;
    }

    /** The type of the resident entity (lookup by key). */
    static PetType typeOf(Entity e) {
        Object[] o = lookup(e);
        // null for anything that is not a known resident.
        return o == null ? null : ((Resident) o[1]).type();
    }

    static int levelOf(Entity e) {
        Object[] o = lookup(e);
        // Falls back to level 1 when the entity is not a known resident.
        return o == null ? 1 : ((Resident) o[1]).lvl();
    }

    /** Damage factor from the resident's strength training. */
    static double strengthFactor(Entity e) {
        Object[] o = lookup(e);
        // kraft is read as a percentage. Example: kraft 25 gives 1.25; an unknown entity gives
        // 1.0.
        return o == null ? 1.0 : 1.0 + ((Resident) o[1]).kraft() / 100.0;
    }

    /** The sanctuary block of a resident entity, or null. */
    public static BlockPos homeBlock(Entity e) {
        Object[] o = lookup(e);
        // The block position of the stored sanctuary, so it follows the record rather than the
        // mob.
        return o == null ? null : ((Sanctuary) o[0]).pos();
    }

    // ---------------------------------------------------------------------
    // RUNTIME: the entities and their AI override
    // ---------------------------------------------------------------------

    /** Living residents of the session: key --> Mob (only in loaded world areas). */
    private static final java.util.Map<String, net.minecraft.world.entity.Mob> ENTITIES = new java.util.HashMap<>();
    /** Reverse map entity --> key. */
    private static final java.util.Map<net.minecraft.world.entity.Entity, String> KEYS =
            new java.util.IdentityHashMap<>();
    /** Fallen residents: invulnerable and inactive until recovered. */
    private static final java.util.Set<net.minecraft.world.entity.Entity> EXHAUSTED =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /**
     * Clears the entity from every runtime map (ENTITIES, KEYS, EXHAUSTED, MOVE) and discards it
     * if still in the world; an unknown key does nothing.
     */
    private static void removeEntity(String key) {
        net.minecraft.world.entity.Mob mob = ENTITIES.remove(key);
        if (mob == null) {
            return;
        }
        KEYS.remove(mob);
        EXHAUSTED.remove(mob);
        MOVE.remove(mob);
        if (!mob.isRemoved()) {
            mob.discard();
        }
    }

    static ServerLevel levelOf(MinecraftServer server, Sanctuary s) {
        // tryParse gives null for a malformed id; an id naming no loaded dimension makes getLevel
        // return null.
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(s.dim());
        return id == null ? null : server.getLevel(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.DIMENSION, id));
    }

    /**
     * A resident falls in battle: it is not removed, but stays invulnerable and
     * inactive for the recovery time of its level.
     */
    public static boolean onFallen(net.minecraft.world.entity.Mob mob) {
        // Returns false for mobs that are not residents, leaving them to normal handling. For
        // residents the deadline is the game time plus recoveryTicks for the type (WOLF when
        // unknown) and level.
        Object[] o = lookup(mob);
        if (o == null) {
            return false;
        }
        Sanctuary s = (Sanctuary) o[0];
        Resident r = (Resident) o[1];
        PetType t = r.type();
        long until = mob.level().getGameTime()
                + PetCombat.recoveryTicks(t == null ? PetType.WOLF : t, r.lvl());
        List<Resident> l = new ArrayList<>(s.residents());
        // r was found in s's stored list by lookup, so indexOf finds it.
        l.set(l.indexOf(r), r.down(until));
        replace(((ServerLevel) mob.level()).getServer(), s, s.withResidents(l));
        // Health drops to a tenth of the maximum but at least 1. Example: max 20 gives 2.0; max 5
        // gives 0.5, raised to 1.0.
        mob.setHealth(Math.max(1.0F, mob.getMaxHealth() * 0.1F));
        mob.setTarget(null);
        Compat.setInvulnerable(mob, true);
        EXHAUSTED.add(mob);
        return true;
    }

    // ---- Server loop: maintenance and sanctuary AI ----

    private static void tick(MinecraftServer server) {
        // maintain runs before the AI pass each second, so newly spawned or removed mobs take
        // effect in the same tick.
        if (server.getTickCount() % 20 == 0) {
            maintain(server);
        }
        if (server.getTickCount() % 10 == 0) {
            showBorders(server);
        }
        // Refresh the resident data every 10 seconds.
        if (server.getTickCount() % 200 == 0) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                refresh(p);
            }
        }
        // Without live mobs the AI pass is skipped.
        if (ENTITIES.isEmpty()) {
            return;
        }
        // Tick only entities whose resident still exists.
        java.util.Map<String, Object[]> byKey = new java.util.HashMap<>();
        for (Sanctuary s : all(server)) {
            for (Resident r : s.residents()) {
                byKey.put(key(s, r), new Object[]{s, r});
            }
        }
        // Iterates a copy of the entries, so changes to ENTITIES during a resident's tick do not
        // disturb the loop.
        for (java.util.Map.Entry<String, net.minecraft.world.entity.Mob> e : new java.util.ArrayList<>(ENTITIES.entrySet())) {
            net.minecraft.world.entity.Mob mob = e.getValue();
            Object[] o = byKey.get(e.getKey());
            if (o == null || mob.isRemoved()) {
                continue;
            }
            tickResident(mob, (Sanctuary) o[0], (Resident) o[1]);
        }
    }

    /** Places or removes entities so that they match the stored residents and the loaded world. */
    public static void maintain(MinecraftServer server) {
        // wanted collects the keys of residents that should have a live mob; every other mob is
        // removed at the end.
        java.util.Set<String> wanted = new java.util.HashSet<>();
        // Iterates a copy because dissolve writes a new list to storage during the loop.
        for (Sanctuary s : java.util.List.copyOf(all(server))) {
            ServerLevel level = levelOf(server, s);
            // Residents of unloaded sanctuaries are not added to wanted, so their mobs are removed
            // below.
            if (level == null || !level.isLoaded(s.pos())) {
                continue; // chunk unloaded: entities are not loaded either
            }
            BlockState block = level.getBlockState(s.pos());
            // The record is dissolved even though no break event fired, and its residents are
            // evicted.
            if (!block.is(ModBlocks.SANCTUARY)) {
                // The block is gone without a break event: the sanctuary is dissolved.
                dissolve(server, s);
                continue;
            }
            // Set the visual upgrade mark in the block (changes the model).
            boolean up = s.stage() >= 2;
            // Writes the block only when the state differs, avoiding an update every second;
            // UPDATE_CLIENTS sends the change to clients.
            if (block.getValue(SanctuaryBlock.UPGRADED) != up) {
                level.setBlock(s.pos(), block.setValue(SanctuaryBlock.UPGRADED, up), Block.UPDATE_CLIENTS);
            }
            // Loaded but not entity-ticking: residents stay unwanted, so existing mobs are removed
            // and none spawn.
            if (!level.isPositionEntityTicking(s.pos())) {
                continue;
            }
            for (Resident r : s.residents()) {
                PetType t = r.type();
                // Away or unknown residents get no mob.
                if (t == null || r.away()) {
                    continue;
                }
                String k = key(s, r);
                wanted.add(k);
                net.minecraft.world.entity.Mob mob = ENTITIES.get(k);
                // A live handle is kept; a removed one is cleaned out of the maps and respawned
                // below.
                if (mob != null && !mob.isRemoved()) {
                    continue;
                }
                if (mob != null) {
                    removeEntity(k); // stale entity handle
                }
                spawn(level, s, r, t);
            }
        }
        // Residents whose sanctuary lies in unloaded chunks or is gone.
        for (String k : new ArrayList<>(ENTITIES.keySet())) {
            if (!wanted.contains(k)) {
                removeEntity(k);
            }
        }
    }

    private static void spawn(ServerLevel level, Sanctuary s, Resident r, PetType t) {
        // Creates the entity for the pet type; anything that is not a Mob is discarded and nothing
        // is registered.
        net.minecraft.world.entity.Entity raw = t.entityType.create(level,
                net.minecraft.world.entity.EntitySpawnReason.MOB_SUMMONED);
        if (!(raw instanceof net.minecraft.world.entity.Mob mob)) {
            if (raw != null) {
                raw.discard();
            }
            return;
        }
        // When no spot is found in spot's tries, the mob stands on the block above the sanctuary.
        Vec3 at = spot(level, s, t, mob);
        if (at == null) {
            at = Vec3.atBottomCenterOf(s.pos().above());
        }
        // Random yaw, level pitch.
        mob.snapTo(at.x, at.y, at.z, level.getRandom().nextFloat() * 360.0F, 0.0F);
        PetManager.prepare(mob, t);
        mob.addTag(TAG);
        mob.setSilent(t == PetType.GHAST || t == PetType.WARDEN);
        PetAi.setup(mob, t);
        // Health is set after dress so it uses the maximum in effect once the stats are applied.
        dress(mob, s, r);
        mob.setHealth(mob.getMaxHealth());
        String k = key(s, r);
        // The mob is entered in both maps before it joins the level.
        ENTITIES.put(k, mob);
        KEYS.put(mob, k);
        level.addFreshEntity(mob);
    }

    /** Stats, skin and the “[Owner] Name” sign — also after reloads and level-ups. */
    private static void dress(net.minecraft.world.entity.Mob mob, Sanctuary s, Resident r) {
        // Example: owner O, pet name N, level 5 gives "[O] N Lvl 5", with the owner name in white
        // and the rest in the type's colour; an empty name uses the type's display name.
        PetType t = r.type();
        if (t == null) {
            return;
        }
        PetManager.applyStats(mob, t, r.lvl(), r.vit(), r.kraft());
        // An empty stored skin means the type's default.
        PetSkins.apply(mob, t, r.skin().isEmpty() ? PetSkins.defaultSkin(t) : r.skin());
        Component label = r.name().isEmpty() ? t.displayName() : Component.literal(r.name());
        mob.setCustomName(Component.literal("[").withStyle(t.color)
                .append(Component.literal(r.ownerName()).withStyle(ChatFormatting.WHITE))
                .append(Component.literal("] ").withStyle(t.color))
                .append(label.copy().withStyle(t.color))
                .append(Component.literal(" Lvl " + r.lvl()).withStyle(t.color)));
    }

    /** A permitted spawn spot for the pet type in the sanctuary, or null. */
    static Vec3 spot(ServerLevel level, Sanctuary s, PetType t, net.minecraft.world.entity.Mob mob) {
        // Tries up to 24 random columns within radius - 1 (at least 2) of the block. Example stage
        // 1: r is 7 and dx, dz run from -7 to 7. A ghast uses half those offsets (integer
        // division, -3 to 3) and a height 4 to 8 above, needing only a free box.
        net.minecraft.util.RandomSource rnd = level.getRandom();
        int r = Math.max(2, s.radius() - 1);
        for (int tries = 0; tries < 24; tries++) {
            int dx = rnd.nextInt(2 * r + 1) - r;
            int dz = rnd.nextInt(2 * r + 1) - r;
            if (t == PetType.GHAST) {
                BlockPos b = s.pos().offset(dx / 2, 4 + rnd.nextInt(5), dz / 2);
                if (level.noCollision(mob, mob.getDimensions(mob.getPose()).makeBoundingBox(Vec3.atBottomCenterOf(b)))) {
                    return Vec3.atBottomCenterOf(b);
                }
                continue;
            }
            // Scans top-down, so the highest fitting block in a column wins. Water types take the
            // first water block; land types need a sturdy top face below, no danger, room for
            // their box and no lava.
            for (int dy = HEIGHT; dy >= -HEIGHT; dy--) {
                BlockPos b = s.pos().offset(dx, dy, dz);
                if (t.mode == PetType.Mode.WATER) {
                    if (level.getFluidState(b).is(net.minecraft.tags.FluidTags.WATER)) {
                        return Vec3.atBottomCenterOf(b);
                    }
                } else if (level.getBlockState(b.below()).isFaceSturdy(level, b.below(),
                        net.minecraft.core.Direction.UP)
                        && !PetGoals.dangerous(mob, b)
                        && level.noCollision(mob,
                        mob.getDimensions(mob.getPose()).makeBoundingBox(Vec3.atBottomCenterOf(b)))
                        && !level.getFluidState(b).is(net.minecraft.tags.FluidTags.LAVA)) {
                    return Vec3.atBottomCenterOf(b);
                }
            }
        }
        return null;
    }

    // ---- AI override and sanctuary environment ----

    /** Per-entity movement cooldown and escape counter. */
    private static final java.util.Map<net.minecraft.world.entity.Entity, int[]> MOVE =
            new java.util.IdentityHashMap<>();

    /**
     * Order per tick: fallen handling, end of recovery, calming brain AIs, target choice, creeper
     * scaring, fighting, then wandering if not fighting.
     */
    private static void tickResident(net.minecraft.world.entity.Mob mob, Sanctuary s, Resident r) {
        if (!(mob.level() instanceof ServerLevel level)) {
            return;
        }
        PetType t = r.type();
        if (t == null) {
            return;
        }
        long now = level.getGameTime();

        // Fallen: stays invulnerable and inactive until recovered.
        if (r.downUntil() > now) {
            // The invulnerability and health drop are applied once per entity; target and
            // navigation are cleared every tick.
            if (!EXHAUSTED.contains(mob)) {
                EXHAUSTED.add(mob);
                Compat.setInvulnerable(mob, true);
                mob.setHealth(Math.max(1.0F, mob.getMaxHealth() * 0.1F));
            }
            mob.setTarget(null);
            mob.getNavigation().stop();
            if (PetAi.usesBrain(mob)) {
                mob.getBrain().eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET);
            }
            if (mob.tickCount % 40 == 0) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
                        mob.getX(), mob.getY() + mob.getBbHeight(), mob.getZ(), 2, 0.2, 0.1, 0.2, 0.01);
            }
            return;
        }
        // remove returns true only for a mob that was exhausted, so full health is restored once,
        // when recovery ends.
        if (EXHAUSTED.remove(mob)) { // recovery time is over
            Compat.setInvulnerable(mob, false);
            mob.setHealth(mob.getMaxHealth());
        }

        // Brain-based AIs: clear their anger at players and pets.
        boolean brain = PetAi.usesBrain(mob);
        if (brain) {
            calmBrain(mob);
        }

        // Fight enemies in the sanctuary.
        LivingEntity target = mob.tickCount % 10 == 0
                ? findTarget(level, mob, s) : mob.getTarget();
        // Dead targets and pets are dropped, so the pet never fights another pet.
        if (target != null && (!target.isAlive() || PetManager.isPet(target))) {
            target = null;
        }
        // Creepers are scared but not hurt.
        if (mob.tickCount % 40 == 0) {
            // Checked every 40 ticks, whether or not the pet is fighting.
            scareCreepers(level, mob, s);
        }

        // Also syncs a null target, so a mob with nothing to fight stops attacking.
        boolean fighting = engage(mob, t, r.lvl(), target);

        if (fighting) {
            return; // fighting: no wandering
        }
        // No target: clear the brain's attack target.
        if (brain) {
            // Done only for brain AIs; other mobs were already given a null target by engage.
            mob.getBrain().eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET);
        }

        wander(level, mob, s, t, brain);
    }

    /** Sets the pet's target and lets it fight. Returns true if fighting. */
    static boolean engage(net.minecraft.world.entity.Mob mob, PetType t, int lvl, LivingEntity target) {
        // Keep the mob's target in sync with the chosen one.
        if (target != mob.getTarget()) {
            // Sets the target only when it changed, including to null.
            mob.setTarget(target);
        }
        if (target == null) {
            return false;
        }
        if (PetAi.usesBrain(mob)) {
            // Warden and Axolotl receive ATTACK_TARGET and use their own attack; other brain mobs
            // get a WALK_TARGET at speed 1.3 with reach 0 and a hit every 20 ticks within 2.5
            // blocks (6.25 is 2.5 squared).
            boolean nativeFighter = mob instanceof net.minecraft.world.entity.monster.warden.Warden
                    || mob instanceof net.minecraft.world.entity.animal.axolotl.Axolotl;
            if (nativeFighter) {
                mob.getBrain().setMemory(
                        net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET, target);
            } else {
                // Charge the enemy at chase speed; hit once close enough.
                mob.getBrain().setMemory(
                        net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET,
                        new net.minecraft.world.entity.ai.memory.WalkTarget(target, 1.3F, 0));
                if (mob.tickCount % 20 == 0 && mob.distanceToSqr(target) < 6.25) {
                    PetCombat.meleeHit(mob, t, lvl, target);
                }
            }
        }
        // Other mobs act on the target set via setTarget.
        return true;
    }

    private static void calmBrain(net.minecraft.world.entity.Mob mob) {
        // Clears an attack target that is a player or pet, all anger memories, and for a warden
        // also digging and anger at players or pets; piglins are made immune to zombification.
        net.minecraft.world.entity.ai.Brain<?> brain = mob.getBrain();
        var att = brain.getMemoryInternal(
                net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET);
        // A null or empty memory counts as no target.
        if (att != null && att.map(a -> a instanceof Player || PetManager.isPet(a)).orElse(false)) {
            brain.eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET);
        }
        if (brain.hasMemoryValue(net.minecraft.world.entity.ai.memory.MemoryModuleType.ANGRY_AT)) {
            brain.eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ANGRY_AT);
        }
        if (brain.hasMemoryValue(net.minecraft.world.entity.ai.memory.MemoryModuleType.UNIVERSAL_ANGER)) {
            brain.eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.UNIVERSAL_ANGER);
        }
        if (mob instanceof net.minecraft.world.entity.monster.warden.Warden w) {
            // No digging, and no anger at players or pets.
            brain.setMemoryWithExpiry(
                    net.minecraft.world.entity.ai.memory.MemoryModuleType.DIG_COOLDOWN,
                    net.minecraft.util.Unit.INSTANCE, 1200L);
            // At most five passes; each clears the warden's current top anger entry when it is a
            // player or pet, and stops at the first other entity or when none is left.
            for (int i = 0; i < 5; i++) {
                LivingEntity angry = w.getEntityAngryAt().orElse(null);
                if (angry == null || !(angry instanceof Player || PetManager.isPet(angry))) {
                    break;
                }
                w.clearAnger(angry);
            }
        }
        if (mob instanceof net.minecraft.world.entity.monster.piglin.AbstractPiglin piglin) {
            piglin.setImmuneToZombification(true);
        }
    }

    /** Nearest legitimate enemy in the sanctuary: own attacker first, then the scan. */
    static LivingEntity findTarget(ServerLevel level, net.minecraft.world.entity.Mob mob, Sanctuary s) {
        // Self-defense first: a hostile mob that hurt the pet recently and is
        // within 24 blocks, even outside the sanctuary.
        LivingEntity hurtBy = mob.getLastHurtByMob();
        // Self-defence: an alive Enemy that is not a player or pet, hurt this mob within the last
        // 200 ticks, and is within 24 blocks (576 squared).
        if (hurtBy != null && hurtBy.isAlive()
                && !(hurtBy instanceof Player) && !PetManager.isPet(hurtBy)
                && hurtBy instanceof net.minecraft.world.entity.monster.Enemy
                && mob.tickCount - mob.getLastHurtByMobTimestamp() < 200
                && mob.distanceToSqr(hurtBy) < 24.0 * 24.0) {
            return hurtBy;
        }
        int r = s.radius();
        // The search box reaches two blocks past the radius and 8 up and down, then contains
        // filters precisely. The best distance starts at 16 squared, so an enemy 16 or more blocks
        // from the pet is never picked even inside the area.
        AABB box = new AABB(s.pos()).inflate(r + 2, 8.0, r + 2);
        LivingEntity best = null;
        double bestD = 16.0 * 16.0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, e -> e instanceof net.minecraft.world.entity.monster.Enemy && e.isAlive())) {
            // Skips creepers (handled by scareCreepers), neutral mobs, piglins, pets, rescue cage
            // guards and anything outside the area.
            if (e instanceof net.minecraft.world.entity.monster.Creeper
                    || e instanceof net.minecraft.world.entity.NeutralMob
                    || e instanceof net.minecraft.world.entity.monster.piglin.AbstractPiglin
                    || PetManager.isPet(e)
                    || RescueCages.isGuard(e)
                    || !s.contains(e.position())) {
                continue;
            }
            // Strict comparison keeps the first of equally near enemies.
            double d = mob.distanceToSqr(e);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    private static void scareCreepers(ServerLevel level, net.minecraft.world.entity.Mob mob, Sanctuary s) {
        // Creepers within 8 blocks of the pet and inside the area are pushed away from the
        // sanctuary centre; one sound plays per creeper.
        for (net.minecraft.world.entity.monster.Creeper c : level.getEntitiesOfClass(
                net.minecraft.world.entity.monster.Creeper.class, mob.getBoundingBox().inflate(8.0),
                c -> c.isAlive() && s.contains(c.position()))) {
            // Horizontal direction only; y is zeroed.
            Vec3 out = c.position().subtract(Vec3.atCenterOf(s.pos())).multiply(1.0, 0.0, 1.0);
            if (out.lengthSqr() < 1.0E-4) {
                // A creeper at the centre gets +X, so normalize never sees a zero vector.
                out = new Vec3(1.0, 0.0, 0.0);
            }
            out = out.normalize();
            c.setTarget(null);
            // -1 makes the creeper's fuse count down instead of up.
            c.setSwellDir(-1);
            c.push(out.x * 0.9, 0.35, out.z * 0.9);
            // Marks the entity so the new velocity reaches clients.
            c.needsSync = true;
            level.playSound(null, mob.blockPosition(), net.minecraft.sounds.SoundEvents.FOX_AGGRO,
                    net.minecraft.sounds.SoundSource.NEUTRAL, 0.6F, 1.2F);
        }
    }

    private static void wander(ServerLevel level, net.minecraft.world.entity.Mob mob, Sanctuary s,
                               PetType t, boolean brain) {
        // Pets outside the sanctuary walk back, or are teleported back when too
        // far away or outside for too long.
        int[] m = MOVE.computeIfAbsent(mob, k -> new int[]{mob.tickCount + 40, 0});
        Vec3 home = Vec3.atBottomCenterOf(s.pos());
        boolean inside = s.contains(mob.position());
        if (!inside) {
            m[1]++;
            // Example stage 1: teleport when more than 24 blocks from the block or after more than
            // 100 consecutive ticks outside the area.
            double far = s.radius() + 16;
            if (mob.distanceToSqr(home) > far * far || m[1] > 100) {
                // Too far away or outside too long: bring back directly.
                Vec3 back = spot(level, s, t, mob);
                // With no free spot the mob stays put, but the counter still resets, so another
                // try follows after another 100 ticks outside.
                if (back != null) {
                    mob.getNavigation().stop();
                    mob.teleportTo(back.x, back.y, back.z);
                }
                m[1] = 0;
                return;
            }
            if (mob.tickCount % 20 == 0) {
                // Paths home every 20 ticks; a ghast aims 6 blocks above the block.
                go(mob, t == PetType.GHAST ? home.add(0, 6, 0) : home, 1.1, brain);
            }
            return;
        }
        // Being inside resets the outside counter.
        m[1] = 0;
        if (mob.tickCount < m[0]) {
            return;
        }
        // The next wander comes 120 to 279 ticks later.
        m[0] = mob.tickCount + 120 + level.getRandom().nextInt(160);
        Vec3 to = spot(level, s, t, mob);
        if (to != null) {
            go(mob, to, 0.9, brain);
        }
    }

    /** Moves a sanctuary pet — with the Brain WalkTarget for Brain-AIs. */
    private static void go(net.minecraft.world.entity.Mob mob, Vec3 to, double speed, boolean brain) {
        // Ghasts steer through their move control at speed 1.0, whatever speed is given; brain AIs
        // get a WALK_TARGET with reach 1; others use navigation.
        if (mob instanceof net.minecraft.world.entity.monster.Ghast) {
            mob.getMoveControl().setWantedPosition(to.x, to.y, to.z, 1.0);
        } else if (brain) {
            mob.getBrain().setMemory(
                    net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET,
                    new net.minecraft.world.entity.ai.memory.WalkTarget(to, (float) speed, 1));
        } else {
            mob.getNavigation().moveTo(to.x, to.y, to.z, speed);
        }
    }

    /** Shows the boundary with particles to the players who point at the block. */
    private static void showBorders(MinecraftServer server) {
        // For each player whose ray, up to 6 blocks and ignoring fluids, hits a registered
        // sanctuary block, particles are sent to that player alone.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!(p.pick(6.0, 0.0F, false) instanceof BlockHitResult bh)) {
                continue;
            }
            if (bh.getType() != HitResult.Type.BLOCK
                    || !p.level().getBlockState(bh.getBlockPos()).is(ModBlocks.SANCTUARY)) {
                continue;
            }
            Sanctuary s = at(server, p.level(), bh.getBlockPos());
            if (s == null) {
                continue;
            }
            ServerLevel level = p.level();
            int r = s.radius();
            double cx = s.pos().getX() + 0.5;
            double cz = s.pos().getZ() + 0.5;
            double y = s.pos().getY() + 0.6;
            // Particles every 2 blocks on all four edges, placed at the same distance contains
            // uses. Example stage 1: i from -8 to 8 gives 9 points per edge, 36 particles every 10
            // ticks.
            for (int i = -r; i <= r; i += 2) {
                for (double[] q : new double[][]{{cx + i, cz - r - 0.5}, {cx + i, cz + r + 0.5},
                        {cx - r - 0.5, cz + i}, {cx + r + 0.5, cz + i}}) {
                    level.sendParticles(p, net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER, true, false,
                            q[0], y, q[1], 1, 0.0, 0.2, 0.0, 0.0);
                }
            }
        }
    }

    // ---- GUI actions (sent when the sanctuary is open) ----

    /** Currently open sanctuaries: player --> sanctuary key. */
    private static final java.util.Map<java.util.UUID, String> OPEN = new java.util.HashMap<>();

    /** Opens the sanctuary GUI for a player. */
    public static void open(ServerPlayer p, BlockPos pos) {
        // Stores dimension and position rather than the record, so later actions read the current
        // stored state.
        Sanctuary s = at(p.level().getServer(), p.level(), pos);
        if (s == null) {
            PetManager.msg(p, Component.translatable("msg.mcpets.sanctuary.unknown").withStyle(ChatFormatting.RED));
            return;
        }
        OPEN.put(p.getUUID(), s.dim() + "|" + s.pos().asLong());
        Network.sendSanctuary(p, s);
    }

    /** The player's open sanctuary, fresh from storage, if still within reach; otherwise null. */
    public static Sanctuary openOf(ServerPlayer p) {
        // The key must still name a stored sanctuary in the player's dimension whose block centre
        // is within 8 blocks; otherwise null and GUI actions do nothing. The OPEN entry itself
        // stays.
        String key = OPEN.get(p.getUUID());
        if (key == null) {
            return null;
        }
        for (Sanctuary s : all(p.level().getServer())) {
            if ((s.dim() + "|" + s.pos().asLong()).equals(key)
                    && s.dim().equals(dimId(p.level())) && s.pos().closerToCenterThan(p.position(), 8.0)) {
                return s;
            }
        }
        return null;
    }

    /** Executes an action coming from the sanctuary GUI. */
    public static void action(ServerPlayer p, String arg) {
        Sanctuary s = openOf(p);
        if (s == null) {
            return;
        }
        // The -1 limit keeps trailing empty fields, so "allow|" gives an empty name that isBlank
        // rejects. An unknown pet id becomes null and that action is skipped.
        String[] a = arg.split("\\|", -1);
        PetType t1 = a.length > 1 ? PetType.byId(a[1]) : null;
        PetType t2 = a.length > 2 ? PetType.byId(a[2]) : null;
        // Each action runs its own permission checks; unknown action names do nothing.
        switch (a[0]) {
            case "in" -> {
                if (t1 != null) moveIn(p, s, t1);
            }
            case "out" -> {
                if (t1 != null) takeOut(p, s, t1);
            }
            case "swap" -> {
                // t1 moves in and t2 moves out.
                if (t1 != null && t2 != null) swap(p, s, t1, t2);
            }
            // Cycles 0, 1, 2, back to 0.
            case "access" -> setAccess(p, s, (s.access() + 1) % 3);
            case "allow" -> {
                // allow trims the name; deny matches it exactly as sent.
                if (a.length > 1 && !a[1].isBlank()) allow(p, s, a[1].trim());
            }
            case "deny" -> {
                if (a.length > 1) deny(p, s, a[1]);
            }
            case "upgrade" -> upgrade(p, s);
            case "skin" -> {
                if (t1 != null) cycleSkin(p, s, t1);
            }
            default -> {
            }
        }
        // After the action the sanctuary may be gone; otherwise the GUI gets the fresh state.
        Sanctuary now = openOf(p);
        if (now != null) {
            Network.sendSanctuary(p, now);
        }
    }

    /** Whether the player could move a pet in (free slot and guest limit). */
    public static boolean hasRoomFor(ServerPlayer p, Sanctuary s) {
        // Same capacity and guest-limit rule as moveIn, without the pet checks.
        String me = p.getUUID().toString();
        return s.residents().size() < s.slots()
                && (s.owner().equals(me) || s.countOf(me) < 1);
    }

    /** Access name for the menu. */
    public static MutableComponent accessName(int access) {
        // The translation key ends in the numeric access value.
        return Component.translatable("gui.mcpets.sanctuary.access." + access);
    }

    /** The pet's entity in the sanctuary right now, or null. */
    public static Mob entityFor(Sanctuary s, UUID owner, PetType t) {
        // Builds the key format of key(); owners are stored as UUID.toString, so the text matches.
        return ENTITIES.get(s.dim() + "|" + s.pos().asLong() + "|" + owner + "|" + t.id);
    }

    /** Removes every pet of a player from all sanctuaries; sanctuaries the player owns are dissolved. */
    public static void removeAllOf(MinecraftServer server, UUID owner) {
        String o = owner.toString();
        // Iterates a copy because dissolve and replace write new lists. Owned sanctuaries are
        // dissolved, evicting every resident with notices; elsewhere only this owner's pets are
        // removed, without notice and without touching any retinue.
        for (Sanctuary s : java.util.List.copyOf(all(server))) {
            if (s.owner().equals(o)) {
                dissolve(server, s);
                continue;
            }
            if (s.countOf(o) > 0) {
                List<Resident> keep = new ArrayList<>();
                for (Resident r : s.residents()) {
                    if (r.owner().equals(o)) {
                        removeEntity(key(s, r));
                    } else {
                        keep.add(r);
                    }
                }
                replace(server, s, s.withResidents(keep));
            }
        }
    }
}
