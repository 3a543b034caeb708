/*
 * Runs the rescue-order side of the order board, from offer to completion or failure. An offered
 * order names a random animal kind and owner. Accepting it in the overworld picks a target, a
 * search circle around it and a map, and sets the order to SEARCHING. A once-a-second tick spawns
 * the animal when the player comes within range, sets hostiles on it, and completes the order once
 * it stands by an order board. Deaths are kept in the world-wide LOST attachment until applyLost
 * turns them into FAILED orders. Circle pixels are kept per map data in CIRCLES, and keepsCircle
 * reads them.
 */
package de.norteno.pet;

import com.mojang.serialization.Codec;

import de.norteno.ModBlocks;
import de.norteno.NorteNo;
import de.norteno.compat.Compat;
import de.norteno.mixin.AgeableMobAccess;
import de.norteno.mixin.MapItemSavedDataAccess;
import de.norteno.net.Network;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** Rescue orders from the order board: find a lost animal and lead it back to the board. */
public final class RescueOrders {
    /**
     * Values of Orders.Rescue.state(). tick only advances SEARCHING orders, arrive sets RETURNED
     * and applyLost sets FAILED.
     */
    public static final int OFFERED = 0, SEARCHING = 1, FAILED = 2, RETURNED = 3;

    /**
     * Entity tag put on every spawned rescue animal; the death, use and load listeners recognize
     * rescue animals by it.
     */
    static final String TAG = "mcpets.rescue";
    /**
     * The owner's UUID string is appended to this prefix. The use listener compares the whole tag,
     * while onLoad parses the suffix back into a UUID.
     */
    static final String OWNER_TAG = "mcpets.rescue_owner:";
    /**
     * Key in a map item's custom data holding the order's rescue id; isMapOf and redrawHeldMaps
     * match maps to orders through it.
     */
    static final String MAP_TAG = "mcpets_rescue_map";
    /** Distance from the target at which the animal spawns. */
    static final int SPAWN_DIST = 48;
    /** Arrival distance to the order board. */
    static final int ARRIVE_DIST = 5;
    /** Radius in which hostiles are set on the animal. */
    static final int HUNT_DIST = 16;
    /**
     * Circle radius in blocks for tiers below Orders.HARD; act uses RADIUS_HARD at or above that
     * tier.
     */
    public static final int RADIUS_MEDIUM = 40;
    public static final int RADIUS_HARD = 56;
    /** Largest map scale tried for rescue maps. */
    static final int MAX_SCALE = 3;
    /** Circles of all registered rescue maps, as 128x128 masks. Weak keys: entries vanish
     *  together with their map data. */
    private static final java.util.Map<MapItemSavedData, java.util.BitSet> CIRCLES =
        java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /**
     * id is what an order stores, type is what spawn creates, and biome is the test pickTarget
     * prefers when sampling targets.
     */
    record Animal(String id, EntityType<?> type, java.util.function.Predicate<Holder<Biome>> biome) { }

    /**
     * Order matters: animal() falls back to the first entry for an unknown id.
     */
    static final List<Animal> ANIMALS = List.of(
        new Animal("wolf", EntityTypes.WOLF, b -> b.is(BiomeTags.IS_FOREST) || b.is(BiomeTags.IS_TAIGA)),
        new Animal("cat", EntityTypes.CAT, b -> b.is(BiomeTags.IS_JUNGLE)),
        new Animal("parrot", EntityTypes.PARROT, b -> b.is(BiomeTags.IS_JUNGLE)),
        new Animal("rabbit", EntityTypes.RABBIT, b -> true),
        new Animal("chicken", EntityTypes.CHICKEN, b -> true),
        new Animal("panda", EntityTypes.PANDA, b -> b.is(BiomeTags.IS_JUNGLE)),
        new Animal("polar_bear", EntityTypes.POLAR_BEAR, b -> b.is(Perks.CompanionTags.COLD_BIOMES))
    );

    /** Owner names for rescue offers. */
    static final List<String> OWNERS = List.of(
        "Luna", "Emma", "Ben", "Paul", "Mia", "Lena", "Finn", "Ida",
        "Theo", "Ella", "Noah", "Greta", "Anton", "Frida", "Karl", "Rosa", "Jonah", "Lotte", "Emil", "Hanna");

    /** World-persistent UUIDs of rescue animals that died. */
    public static final AttachmentType<List<String>> LOST = AttachmentRegistry.builder()
        .persistent(Codec.STRING.listOf())
        .initializer(List::of)
        .buildAndRegister(NorteNo.id("rescue_lost"));

