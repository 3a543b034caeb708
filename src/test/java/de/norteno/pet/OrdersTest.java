/*
 * Tests the order board: deliveries, the once-a-day reroll, the daily renewal and rescue orders
 * driven by a config file. Each test launches a world through ExpeditionsTest.launch, places and
 * right-clicks a board, and sends delivery or reroll payloads that carry the order index as text.
 * State is read back through Orders.board. The rescue test writes its own order config before
 * launching and deletes it and reloads Orders in finally, so later tests load the config without
 * that file again.
 */
package de.norteno.pet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norteno.ModBlocks;
import de.norteno.ModItems;
import de.norteno.client.OrderBoardScreen;
import de.norteno.net.Network.ActionPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.StandInLauncher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class OrdersTest {
    private StandInLauncher.Session s;

    @AfterEach
    void stop() {
        if (s != null) s.stop();
    }

    /**
     * The order index travels as a decimal string in the payload argument.
     */
    private static void act(int action, int index) {
        ClientPlayNetworking.send(new ActionPayload(action, Integer.toString(index)));
    }

    /** Places an order board next to the player and right-clicks it. */
    private static BlockPos openBoard(ServerPlayer p) {
        // Two blocks along +x at feet level, then clicked on its top face to open the board
        // screen.
        BlockPos pos = p.blockPosition().offset(2, 0, 0);
        p.level().setBlock(pos, ModBlocks.ORDER_BOARD.defaultBlockState(), 3);
        UseBlockCallback.EVENT.invoker().interact(p, p.level(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        return pos;
    }

    private static Orders.Order order(ServerPlayer p, int i) {
        // Reads order i from the board as the server holds it at this moment.
        return Orders.board(p).orders().get(i);
    }

    private static void give(ServerPlayer p, Orders.Order o, int count) {
        p.getInventory().add(new ItemStack(o.itemType(), count));
    }

    @Test
    void boardTakesDeliveriesRerollsOnceAndRenewsDaily() {
        s = ExpeditionsTest.launch();
        ServerPlayer p = s.player();
        act(ActionPayload.ORDER_DELIVER, 0);
        // A delivery before any board has been opened changes nothing.
        assertEquals(0, order(p, 0).delivered(), "no board opened");
        openBoard(p);
        assertInstanceOf(OrderBoardScreen.class, Minecraft.getInstance().screen);
        // A fresh board holds exactly one tier-2 order.
        assertEquals(1, Orders.board(p).orders().stream().filter(o -> o.tier() == 2).count(), "one hard order");
        Orders.Order first = order(p, 0);
        act(ActionPayload.ORDER_DELIVER, 0);
        assertTrue(s.report().contains("No open order needs"));
        // One item fewer than the order needs gives a partial delivery of count - 1.
        give(p, first, first.count() - 1);
        act(ActionPayload.ORDER_DELIVER, 0);
        assertEquals(first.count() - 1, order(p, 0).delivered());
        // Adding five items delivers the one still missing and leaves four in the inventory; the
        // rewards match the order's marks and emeralds, since the player had none before.
        give(p, first, 5);
        act(ActionPayload.ORDER_DELIVER, 0);
        assertTrue(order(p, 0).done());
        assertEquals(4, p.getInventory().countItem(first.itemType()), "oversupply stays");
        assertEquals(first.marks(), p.getInventory().countItem(ModItems.EXPEDITION_MARK));
        assertEquals(first.emeralds(), p.getInventory().countItem(Items.EMERALD));

        Orders.Order second = order(p, 1);
        give(p, second, 1);
        act(ActionPayload.ORDER_DELIVER, 1);
        // The second order already has a delivery, so it cannot be rerolled.
        act(ActionPayload.ORDER_REROLL, 1);
        assertTrue(s.report().contains("already started"));
        // Rerolling order 3 uses up the day's single reroll, so the reroll of order 4 is refused.
        act(ActionPayload.ORDER_REROLL, 3);
        assertTrue(Orders.board(p).rerolled());
        act(ActionPayload.ORDER_REROLL, 4);
        assertTrue(s.report().contains("already rerolled today"));

        // The next day brings a new board; only the started order stays.
        s.run("tick " + (Orders.TICKS_PER_DAY - p.level().getGameTime()));
        Orders.Board next = Orders.board(p);
        assertEquals(1, next.issued());
        assertFalse(next.rerolled());
        // Only the started second order carries over to the new board, and no finished order does.
        assertEquals(1, next.orders().stream().filter(o -> o.delivered() > 0).count());
        assertTrue(next.orders().stream().noneMatch(Orders.Order::done));
    }

    @Test
    void rescueFromAcceptToReturnWithCageAndGuards() throws Exception {
        Path config = FabricLoader.getInstance().getConfigDir();
        Files.createDirectories(config);
        Path file = config.resolve("pet-companions-orders.json");
        // Tier a gives one order and tier b none, so tier c's rescue order, with a rescue chance
        // of 1.0 and a range of 100 to 100, lands at index 1.
        Files.writeString(file, """
                {"tiers": [
                  {"id": "a", "count": 1, "marks": 1, "emeralds": [0, 0], "items": [["minecraft:wheat", 1, 1]]},
                  {"id": "b", "count": 0, "marks": 1, "emeralds": [0, 0], "items": []},
                  {"id": "c", "count": 1, "marks": 5, "emeralds": [2, 2], "items": [],
                   "rescue_chance": 1.0, "rescue_range": [100, 100]}]}""");
        try {
            // The config has to be loaded before launch so the first board is built from it.
            Orders.load();
            s = ExpeditionsTest.launch();
            ServerPlayer p = s.player();
            BlockPos board = openBoard(p);
            assertTrue(order(p, 1).rescue().active());
            // Accepting the rescue by delivering to it puts it in SEARCHING state with the hard
            // radius and hands out a filled map.
            act(ActionPayload.ORDER_DELIVER, 1);
            Orders.Rescue r = order(p, 1).rescue();
            assertEquals(RescueOrders.SEARCHING, r.state());
            assertEquals(RescueOrders.RADIUS_HARD, r.radius());
            MapItemSavedData data = MapItem.getSavedData(p.getInventory().getItem(mapSlot(p)), p.level());
            assertNotNull(data);
            // Counts pixels of the 128 × 128 map that keepsCircle marks as part of the search
            // circle.
            assertTrue(circlePixels(data) > 0, "the map shows the search circle");

            // Standing 10 blocks from the target centre is close enough for the next ticks to
            // reveal the caged animal.
            p.teleportTo(r.x() + 10, p.getY(), r.z());
            assertTrue(s.run("tick 20").contains("is locked in a cage"));
            UUID animalId = UUID.fromString(order(p, 1).rescue().entity());
            Entity animal = p.level().getEntity(animalId);
            assertTrue(animal.isInvulnerable());
            // The cage bars sit one block east of the animal, and the animal cannot be hurt while
            // caged.
            assertTrue(p.level().getBlockState(animal.blockPosition().offset(1, 0, 0)).is(ModBlocks.CAGE_BARS));
            List<LivingEntity> guards = new ArrayList<>();
            for (Entity e : p.level().getAllEntities()) if (RescueCages.isGuard(e)) guards.add((LivingEntity) e);
            assertEquals(3, guards.size());
            // Killing all three guards opens the cage, removes the bars and makes the animal
            // vulnerable again.
            for (LivingEntity g : guards) g.hurtServer(p.level(), p.level().damageSources().mobAttack(p), 1000f);
            assertTrue(s.report().contains("The cage is open"));
            assertFalse(p.level().getBlockState(animal.blockPosition().offset(1, 0, 0)).is(ModBlocks.CAGE_BARS));
            assertFalse(animal.isInvulnerable());

            // The animal is placed next to the board; the next ticks complete the order, remove
            // the animal, pay tier c's five marks and take the map back.
            animal.teleportTo(board.getX() + 1, board.getY(), board.getZ());
            assertTrue(s.run("tick 20").contains("is safely back"));
            assertTrue(order(p, 1).done());
            assertTrue(animal.isRemoved());
            assertEquals(5, p.getInventory().countItem(ModItems.EXPEDITION_MARK));
            assertEquals(-1, mapSlot(p), "map taken back");
        } finally {
            // Deleting the file and reloading leave the defaults for whatever runs next, even when
            // an assertion failed.
            Files.deleteIfExists(file);
            Orders.load();
        }
    }

    private static int mapSlot(ServerPlayer p) {
        // Returns the first slot holding a filled map, or -1 when there is none.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (p.getInventory().getItem(i).is(Items.FILLED_MAP)) return i;
        return -1;
    }

    private static int circlePixels(MapItemSavedData data) {
        int n = 0;
        // Checks every pixel of the map, 128 by 128.
        for (int x = 0; x < 128; x++) for (int z = 0; z < 128; z++) if (RescueOrders.keepsCircle(data, x, z)) n++;
        return n;
    }
}
