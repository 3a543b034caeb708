/*
 * Checks start-up and persistence. It verifies that the camp block and the sanctuary item are
 * registered under the mod's ids, and that the camp's UseBlockCallback opens the expedition view.
 * It checks that joining sends the state payload and that pet levels survive a stop and a restart
 * on the same directory. It also checks that the orders config under its old file name is renamed
 * and read.
 */
package de.norteno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norteno.net.Network;
import de.norteno.pet.Orders;
import de.norteno.pet.PetManager;
import de.norteno.pet.PetType;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.StandInLauncher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void initializeRegistersContentAndHandlers() {
        StandInLauncher.Session s = TestHost.start(4);
        // assertSame requires the registry to hold the very instance kept in the ModBlocks field.
        assertSame(ModBlocks.EXPEDITION_CAMP, BuiltInRegistries.BLOCK.getValue(NorteNo.id("expedition_camp")));
        assertSame(ModBlocks.SANCTUARY_ITEM, BuiltInRegistries.ITEM.getValue(NorteNo.id("sanctuary")));
        // The camp's right-click handler opens the expedition view.
        ServerPlayer p = s.player();
        BlockPos pos = p.blockPosition().offset(2, 0, 0);
        // Flag 3 is Block.UPDATE_ALL: neighbours are updated and the change is sent to clients.
        p.level().setBlock(pos, ModBlocks.EXPEDITION_CAMP.defaultBlockState(), 3);
        // Calls every registered use-block handler through the event's invoker, hitting the top
        // face at the block's center.
        InteractionResult r = UseBlockCallback.EVENT.invoker().interact(p, p.level(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        assertEquals(InteractionResult.SUCCESS, r);
        // The player records the payloads sent to it, so the test can look for the expedition view
        // being opened.
        assertTrue(p.receivedPayloads.stream().anyMatch(x -> x instanceof Network.OpenExpeditionsPayload));
        s.stop();
    }

    @Test
    void joinSendsTheState() {
        StandInLauncher.Session s = TestHost.start(0);
        // Permission 0 is enough: the state payload is sent on join, not by a command.
        assertTrue(s.report().contains("[payload] mcpets:state"));
        s.stop();
    }

    @Test
    void petDataSurvivesARestart() {
        Path dir = TestHost.temp("mcpets-restart");
        StandInLauncher.Session s = TestHost.start(dir, 4);
        s.run("/mcpets level Player wolf 7");
        s.stop();
        // Reusing the same directory lets the second session read what the first saved when it
        // stopped.
        StandInLauncher.Session again = TestHost.start(dir, 4);
        assertEquals(7, PetManager.data(again.player()).progress(PetType.WOLF).lvl);
        again.stop();
    }

    @Test
    void oldConfigNameIsRenamedAndRead() throws Exception {
        Path config = FabricLoader.getInstance().getConfigDir();
        Files.createDirectories(config);
        Path old = config.resolve("mcpets-orders.json");
        Files.writeString(old, "{\"mark_value\": 9, \"tiers\": []}");
        try {
            // Loading renames the old file to the new name and reads its values from there.
            Orders.load();
            assertFalse(Files.exists(old));
            assertTrue(Files.exists(config.resolve("pet-companions-orders.json")));
            // 10 emeralds at 9 per mark cost 2 marks.
            assertEquals(2, Orders.marksFor(10));
        } finally {
            // Deleting the renamed file and reloading puts Orders back to its defaults for the
            // other tests.
            Files.deleteIfExists(config.resolve("pet-companions-orders.json"));
            Orders.load();
        }
    }
}
