/*
 * Server-side tests: each starts a session from TestHost, gives the player an active pet and then
 * drives ticks, commands, break events or handler methods directly. They check pet progress,
 * counters, guild exams and sent payloads. Shared setup lives in private helpers: pet activation,
 * spawning and killing mobs, replaying a block break, a full expedition run, reading the last
 * ability payload, and calling the warden mixin's handlers by reflection. Each test ends by
 * stopping its session.
 */
package de.norteno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.norteno.mixin.WardenSpawnTrackerMixin;
import de.norteno.net.Network;
import de.norteno.pet.Expeditions;
import de.norteno.pet.GuildHall;
import de.norteno.pet.Orders;
import de.norteno.pet.Perks;
import de.norteno.pet.PetData;
import de.norteno.pet.PetGates;
import de.norteno.pet.PetManager;
import de.norteno.pet.PetType;
import de.norteno.pet.PlacedBlocks;
import de.norteno.pet.RescueOrders;
import de.norteno.pet.TreasureSense;

import java.lang.reflect.Method;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.loader.impl.launch.StandInLauncher;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class HooksTest {
    @Test
    void dolphinPerkRunsTreasureSenseAndTheHudShowsItsCooldown() {
        StandInLauncher.Session s = TestHost.start(4);
        ServerPlayer p = s.player();
        // Flag 3 updates neighbours and sends the change to clients.
        p.level().setBlock(p.blockPosition().offset(1, 0, 0), Blocks.WATER.defaultBlockState(), 3);
        active(p, PetType.DOLPHIN, 20);
        // The target is the player's own block, so it is reached without moving.
        TreasureSense.setTargetForTest(p, p.blockPosition());
        String out = s.run("tick 40");
        assertNull(TreasureSense.target(p));
        assertTrue(p.getAttachedOrCreate(ModAttachments.TREASURES_FOUND).contains(p.blockPosition().asLong()));
        assertTrue(out.contains("You reached the"), out);
        Network.AbilityPayload hud = ability(s, p);
        assertEquals("hud.mcpets.treasure_sense", hud.key());
        assertTrue(hud.remaining() > 0 && hud.remaining() < hud.total(), hud.toString());
        // Runs as typed text through the session; "Player" is the name of the session's player.
        s.run("/mcpets cooldowns Player dolphin");
        assertEquals(0, TreasureSense.remaining(p));
        s.stop();
    }

    @Test
    void wardenWarningIgnoresOnlyOtherPlayersPetWardens() throws Exception {
        StandInLauncher.Session s = TestHost.start(4);
        ServerPlayer p = s.player();
        // Permission set 0 makes the second player a non-operator.
        ServerPlayer other = s.server.getPlayerList().placeNewPlayer("Other", UUID.randomUUID(), new PermissionSet(0));
        other.setPos(p.getX() + 4, p.getY(), p.getZ());
        active(other, PetType.WARDEN, 20);
        ServerLevel level = p.level();
        BlockPos at = p.blockPosition();
        assertFalse(wardenNear(level, at, p));
        assertTrue(wardenNear(level, at, other));
        spawn(level, EntityTypes.WARDEN, p.getX() - 6, p.getY(), p.getZ());
        assertTrue(wardenNear(level, at, p));
        s.stop();
    }

    @Test
    void guildExamsCountAReturnedRescueAndALongExpedition() {
        StandInLauncher.Session s = TestHost.start(4);
        ServerPlayer p = s.player();
        PetData d = PetManager.data(p);
        ServerLevel level = p.level();
        BlockPos board = p.blockPosition().offset(3, 0, 0);
        level.setBlock(board, ModBlocks.ORDER_BOARD.defaultBlockState(), 3);
        Entity rabbit = spawn(level, EntityTypes.RABBIT, board.getX() + 1.5, board.getY(), board.getZ() + 0.5);
        // The rescue carries the board's coordinates and the rabbit's UUID as text, so the order
        // can find that exact rabbit.
        Orders.Rescue r = new Orders.Rescue("rabbit", "Player", board.getX(), board.getY(), board.getZ(),
                rabbit.getUUID().toString(), RescueOrders.SEARCHING, true);
        p.setAttached(Orders.BOARD, new Orders.Board(0, false,
                List.of(new Orders.Order(2, "", 1, 0, "", 3, 0, false, r))));
        s.run("tick 20");
        assertTrue(rabbit.isRemoved());
        assertTrue(GuildHall.examDone(d, GuildHall.EXAM_RESCUE_HARD));
        assertFalse(GuildHall.examDone(d, GuildHall.EXAM_RESCUE));

        PetManager.setLevel(p, PetType.WOLF, 20);
        // Durations are indexed from 0, so size() - 1 is the longest. longest - 1 is the next
        // shorter one, which must not pass the exam.
        int longest = Expeditions.durations().size() - 1;
        expedition(p, PetType.WOLF, longest - 1);
        assertFalse(GuildHall.examDone(d, GuildHall.EXAM_LONG));
        expedition(p, PetType.WOLF, longest);
        assertTrue(GuildHall.examDone(d, GuildHall.EXAM_LONG));
        s.stop();
    }

    @Test
    void placedBlocksCountOnlyAsSelfMined() {
        StandInLauncher.Session s = TestHost.start(4);
        ServerPlayer p = s.player();
        PetData.Progress pr = active(p, PetType.SILVERFISH, 10);
        ServerLevel level = p.level();
        BlockPos placed = p.blockPosition().offset(2, 0, 0), found = p.blockPosition().offset(3, 0, 0);
        level.setBlock(placed, Blocks.BLUE_ICE.defaultBlockState(), 3);
        level.setBlock(found, Blocks.BLUE_ICE.defaultBlockState(), 3);
        // Marks the block directly, as the placement hook would, without a real placement.
        PlacedBlocks.mark(level, placed);
        mine(p, placed);
        assertEquals(1, PetManager.data(p).counter("selfmine:minecraft:blue_ice"));
        assertEquals(0, pr.tasks.getOrDefault("0", 0));
        mine(p, found);
        assertEquals(1, pr.tasks.getOrDefault("0", 0));
        assertEquals(1, PetManager.data(p).counter("selfmine:minecraft:blue_ice"));
        s.stop();
    }

    @Test
    void xpFireballIceAndRaidHooksActOnTheActivePet() {
        StandInLauncher.Session s = TestHost.start(4);
        ServerPlayer p = s.player();
        PetData.Progress bear = active(p, PetType.POLAR_BEAR, 5);
        int exp = bear.exp;
        PetManager.onXpCollected(p, 3);
        assertEquals(exp + 3, bear.exp);
        Mob pet = PetManager.activeEntity(p);
        Entity zombie = spawn(p.level(), EntityTypes.ZOMBIE, p.getX() + 5, p.getY(), p.getZ());
        assertTrue(PetManager.fireballDamage(pet, zombie) > 0);
        assertEquals(-1f, PetManager.fireballDamage(zombie, p));
        assertEquals(0.6f, Perks.polarBearFriction(p, 0.98f));
        assertEquals(0.98f, Perks.polarBearFriction((LivingEntity) zombie, 0.98f));

        // Summoning the villager replaces the bear as the active pet, which is why friction is
        // back to 0.98. A raid-omen-5 event then sets villager task "1" to 1.
        PetData.Progress villager = active(p, PetType.VILLAGER, 90);
        assertEquals(0.98f, Perks.polarBearFriction(p, 0.98f));
        PetGates.event(p, PetGates.RAID_OMEN + 5, 1);
        assertEquals(1, villager.tasks.get("1"));
        s.stop();
    }

    @Test
    void playerKillsAdvanceSealTasksAndUnlockCounters() {
        StandInLauncher.Session s = TestHost.start(4);
        ServerPlayer p = s.player();
        PetData.Progress wolf = active(p, PetType.WOLF, 10);
        kill(p, spawn(p.level(), EntityTypes.ZOMBIE, p.getX() + 3, p.getY(), p.getZ()));
        assertEquals(1, wolf.tasks.get("0"));
        kill(p, spawn(p.level(), EntityTypes.WARDEN, p.getX() - 3, p.getY(), p.getZ()));
        PetData d = PetManager.data(p);
        assertEquals(1, d.counter("boss_fight:warden"));
        assertTrue(GuildHall.examDone(d, GuildHall.EXAM_BOSS));
        s.stop();
    }

    /**
     * Sets the level before summoning, then marks the pet active. The returned progress is the
     * record the game keeps updating, so tests read later changes straight from it.
     */
    private static PetData.Progress active(ServerPlayer p, PetType type, int lvl) {
        PetManager.setLevel(p, type, lvl);
        PetManager.summon(p, type);
        Perks.markActive(p);
        return PetManager.data(p).progress(type);
    }

    private static Entity spawn(ServerLevel level, EntityType<?> type, double x, double y, double z) {
        // Created with the EVENT spawn reason and added at the given position.
        Entity e = type.create(level, EntitySpawnReason.EVENT);
        e.setPos(x, y, z);
        level.addFreshEntity(e);
        return e;
    }

    private static void kill(ServerPlayer p, Entity victim) {
        ((LivingEntity) victim).hurtServer(p.level(), p.level().damageSources().mobAttack(p), 100000f);
        assertTrue(victim.isRemoved());
    }

    private static void mine(ServerPlayer p, BlockPos pos) {
        BlockState state = p.level().getBlockState(pos);
        // The block is cleared first and the AFTER event then fires with the old state, matching
        // the order of a real break; the block entity argument is null.
        p.level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(p.level(), p, pos, state, null);
    }

    /** Sends the pet out, lets it succeed and claims it. */
    private static void expedition(ServerPlayer p, PetType type, int duration) {
        // duration is passed as an index into Expeditions.durations(), as the exam test does.
        Expeditions.start(p, type, null, "meadow", duration, Expeditions.SINGLE);
        PetData.Progress pr = PetManager.data(p).progress(type);
        assertTrue(Expeditions.onExpedition(pr));
        // expResult is set before finishAll, so the forced finish reads a successful result before
        // the claim.
        pr.expResult = 1;
        Expeditions.finishAll(p);
        Expeditions.claim(p, type);
        assertFalse(Expeditions.onExpedition(pr));
    }

    /** The last ability payload sent in the next second of ticks. */
    private static Network.AbilityPayload ability(StandInLauncher.Session s, ServerPlayer p) {
        s.report();
        // Twenty server ticks make one second. receivedPayloads holds what was sent to the player,
        // and the loop keeps the last AbilityPayload, or null if none came.
        for (int i = 0; i < 20; i++) s.server.tick();
        Network.AbilityPayload last = null;
        for (Object o : p.receivedPayloads) if (o instanceof Network.AbilityPayload a) last = a;
        return last;
    }

    /** Runs the mixin's HEAD handler, then its wrapped nearby-warden check. */
    private static boolean wardenNear(ServerLevel level, BlockPos pos, ServerPlayer player) throws Exception {
        // Both handlers are private static mixin methods, reached by reflection after
        // setAccessible.
        Method head = WardenSpawnTrackerMixin.class.getDeclaredMethod("mcpets$rememberPlayer",
                ServerLevel.class, BlockPos.class, ServerPlayer.class, CallbackInfoReturnable.class);
        Method check = WardenSpawnTrackerMixin.class.getDeclaredMethod("mcpets$nearbyWarden",
                ServerLevel.class, BlockPos.class, Operation.class);
        head.setAccessible(true); check.setAccessible(true);
        // The HEAD handler runs first so the player is remembered before the wrapped check asks
        // about nearby wardens.
        head.invoke(null, level, pos, player, new CallbackInfoReturnable<OptionalInt>("tryWarn", false));
        // The original operation throws, so the test fails if the wrapped check falls back to the
        // game's own warden search.
        Operation<Boolean> original = args -> { throw new AssertionError("the pet-aware check replaces it"); };
        return (Boolean) check.invoke(null, level, pos, original);
    }
}