    /** The animal currently being added by {@link #spawn}; no order references it yet,
     *  so the load listener must skip it. */
    private static java.util.UUID spawning;
    /** Overworld ticks between two rescue maps per player. */
    static final int MAP_COOLDOWN = 600;
    /**
     * Overworld game time of each player's last map handout, keyed by player UUID. It lives only
     * in memory, so cooldowns start over after a restart.
     */
    private static final java.util.Map<java.util.UUID, Long> MAP_GIVEN =
        new java.util.concurrent.ConcurrentHashMap<>();

    private RescueOrders() { }

    /**
     * Registers every listener this class needs; calling it twice would register each one twice.
     */
    static void init() {
        RescueCages.init();
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            // tick and the cage tick run every 20 server ticks, so spawning, hunting and arrival
            // are checked about once a second.
            if (s.getTickCount() % 20 == 0) { tick(s); RescueCages.tick(s); }
        });
        // Runs every tick so a circle lost from map data is redrawn on the next tick a rescue map
        // is held.
        ServerTickEvents.START_SERVER_TICK.register(RescueOrders::redrawHeldMaps);
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (!(entity.level() instanceof ServerLevel level)) return;
            // A dead rescue animal is recorded in LOST and its cage is closed, even if its owner
            // is offline.
            if (entity.entityTags().contains(TAG)) {
                markLost(level.getServer(), entity.getUUID());
                RescueCages.close(level.getServer(), entity.getUUID());
            } else if (RescueCages.isGuard(entity)) {
                RescueCages.guardDied(level.getServer(), entity);
            }
        });
        ServerEntityEvents.ENTITY_LOAD.register(RescueOrders::onLoad);
        ServerEntityEvents.ENTITY_LOAD.register(RescueCages::onLoad);
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            // Only rescue animals on the server are guarded. The owner's tag lets the owner's
            // interaction pass through, while anyone else gets a message and FAIL, which stops the
            // interaction.
            if (level.isClientSide() || !entity.entityTags().contains(TAG)) return InteractionResult.PASS;
            if (entity.entityTags().contains(OWNER_TAG + player.getUUID())) return InteractionResult.PASS;
            if (player instanceof ServerPlayer sp)
                PetManager.msg(sp, Component.translatable("msg.mcpets.rescue.not_yours").withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        });
    }

    // ================================ Core ================================

    static Orders.Order offer(int tier, int marks, int emeralds, RandomSource rnd) {
        // Animal and owner are drawn uniformly. The Rescue part carries only these two names, with
        // zero or empty fields that act fills in on acceptance.
        Animal a = ANIMALS.get(rnd.nextInt(ANIMALS.size()));
        String owner = OWNERS.get(rnd.nextInt(OWNERS.size()));
        return new Orders.Order(tier, "minecraft:lead", 1, 0, "", marks, emeralds, false,
            new Orders.Rescue(a.id(), owner, 0, 0, 0, "", 0, false));
    }

    /**
     * Linear search over the short list; unknown ids yield the first animal, so callers always get
     * a type to name or spawn.
     */
    static Animal animal(String id) {
        for (Animal a : ANIMALS) if (a.id().equals(id)) return a;
        return ANIMALS.get(0);
    }

    /** Display name: owner plus animal kind. */
    public static Component petName(Orders.Rescue r) {
        return Component.translatable("gui.mcpets.rescue.pet", r.owner(), animal(r.animal()).type().getDescription());
    }

    /** Accept, or fetch a fresh map for an active order. */
    static void act(ServerPlayer p, int index) {
        // index must be a valid position on the player's board, or get throws.
        Orders.Board b = Orders.board(p);
        Orders.Order o = b.orders().get(index);
        Orders.Rescue r = o.rescue();
        if (r.state() == OFFERED) {
            // Only overworld acceptance is allowed; map, tick and spawn all work on the overworld,
            // and pickTarget samples biomes in the player's level.
            if (p.level().dimension() != Level.OVERWORLD) {
                PetManager.msg(p, Component.translatable("msg.mcpets.rescue.overworld").withStyle(ChatFormatting.RED));
                return;
            }
            BlockPos target = pickTarget(p, o.tier(), animal(r.animal()));
            net.minecraft.core.GlobalPos board = Network.openBoard(p);
            // Without an open board the player's own position becomes the board point, so view()
            // still has a home to place on the map.
            if (board == null) board = net.minecraft.core.GlobalPos.of(p.level().dimension(), p.blockPosition());
            int radius = o.tier() >= Orders.HARD ? RADIUS_HARD : RADIUS_MEDIUM;
            // Circle center is offset randomly from the target, which stays inside the circle.
            double angle = p.getRandom().nextDouble() * Math.PI * 2;
            // The offset is at most 0.6 of the radius, so the target keeps at least 0.4 of it to
            // the rim. Example: radius 40 gives an offset up to 24 and leaves 16 blocks inside;
            // radius 56 gives up to 33.6 and leaves 22.4.
            double off = p.getRandom().nextDouble() * radius * 0.6;
            int cx = (int) Math.round(target.getX() + Math.cos(angle) * off);
            int cz = (int) Math.round(target.getZ() + Math.sin(angle) * off);
            // The entity stays empty, so tickOrder later takes its spawn branch. The random UUID
            // becomes the id that all maps of this order carry.
            Orders.Order accepted = o.withRescue(r
                .with(target.getX(), target.getY(), target.getZ(), "", SEARCHING, false)
                .withId(java.util.UUID.randomUUID().toString())
                .withBoard(board)
                .withArea(cx, cz, radius));
            // Stored first because giveMap reads the accepted order and may store it again with
            // the new map id.
            Orders.set(p, index, accepted);
            giveMap(p, index, accepted);
            PetManager.msg(p, Component.translatable("msg.mcpets.rescue.accepted", petName(r)).withStyle(ChatFormatting.GREEN));
            p.level().playSound(null, p.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.8f, 1.0f);
        } else if (r.state() == SEARCHING) {
            // Fetch a fresh map, with a 30s cooldown per player.
            long now = p.level().getServer().overworld().getGameTime();
            Long last = MAP_GIVEN.get(p.getUUID());
            // A map already carried wins over the cooldown message, and no second map is handed
            // out.
            if (hasMap(p, r.id())) {
                PetManager.msg(p, Component.translatable("msg.mcpets.rescue.have_map").withStyle(ChatFormatting.YELLOW));
            } else if (last != null && now >= last && now - last < MAP_COOLDOWN) {
                long wait = (MAP_COOLDOWN - (now - last) + 19) / 20; // seconds, rounded up
                PetManager.msg(p, Component.translatable("msg.mcpets.rescue.map_wait", wait).withStyle(ChatFormatting.RED));
            } else {
                giveMap(p, index, o);
                PetManager.msg(p, Component.translatable("msg.mcpets.rescue.new_map").withStyle(ChatFormatting.YELLOW));
            }
        }
        // Sent on every path, including the refused ones, so the client's order list is refreshed
        // after each click.
        Network.sendOrders(p);
    }

    private static void giveMap(ServerPlayer p, int index, Orders.Order o) {
        ItemStack map = map(p, o.rescue());
        MapId id = map.get(DataComponents.MAP_ID);
        // Recording the id lets later fetches reuse the same map data through map() instead of
        // allocating a new map each time.
        if (id != null && id.id() != o.rescue().map())
            Orders.set(p, index, o.withRescue(o.rescue().withMap(id.id()))); // remember the map id for later maps
        Perks.give(p, map);
        // The cooldown starts on every handout, including the first map given on acceptance.
        MAP_GIVEN.put(p.getUUID(), p.level().getServer().overworld().getGameTime());
    }

    /** Does the player carry a map of this order (inventory + cursor)? */
    static boolean hasMap(ServerPlayer p, String id) {
        // An empty id would match any filled map whose custom data lacks MAP_TAG, because isMapOf
        // reads a missing key as "".
        if (id.isEmpty()) return false;
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) if (isMapOf(inv.getItem(i), id)) return true;
        // A map held on the cursor of an open menu is in no inventory slot, so it is checked
        // separately.
        return isMapOf(p.containerMenu.getCarried(), id);
    }

    /** Random point within the tier's range: prefers land in the animal's biome, then any land, then any point. */
    static BlockPos pickTarget(ServerPlayer p, int tier, Animal a) {
        ServerLevel level = p.level();
        RandomSource rnd = p.getRandom();
        // range holds the minimum and maximum distance from the player for this tier.
        int[] range = Orders.rescueRange(tier);
        BlockPos land = null, any = null;
        for (int i = 0; i < 64; i++) {
            double angle = rnd.nextDouble() * Math.PI * 2;
            // dist is uniform in range[0]..range[1] inclusive; Math.max keeps the nextInt bound at
            // least 1, so a reversed range always gives range[0].
            int dist = range[0] + rnd.nextInt(Math.max(1, range[1] - range[0] + 1));
            // y is fixed at 64 here only for the biome lookup; spawn later takes the real surface
            // height.
            BlockPos pos = BlockPos.containing(p.getX() + Math.cos(angle) * dist, 64, p.getZ() + Math.sin(angle) * dist);
            if (any == null) any = pos;
            Holder<Biome> biome = level.getBiome(pos);
            if (biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_RIVER) || biome.is(BiomeTags.IS_BEACH)) continue;
            if (land == null) land = pos;
            if (a.biome().test(biome)) return pos;
        }
        // The loop runs 64 times and sets any on its first pass, so the result is never null.
        return land != null ? land : any;
    }

    static ItemStack map(ServerPlayer p, Orders.Rescue r) {
        ServerLevel level = p.level().getServer().overworld();
        // A positive radius marks an area order with a circle; otherwise the map is centered on
        // the target and marks it directly.
        boolean area = r.radius() > 0;
        // A negative stored id means no map data has been recorded yet.
        MapItemSavedData known = r.map() >= 0 ? level.getMapData(new MapId(r.map())) : null;
        ItemStack map;
        if (known != null) { // map data already exists: reuse it
            map = new ItemStack(Items.FILLED_MAP);
            map.set(DataComponents.MAP_ID, new MapId(r.map()));
            // The circle is redrawn on reused data only if no mask is registered for it (CIRCLES
            // is in memory only) and the data is not locked.
            if (area && !known.locked && !CIRCLES.containsKey(known)) drawCircle(known, r);
        } else if (area) {
            // Build the map data by hand so its center and scale fit the circle.
            int[] view = view(r);
            // view(r) supplies the center and scale, so the circle, and the board when it fits,
            // lie on the map.
            MapItemSavedData data = MapItemSavedDataAccess.mcpets$create(view[0], view[1], (byte) view[2], true, true, false, level.dimension());
            MapId id = level.getFreeMapId();
            level.setMapData(id, data);
            map = new ItemStack(Items.FILLED_MAP);
            map.set(DataComponents.MAP_ID, id);
            // Biome preview, like vanilla exploration maps.
            MapItem.renderBiomePreviewMap(level, map);
            drawCircle(data, r);
        } else {
            // Scale 2 covers 512 blocks across, so the target sits in the middle with 256 blocks
            // to each edge.
            map = MapItem.create(level, r.x(), r.z(), (byte) 2, true, true); // centered on the target
            MapItem.renderBiomePreviewMap(level, map);
        }
        if (!area) // no circle: mark the target itself
            MapItemSavedData.addTargetDecoration(map, new BlockPos(r.x(), r.y(), r.z()), "+", MapDecorationTypes.RED_X);
        else if (view(r)[3] == 1) // view includes the board: mark it
            MapItemSavedData.addTargetDecoration(map, r.board(), "board", MapDecorationTypes.RED_X);
        map.set(DataComponents.CUSTOM_NAME, Component.translatable("item.mcpets.rescue_map", petName(r))
            .withStyle(ChatFormatting.GOLD));
        // The custom data is replaced as a whole; the rescue id under MAP_TAG is what hasMap,
        // removeMaps and redrawHeldMaps look for.
        CompoundTag tag = new CompoundTag();
        tag.putString(MAP_TAG, r.id());
        map.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return map;
    }

    /** {x, z, scale, board shown (1/0)} of the rescue map view: centered between circle and
     *  board if both fit, otherwise on the circle. Uses the smallest scale at which everything
     *  fits with a margin to the rim. */
    public static int[] view(Orders.Rescue r) {
        // An empty board dimension means no board is known, so only a circle-centered view is
        // tried.
        if (!r.bdim().isEmpty()) {
            // Integer midpoint of circle center and board. Example at scale 1: with radius 40 both
            // fit if the board is within about 144 blocks per axis of the circle center; scale 2
            // allows about 368, scale 3 about 816.
            int mx = (r.cx() + r.bx()) / 2, mz = (r.cz() + r.bz()) / 2;
            for (int scale = 1; scale <= MAX_SCALE; scale++)
                if (fits(r, mx, mz, scale, true)) return new int[]{mx, mz, scale, 1};
        }
        // With RADIUS_MEDIUM or RADIUS_HARD this already passes at scale 1, where 112 blocks of
        // usable half-width exceed either radius.
        for (int scale = 1; scale <= MAX_SCALE; scale++)
            if (fits(r, r.cx(), r.cz(), scale, false)) return new int[]{r.cx(), r.cz(), scale, 0};
        return new int[]{r.cx(), r.cz(), MAX_SCALE, 0}; // nothing fits: largest scale
    }

    private static boolean fits(Orders.Rescue r, int mx, int mz, int scale, boolean withBoard) {
        // The map spans 128 << scale blocks, with a margin of 8 << scale at each edge. Example:
        // scale 1 gives size 256 and margin 16, so usable x runs from mx - 112 inclusive to mx +
        // 112 exclusive.
        int size = 128 << scale, x0 = mx - size / 2, z0 = mz - size / 2, margin = 8 << scale;
        boolean circle = r.cx() - r.radius() >= x0 + margin && r.cx() + r.radius() < x0 + size - margin
            && r.cz() - r.radius() >= z0 + margin && r.cz() + r.radius() < z0 + size - margin;
        boolean home = !withBoard || (r.bx() >= x0 + margin && r.bx() < x0 + size - margin
            && r.bz() >= z0 + margin && r.bz() < z0 + size - margin);
        return circle && home;
    }

    /** Redraws the circle on held rescue maps whose map data has no circle registered. */
    static void redrawHeldMaps(MinecraftServer server) {
        // Checks both hands of every online player each tick; maps only in the inventory are
        // handled when next held or reissued.
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            for (ItemStack s : new ItemStack[]{p.getMainHandItem(), p.getOffhandItem()}) {
                if (!s.is(Items.FILLED_MAP)) continue;
                CustomData tag = s.get(DataComponents.CUSTOM_DATA);
                String id = tag == null ? "" : tag.copyTag().getStringOr(MAP_TAG, "");
                if (id.isEmpty()) continue;
                // A player without a board attachment has no orders to match the map against.
                Orders.Board b = p.getAttached(Orders.BOARD);
                if (b == null) continue;
                for (Orders.Order o : b.orders())
                    if (id.equals(o.rescue().id()) && o.rescue().radius() > 0) {
                        MapItemSavedData data = MapItem.getSavedData(s, p.level());
                        // Only unlocked data without a registered mask is redrawn, so each map
                        // data is drawn once per server run.
                        if (data != null && !data.locked && !CIRCLES.containsKey(data))
                            drawCircle(data, o.rescue());
                    }
            }
    }

    /** Should the pixel survive a map update? */
    public static boolean keepsCircle(MapItemSavedData data, int x, int z) {
        // Quick exit while no circle is registered, before the synchronized lookup.
        if (CIRCLES.isEmpty()) return false;
        java.util.BitSet bits = CIRCLES.get(data);
        // The bit index x + z * 128 matches the layout drawCircle uses.
        return bits != null && bits.get(x + z * 128);
    }

    /** Draws a dotted circle onto the map in its scale and records the drawn pixels.
     *  Darker just outside the radius, brighter inside. */
    static void drawCircle(MapItemSavedData data, Orders.Rescue r) {
        java.util.BitSet bits = new java.util.BitSet(128 * 128);
        // Blocks per map pixel. Example: map center 1000, scale 2 (4 blocks per pixel), circle
        // center 1040 and radius 40 give a pixel center of 40 / 4 + 64 = 74 and a pixel radius of
        // 10.
        int scale = 1 << data.scale;
        double cx = (double) (r.cx() - data.centerX) / scale + 64;
        double cz = (double) (r.cz() - data.centerZ) / scale + 64;
        double rad = (double) r.radius() / scale;
        byte red = MapColor.COLOR_RED.getPackedId(MapColor.Brightness.HIGH); // inside
        byte dark = MapColor.COLOR_RED.getPackedId(MapColor.Brightness.LOW); // outside
        for (int x = 0; x < 128; x++) for (int z = 0; z < 128; z++) {
            double dx = x + 0.5 - cx, dz = z + 0.5 - cz;
            double d = Math.sqrt(dx * dx + dz * dz);
            // Only pixels whose centers lie within one pixel of the radius are painted, giving a
            // ring about two pixels thick.
            if (Math.abs(d - rad) > 1.0) continue;
            // atan2 is shifted from -pi..pi to 0..2pi and split into 32 arcs of 11.25 degrees
            // each; skipping every fourth arc leaves three painted arcs, then a gap.
            int seg = (int) Math.floor((Math.atan2(dz, dx) + Math.PI) / (Math.PI * 2) * 32);
            if (seg % 4 == 3) continue; // dotted, not solid
            // Pixels beyond the radius get the dark shade and those within get the bright one, so
            // the inside edge is visible.
            data.setColor(x, z, d > rad ? dark : red);
            bits.set(x + z * 128);
        }
        // Replaces any earlier mask for this data; the weak key lets the entry go once the data is
        // no longer referenced.
        CIRCLES.put(data, bits);
    }

    /** Removes all maps of this order from the inventory and the cursor. */
    static void removeMaps(ServerPlayer p, Orders.Rescue r) {
        // Without an id no map carries this order, and an empty id would match unrelated maps.
        if (r.id().isEmpty()) return;
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (isMapOf(inv.getItem(i), r.id())) inv.setItem(i, ItemStack.EMPTY);
        if (isMapOf(p.containerMenu.getCarried(), r.id())) p.containerMenu.setCarried(ItemStack.EMPTY);
    }

    private static boolean isMapOf(ItemStack s, String id) {
        if (!s.is(Items.FILLED_MAP)) return false;
        CustomData data = s.get(DataComponents.CUSTOM_DATA);
        return data != null && id.equals(data.copyTag().getStringOr(MAP_TAG, ""));
    }

    // ================================ Tick ================================

    static void tick(MinecraftServer server) {
        // Lost animals pending: let Orders.board apply them and resend if the board changed.
        boolean anyLost = !server.overworld().getAttachedOrCreate(LOST).isEmpty();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Boards are compared by identity: a different object from Orders.board means the
            // board was patched and must be resent.
            if (anyLost && p.getAttached(Orders.BOARD) != null) {
                Orders.Board before = p.getAttached(Orders.BOARD);
                if (Orders.board(p) != before) Network.sendOrders(p);
            }
            // Read again after the possible patch, so orders just marked FAILED are not ticked.
            Orders.Board b = p.getAttached(Orders.BOARD);
            if (b == null) continue;
            for (int i = 0; i < b.orders().size(); i++) {
                Orders.Order o = b.orders().get(i);
                if (!o.done() && o.rescue().state() == SEARCHING) tickOrder(p, i, o);
            }
        }
    }

    static void tickOrder(ServerPlayer p, int index, Orders.Order o) {
        Orders.Rescue r = o.rescue();
        ServerLevel overworld = p.level().getServer().overworld();
        // The stored entity id is parsed only when present; an empty id means the animal has not
        // spawned yet.
        Entity pet = r.entity().isEmpty() ? null : find(p.level().getServer(), java.util.UUID.fromString(r.entity()));
        if (pet == null && r.entity().isEmpty()) {
            // Only an owner standing in the overworld triggers the spawn.
            if (p.level() != overworld) return;
            double dx = p.getX() - r.x(), dz = p.getZ() - r.z();
            BlockPos at = new BlockPos(r.x(), 64, r.z());
            // Spawning waits until the player is within 48 blocks horizontally and the target
            // chunk is loaded, so the heightmap read in spawn sees real terrain.
            if (dx * dx + dz * dz > SPAWN_DIST * SPAWN_DIST || !overworld.hasChunkAt(at)) return;
            Mob spawned = spawn(overworld, p, o);
            // A failed spawn keeps the order unchanged, so it is tried again on the next tick.
            if (spawned == null) return;
            // Stores the actual surface height, the new entity UUID and whether the spawn was
            // guarded, which arrive later uses to pick the exam event.
            Orders.set(p, index, o.withRescue(r.with(r.x(), spawned.getBlockY(), r.z(),
                spawned.getUUID().toString(), SEARCHING, guarded(overworld, o))));
            Network.sendOrders(p);
            return;
        }
        // The animal was spawned but is not loaded in any level right now; the order waits.
        if (pet == null) return; // animal not loaded
        // Arrival is checked before the cage test, so an animal standing at the board completes
        // the order.
        if (atOrigin(pet, r)) {
            arrive(p, index, o, pet);
            return;
        }
        // While caged the animal stays protected and is not hunted.
        if (RescueCages.of(p.level().getServer(), pet.getUUID()) != null) return; // still caged
        if (Compat.isInvulnerable(pet))
            Compat.setInvulnerable(pet, false); // out of the cage: no longer protected
        hunt(pet);
    }

    private static Entity find(MinecraftServer server, java.util.UUID id) {
        // The animal may have been led into another dimension, so every level is searched.
        for (ServerLevel level : server.getAllLevels()) {
            Entity e = level.getEntity(id);
            if (e != null) return e;
        }
        return null;
    }

    /** Hard tiers are caged and guarded, except on peaceful. */
    static boolean guarded(ServerLevel level, Orders.Order o) {
        return o.tier() >= Orders.HARD && level.getDifficulty() != Difficulty.PEACEFUL;
    }

    /** Spawns the rescue animal at the target as a named, persistent baby; on hard tiers
     *  (outside peaceful) inside a cage with pillager guards. */
    static Mob spawn(ServerLevel level, ServerPlayer owner, Orders.Order o) {
        Orders.Rescue r = o.rescue();
        Animal a = animal(r.animal());
        // The surface height at the target column, ignoring leaves, so the animal stands on the
        // ground.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, r.x(), r.z());
        Entity e = a.type().create(level, EntitySpawnReason.EVENT);
        // A type that does not create a Mob yields null, and tickOrder retries on the next tick.
        if (!(e instanceof Mob mob)) return null;
        mob.snapTo(r.x() + 0.5, y, r.z() + 0.5, owner.getRandom().nextFloat() * 360f, 0);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), EntitySpawnReason.EVENT, null);
        if (mob instanceof AgeableMob ageable) { // locked as a baby
            // A negative age makes it a baby, and the age lock keeps it from growing up during the
            // rescue.
            ageable.setAge(-24000);
            ((AgeableMobAccess) ageable).mcpets$setAgeLocked(true);
        }
        mob.setPersistenceRequired();
        mob.setCustomName(petName(r));
        mob.setCustomNameVisible(true);
        mob.addTag(TAG);
        // This tag lets the use listener allow the owner, and onLoad find the owner.
        mob.addTag(OWNER_TAG + owner.getUUID());
        boolean hard = guarded(level, o);
        if (hard) {
            RescueCages.build(level, mob.blockPosition());
            Compat.setInvulnerable(mob, true); // protected while caged
        }
        // ENTITY_LOAD fires inside addFreshEntity before tickOrder stores the UUID; without this
        // marker onLoad would find no order naming the animal and discard it. finally clears it
        // even when adding throws.
        spawning = mob.getUUID();
        try { level.addFreshEntity(mob); } finally { spawning = null; }
        if (hard) {
            RescueCages.register(level.getServer(), mob.blockPosition(), mob.getUUID(), owner.getUUID(), 3);
            // Three pillagers around the cage.
            int guards = 0;
            for (int k = 0; k < 3; k++) {
                Entity g = EntityTypes.PILLAGER.create(level, EntitySpawnReason.EVENT);
                if (!(g instanceof Mob guard)) continue;
                // Guards stand 120 degrees apart on a ring of radius 5 around the target, each on
                // the surface of its own column.
                double angle = k * Math.PI * 2 / 3;
                int gx = (int) Math.floor(r.x() + Math.cos(angle) * 5), gz = (int) Math.floor(r.z() + Math.sin(angle) * 5);
                guard.snapTo(gx + 0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, gx, gz), gz + 0.5, 0, 0);
                guard.finalizeSpawn(level, level.getCurrentDifficultyAt(guard.blockPosition()), EntitySpawnReason.EVENT, null);
                guard.setPersistenceRequired();
                // The tag names the caged animal's UUID, tying each pillager to this cage.
                guard.addTag("mcpets.rescue_guard:" + mob.getUUID());
                if (level.addFreshEntity(guard)) guards++;
            }
            // The count of guards actually added is stored, since creation or adding can fail for
            // any of the three.
            RescueCages.setGuards(level.getServer(), mob.getUUID(), guards);
            PetManager.msg(owner, Component.translatable("msg.mcpets.rescue.caged", petName(r))
                .withStyle(ChatFormatting.GOLD));
        }
        return mob;
    }

    /** Sets nearby idle hostiles that can see the rescue animal on it. */
    static void hunt(Entity pet) {
        if (!(pet instanceof LivingEntity prey) || !(pet.level() instanceof ServerLevel level)) return;
        for (Monster m : level.getEntitiesOfClass(Monster.class,
            pet.getBoundingBox().inflate(HUNT_DIST), m -> m.isAlive() && !PetManager.isPet(m)
                && !RescueCages.isGuard(m))) {
            // Monsters with a living target are left alone, so fights with players are not broken
            // off.
            if (m.getTarget() != null && m.getTarget().isAlive()) continue; // already busy
            // Wardens, piglins and the wither are never redirected, and only monsters with line of
            // sight to the animal are set on it.
            if (m instanceof Warden || m instanceof AbstractPiglin || m instanceof WitherBoss
                || !m.getSensing().hasLineOfSight(prey)) continue;
            m.setTarget(prey);
        }
    }

    /** Is the animal back? With a stored board: near that board block. Otherwise: near any order board. */
    static boolean atOrigin(Entity pet, Orders.Rescue r) {
        // Without a stored board, any order board within 5 blocks horizontally and 2 vertically
        // counts.
        if (r.bdim().isEmpty()) return nearBoard(pet);
        // The animal must be in the dimension recorded for the board.
        if (!pet.level().dimension().identifier().toString().equals(r.bdim())) return false;
        BlockPos b = r.board();
        // The board block must still stand at its position; a removed board means the animal
        // cannot arrive there.
        return pet.blockPosition().closerThan(b, 6) && pet.level().getBlockState(b).is(ModBlocks.ORDER_BOARD);
    }

    static boolean nearBoard(Entity pet) {
        BlockPos c = pet.blockPosition();
        // Scans an 11 by 5 by 11 box, 605 block states, on each check.
        for (BlockPos pos : BlockPos.betweenClosed(c.offset(-ARRIVE_DIST, -2, -ARRIVE_DIST), c.offset(ARRIVE_DIST, 2, ARRIVE_DIST)))
            if (pet.level().getBlockState(pos).is(ModBlocks.ORDER_BOARD)) return true;
        return false;
    }

    /** Hands the animal over: completes the order and pays the reward. */
    static void arrive(ServerPlayer p, int index, Orders.Order o, Entity pet) {
        // A lead on the animal is removed and a new lead item is given to the player.
        if (pet instanceof Leashable l && l.isLeashed()) {
            l.removeLeash(); // give the lead back
            Perks.give(p, new ItemStack(Items.LEAD));
        }
        if (pet.level() instanceof ServerLevel level)
            level.sendParticles(ParticleTypes.HEART, pet.getX(), pet.getY(0.8), pet.getZ(), 8, 0.4, 0.3, 0.4, 0.05);
        pet.discard();
        // The cage record is closed after the animal leaves the world.
        RescueCages.close(p.level().getServer(), pet.getUUID());
        removeMaps(p, o.rescue());
        // The delivered count is set equal to the required count and done is true, so tick skips
        // this order from now on.
        Orders.Order done = new Orders.Order(o.tier(), o.item(), o.count(), o.count(), o.area(),
            o.marks(), o.emeralds(), true,
            o.rescue().with(o.rescue().x(), o.rescue().y(), o.rescue().z(), o.rescue().entity(),
                RETURNED, o.rescue().guarded()));
        Orders.set(p, index, done);
        PetManager.msg(p, Component.translatable("msg.mcpets.rescue.returned", petName(o.rescue()))
            .withStyle(ChatFormatting.GREEN));
        // The reward follows storing the finished order, so the board already shows it as done.
        Orders.reward(p, done);
        GuildHall.examEvent(p, o.rescue().guarded() ? GuildHall.EXAM_RESCUE_HARD : GuildHall.EXAM_RESCUE);
        Network.sendOrders(p);
    }

    /** Records a dead rescue animal world-wide, so its order can fail even while the owner is offline. */
    static void markLost(MinecraftServer server, java.util.UUID id) {
        // The stored list is copied into a mutable one; a UUID already present is not added again,
        // and List.copyOf stores an unmodifiable list back.
        List<String> l = new ArrayList<>(server.overworld().getAttachedOrCreate(LOST));
        if (!l.contains(id.toString())) l.add(id.toString());
        server.overworld().setAttached(LOST, List.copyOf(l));
    }

    /** Marks orders whose animal died as FAILED and removes their maps. Returns the patched
     *  board if anything has changed, otherwise {@code b}. */
    static Orders.Board applyLost(ServerPlayer p, Orders.Board b) {
        MinecraftServer server = p.level().getServer();
        // getServer can return null; the board is then returned unchanged.
        if (server == null) return b; // no server, nothing to look up
        List<String> lost = server.overworld().getAttachedOrCreate(LOST);
        if (lost.isEmpty()) return b;
        List<Orders.Order> l = new ArrayList<>(b.orders());
        // Each matched UUID is taken out of left, so ids belonging to other players' orders stay
        // in LOST for their own boards.
        List<String> left = new ArrayList<>(lost);
        boolean changed = false;
        for (int i = 0; i < l.size(); i++) {
            Orders.Rescue r = l.get(i).rescue();
            // Only SEARCHING orders whose animal has spawned can fail; the UUID must still be in
            // left.
            if (r.state() != SEARCHING || r.entity().isEmpty() || !left.remove(r.entity())) continue;
            l.set(i, l.get(i).withRescue(r.with(r.x(), r.y(), r.z(), r.entity(), FAILED, r.guarded())));
            removeMaps(p, r);
            PetManager.msg(p, Component.translatable("msg.mcpets.rescue.lost", petName(r))
                .withStyle(ChatFormatting.RED));
            changed = true;
        }
        if (!changed) return b;
        // LOST is rewritten only when an order changed, keeping the ids not matched here.
        server.overworld().setAttached(LOST, List.copyOf(left));
        // Issue and reroll values carry over; only the orders list is replaced.
        return new Orders.Board(b.issued(), b.rerolled(), List.copyOf(l));
    }

    /** A rescue animal loading: if its online owner has no active order for it, it is
     *  discarded and its cage closed. */
    private static void onLoad(Entity e, ServerLevel level) {
        // Non-rescue entities and the animal currently being added by spawn are ignored.
        if (!e.entityTags().contains(TAG) || e.getUUID().equals(spawning)) return;
        for (String tag : e.entityTags()) {
            if (!tag.startsWith(OWNER_TAG)) continue;
            ServerPlayer owner;
            try {
                owner = level.getServer().getPlayerList().getPlayer(
                    java.util.UUID.fromString(tag.substring(OWNER_TAG.length())));
            } catch (IllegalArgumentException ex) { return; }
            if (owner == null) return; // owner offline: keep the animal
            Orders.Board b = owner.getAttached(Orders.BOARD);
            String id = e.getUUID().toString();
            // The animal is wanted only if an open SEARCHING order of the owner names its UUID.
            boolean wanted = b != null && b.orders().stream().anyMatch(o -> !o.done()
                && o.rescue().state() == SEARCHING && id.equals(o.rescue().entity()));
            if (!wanted) {
                e.discard();
                java.util.UUID pet = e.getUUID();
                // Cage closing is handed to the server's task queue, so it runs after the load
                // event has returned.
                level.getServer().execute(() -> RescueCages.close(level.getServer(), pet)); // close its cage
            }
            // Only the first owner tag found is checked.
            return;
        }
    }
}
