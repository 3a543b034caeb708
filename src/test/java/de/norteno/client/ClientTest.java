/*
 * Drives the client half of the mod against a server in the same process. Each test starts a game
 * with op level 4 and acts through session commands, key names, screen clicks at GUI coordinates,
 * or client payloads. It then checks three places: the static ClientPetState filled by server
 * payloads, the open screen, and the server state reached by client actions. ClientPetState is
 * static and outlives a test, which is why the first test checks that stopping the session empties
 * it.
 */
package de.norteno.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norteno.net.Network;
import de.norteno.pet.BoatBoost;
import de.norteno.pet.PetCombat;
import de.norteno.pet.PetManager;
import de.norteno.pet.Perks;
import de.norteno.pet.PetType;
import de.norteno.pet.Sanctuaries;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.StandInLauncher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ClientTest {
    private static StandInLauncher.Session start() throws Exception {
        // A new game folder and world folder are made on every call, so tests do not share saved
        // data.
        StandInLauncher.initialize(Files.createTempDirectory("mcpets-game"));
        return StandInLauncher.start(Files.createTempDirectory("mcpets-world"), 4, 0);
    }

    private static Screen screen() {
        // Null when no screen is open, which the closing checks rely on.
        return Minecraft.getInstance().gui.screen();
    }

    @Test
    void statePayloadReachesTheClientState() throws Exception {
        StandInLauncher.Session s = start();
        s.run("/mcpets level Player wolf 5");
        // The command pushes a state payload to the client, and the wolf's level 5 is read back
        // from ClientPetState.
        assertEquals(5, ClientPetState.pets.get("wolf").lvl());
        // The player was started with op level 4, and the client state marks them as admin.
        assertTrue(ClientPetState.admin);
        s.stop();
        assertTrue(ClientPetState.pets.isEmpty(), "disconnect clears the client state");
    }

    @Test
    void menuKeyOpensTheMenuAndSummonButtonSummons() throws Exception {
        StandInLauncher.Session s = start();
        s.run("/mcpets level Player wolf 5");
        String menu = s.run("key key.mcpets.open_menu");
        assertInstanceOf(PetMenuScreen.class, screen());
        // The key's output lists each widget as [x,y widthxheight] with its label, which gives the
        // Summon button's place.
        assertTrue(menu.contains("widget CompButton [392,277 122x18] \"Summon\""), menu);
        // This clicks the Summon button's centre: 392 + 122/2 = 453 and 277 + 18/2 = 286.
        s.run("click 453 286");
        ServerPlayer p = s.player();
        Mob pet = PetManager.activeEntity(p);
        assertNotNull(pet);
        // The active pet is a live entity in the player's level, found under its own id.
        assertEquals(pet, p.level().getEntity(pet.getId()));
        assertEquals(p, PetManager.ownerOf(pet));
        assertEquals(PetType.WOLF, PetManager.data(p).activeType());
        // The summon also reaches the client, which records the wolf as the active pet.
        assertEquals("wolf", ClientPetState.active);
        // The menu key closes the menu it opened.
        s.run("key key.mcpets.open_menu");
        assertNull(screen());
        s.stop();
    }

    /** The open screen is of this class and draws. */
    private static void opened(Class<? extends Screen> kind) {
        assertInstanceOf(kind, screen());
        // describeScreen must name the screen's class, which shows the screen was drawn and not
        // only set.
        assertTrue(Minecraft.getInstance().describeScreen().startsWith("screen " + kind.getName()));
    }

    @Test
    void eachOpeningPayloadOpensItsScreen() throws Exception {
        StandInLauncher.Session s = start();
        ServerPlayer p = s.player();
        BlockPos here = p.blockPosition();
        // Each Network call here sends from the server and opens the matching screen on the
        // client, with no tick in between.
        Network.openMenu(p);
        opened(PetMenuScreen.class);
        Network.openExpeditions(p, here);
        opened(ExpeditionScreen.class);
        Network.openLeader(p);
        opened(LeaderScreen.class);
        Network.openOrders(p, here);
        opened(OrderBoardScreen.class);
        // A refresh updates the open board without reopening it.
        Screen board = screen();
        Network.sendOrders(p);
        // The same screen instance is still open, so the orders refresh fills the open board in
        // place.
        assertEquals(board, screen());
        // The sanctuary is built from the player's dimension id, position, UUID and name, with
        // empty lists.
        Network.sendSanctuary(p, new Sanctuaries.Sanctuary(p.level().dimension().identifier().toString(), here,
                p.getUUID().toString(), "Player", 1, 0, List.of(), List.of(), List.of()));
        opened(SanctuaryScreen.class);
        Network.sendSeer(p);
        opened(SeerScreen.class);
        Network.sendGuildMaster(p, true);
        opened(GuildMasterScreen.class);
        // A closed refresh does not open the panel.
        Minecraft.getInstance().gui.setScreen(null);
        // With false, the guild master data does not open a screen when none is open.
        Network.sendGuildMaster(p, false);
        assertNull(screen());
        s.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    void settingsSendTheVolumeAndSaveTheHudToggle() throws Exception {
        StandInLauncher.Session s = start();
        try {
            s.run("key key.mcpets.open_menu");
            // The click on the menu's settings spot opens PetSettingsScreen.
            s.run("click 499 67");
            assertInstanceOf(PetSettingsScreen.class, screen());
            s.run("click 320 164"); // volume slider at its middle: 50 %
            s.run("click 280 188"); // HUD on/off
            s.run("click 320 268"); // done: back to the menu
            assertInstanceOf(PetMenuScreen.class, screen());
            // SOUND_VOLUME is private in PetManager, so reflection reads the per-UUID value the
            // settings screen sent.
            Field f = PetManager.class.getDeclaredField("SOUND_VOLUME");
            f.setAccessible(true);
            // A volume of 50 percent is stored as 0.5, the same scaling as a VOLUME action of 40
            // giving a 0.4 sound volume.
            assertEquals(0.5f, ((Map<UUID, Float>) f.get(null)).get(s.player().getUUID()));
            Path file = FabricLoader.getInstance().getConfigDir().resolve("pet-companions-client.properties");
            String saved = Files.readString(file);
            // The settings were written to the client properties file in the config folder as
            // hud=false and volume=50.
            assertTrue(saved.contains("hud=false") && saved.contains("volume=50"), saved);
            ClientConfig.hud = true;
            // hud is set to true first, so false after load shows the value came from the file.
            ClientConfig.load();
            assertEquals(false, ClientConfig.hud);
        } finally {
            ClientConfig.hud = true;
            ClientConfig.volume = 100;
            // The defaults are written back even if an assert fails, because the config file
            // outlives this test.
            ClientConfig.save();
            s.stop();
        }
    }

    private static void send(int action, String arg) {
        // Tests read server state right after this call without a tick, so the payload's effect is
        // visible at once.
        ClientPlayNetworking.send(new Network.ActionPayload(action, arg));
    }

    @Test
    void toggleKeySummonsTheLastPetThenDismissesIt() throws Exception {
        StandInLauncher.Session s = start();
        ServerPlayer p = s.player();
        s.run("/mcpets level Player wolf 5");
        s.run("/mcpets level Player mooshroom 5");
        send(Network.ActionPayload.SUMMON, "mooshroom");
        // Summoning and then dismissing the mooshroom makes it the last pet, although the wolf is
        // owned as well.
        send(Network.ActionPayload.DISMISS, "");
        // The toggle brings back the mooshroom, not the wolf, so it follows the last summon.
        s.run("key key.mcpets.toggle_pet");
        assertEquals(PetType.MOOSHROOM, PetManager.data(p).activeType());
        s.run("key key.mcpets.toggle_pet");
        assertNull(PetManager.activeEntity(p));
        s.stop();
    }

    @Test
    void markKeySendsWhatTheCrosshairShows() throws Exception {
        StandInLauncher.Session s = start();
        ServerPlayer p = s.player();
        Minecraft mc = Minecraft.getInstance();
        s.run("/mcpets level Player wolf 5");
        send(Network.ActionPayload.SUMMON, "wolf");
        Zombie zombie = EntityTypes.ZOMBIE.create(p.level(), EntitySpawnReason.MOB_SUMMONED);
        // The zombie stands 4 blocks east of the player, facing yaw 0 and pitch 0.
        zombie.snapTo(p.getX() + 4, p.getY(), p.getZ(), 0, 0);
        p.level().addFreshEntity(zombie);
        try {
            // Setting hitResult makes the mark key read the zombie as the thing under the
            // crosshair.
            mc.hitResult = new EntityHitResult(zombie, zombie.position());
            s.run("key key.mcpets.mark_target");
            assertTrue(PetCombat.isMarked(p, zombie));
            // The mark reaches the server as a marked target and comes back to the client as the
            // zombie's id.
            assertEquals(zombie.getId(), ClientPetState.markedTarget);
            BlockPos block = p.blockPosition().offset(5, 0, 0);
            mc.hitResult = new BlockHitResult(Vec3.atCenterOf(block), Direction.UP, block, false);
            assertTrue(s.run("key key.mcpets.mark_target").contains("Moving there"));
            // The move order holds the block's corner coordinates, not the centre the hit was
            // built from.
            assertEquals(new Vec3(block.getX(), block.getY(), block.getZ()), PetCombat.order(p));
            mc.hitResult = BlockHitResult.miss(p.position(), Direction.UP, p.blockPosition());
            // A miss under the crosshair clears the move order.
            s.run("key key.mcpets.mark_target");
            assertNull(PetCombat.order(p));
        } finally {
            // hitResult lives on the shared Minecraft instance, so it is reset even after a failed
            // assert.
            mc.hitResult = null;
            s.stop();
        }
    }

    @Test
    void dolphinGivesTheClientPlayerItsBoatBonus() throws Exception {
        StandInLauncher.Session s = start();
        // A bare Level and two Player objects stand on the client side, so BoatBoost can be asked
        // about players of either kind.
        Level clientLevel = new Level(Level.OVERWORLD, true) {};
        // This player shares the server player's UUID and reports itself as the local player.
        Player client = new Player(clientLevel, "Player", s.player().getUUID()) {
            @Override
            public boolean isLocalPlayer() {
                return true;
            }
        };
        Player other = new Player(clientLevel, "Other", UUID.randomUUID()) {};
        // Level 40 gives the dolphin a perk level at which the boat bonus is above zero.
        s.run("/mcpets level Player dolphin 40");
        send(Network.ActionPayload.SUMMON, "dolphin");
        // The perk level comes from the client's copy of the pet state, the data BoatBoost has on
        // the client.
        int perk = ClientPetState.pets.get("dolphin").train().perkLevel();
        assertTrue(Perks.dolphinBoat(perk) > 0);
        assertEquals(Perks.dolphinBoat(perk), BoatBoost.bonus(client));
        assertEquals(0, BoatBoost.bonus(other), "another player nearby has no dolphin");
        send(Network.ActionPayload.DISMISS, "");
        // Dismissing the dolphin takes the bonus back to 0.
        assertEquals(0, BoatBoost.bonus(client));
        s.stop();
    }

    @Test
    void hudDrawsTheActivePetsAbilityTime() throws Exception {
        StandInLauncher.Session s = start();
        Minecraft mc = Minecraft.getInstance();
        s.run("/mcpets level Player mooshroom 5");
        // renderHud draws the HUD once and returns what it drew, and without an active pet it
        // draws no text.
        assertTrue(mc.renderHud().texts().isEmpty(), "no active pet, no HUD");
        ClientPlayNetworking.send(new Network.ActionPayload(Network.ActionPayload.SUMMON, "mooshroom"));
        // Twenty ticks let the ability payload reach the client before the HUD is drawn.
        s.run("tick 20");
        assertEquals("hud.mcpets.gift", ClientPetState.abilityKey);
        GuiGraphicsExtractor g = mc.renderHud();
        assertEquals(1, g.texts().size());
        GuiGraphicsExtractor.Text time = g.texts().get(0);
        // The one text is the ability time in seconds, formatted by PetManager.clock as the server
        // formats it.
        assertEquals(PetManager.clock(ClientPetState.abilitySeconds()), time.text());
        // Default place: top right corner, under the frame.
        assertTrue(time.y() == 1 + PetHud.SIZE + 2 && time.x() > g.guiWidth() - PetHud.SIZE - 10, time.toString());
        s.stop();
    }
}
