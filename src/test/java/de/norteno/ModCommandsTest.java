/*
 * Exercises the /mcpets command tree from a running session. Each test starts a session with
 * TestHost.start, sends command strings through s.run and checks both the returned text and the
 * state read back from PetManager, Guild, GuildHall, Expeditions, Orders, Perks and Sanctuaries.
 * Sessions started with 4 run the admin subcommands successfully; the one started with 0 expects
 * them refused and only the menu payload sent. Each test ends with s.stop(). The suggest helper
 * builds a separate dispatcher with ModCommands.register and asks it for completions at a given
 * input.
 */
package de.norteno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import de.norteno.pet.Expeditions;
import de.norteno.pet.Guild;
import de.norteno.pet.GuildHall;
import de.norteno.pet.Orders;
import de.norteno.pet.Perks;
import de.norteno.pet.PetData;
import de.norteno.pet.PetManager;
import de.norteno.pet.PetType;
import de.norteno.pet.Sanctuaries;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.StreamSupport;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.StandInLauncher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class ModCommandsTest {
    @Test
    void levelAndLockChangeThePet() {
        StandInLauncher.Session s = TestHost.start(4);
        ServerPlayer p = s.player();
        // The commands address the session's player as "Player". The reply shows the pet's display
        // name capitalised (Wolf), while the command takes the lowercase id.
        assertTrue(s.run("/mcpets level Player wolf 7").contains("[chat] Set Wolf of Player to level 7"));
        assertEquals(7, PetManager.data(p).progress(PetType.WOLF).lvl);
        // Locking takes the pet away entirely, so owns reports false afterwards.
        s.run("/mcpets lock Player wolf");
        assertFalse(PetManager.data(p).owns(PetType.WOLF));
        s.stop();
    }

    @Test
    void guildCommandsSetRankRetinueNameAndSpawn() {
        StandInLauncher.Session s = TestHost.start(4);
        ServerPlayer p = s.player();
        PetData d = PetManager.data(p);
        s.run("/mcpets rank Player member");
        assertEquals(Guild.Rank.MEMBER, Guild.rank(d));
        // An unknown rank name is reported by text, and the rank set just before (MEMBER) stays as
        // it was, as the next line checks.
        assertTrue(s.run("/mcpets rank Player king").contains("Unknown rank: king"));
        assertEquals(Guild.Rank.MEMBER, Guild.rank(d));

        // Both pets are granted first. The chicken, never granted here, is refused below, and the
        // failed call leaves the earlier retinue untouched. The retinue keeps the order in which
        // the ids were typed.
        s.run("/mcpets level Player wolf 3");
        s.run("/mcpets level Player cat 3");
        s.run("/mcpets retinue Player cat wolf");
        assertEquals(List.of("cat", "wolf"), d.retinue);
        assertTrue(s.run("/mcpets retinue Player chicken").contains("Could not set the retinue of Player"));
        assertEquals(List.of("cat", "wolf"), d.retinue);

        // The guild name is taken from the rest of the input, spaces included.
        s.run("/mcpets guild rename The Silver Paw");
        assertEquals("The Silver Paw", GuildHall.main(s.server).name());
        assertTrue(s.run("/mcpets guild spawn guild_guard").contains("Spawned guild_guard"));
        // Scans every entity in the player's level for a GuildNpc in the GUARD role, which is what
        // the id guild_guard spawns.
        assertTrue(StreamSupport.stream(p.level().getAllEntities().spliterator(), false)
                .anyMatch(e -> e instanceof GuildNpc n && n.role() == GuildNpc.Role.GUARD));
        s.stop();
    }

    @Test
    void expeditionsOrdersAndCooldownsAreReset() {
        StandInLauncher.Session s = TestHost.start(4);
        ServerPlayer p = s.player();
        s.run("/mcpets level Player wolf 5");
        // The expedition is started directly, not by command, so the command's effect is the only
        // thing that brings the remaining ticks to zero.
        Expeditions.start(p, PetType.WOLF, null, "meadow", 0, 0);
        PetData.Progress wolf = PetManager.data(p).progress(PetType.WOLF);
        assertTrue(Expeditions.remainingTicks(p, wolf) > 0);
        s.run("/mcpets expeditions finish Player");
        // Finishing does not end the expedition; it leaves the wolf still out with zero ticks
        // remaining.
        assertTrue(Expeditions.onExpedition(wolf));
        assertEquals(0, Expeditions.remainingTicks(p, wolf));

        Orders.reroll(p, 0);
        assertTrue(Orders.board(p).rerolled());
        s.run("/mcpets orders reset Player");
        assertFalse(Orders.board(p).rerolled());

        // These two calls start the lava-rescue and play-dead cooldowns checked just below.
        Perks.noteDamaged(p);
        Perks.onSummoned(p);
        assertTrue(Perks.lavaRescueRemaining(p) > 0);
        assertTrue(Perks.playDeadRemaining(p) > 0);
        // With a pet id, only the cooldowns tied to that pet are cleared: blaze clears lava
        // rescue, while play dead, rescue and flutter keep running. Without an id, all of them are
        // cleared.
        s.run("/mcpets cooldowns Player blaze");
        assertEquals(0, Perks.lavaRescueRemaining(p));
        assertTrue(Perks.playDeadRemaining(p) > 0);
        assertTrue(Perks.rescueRemaining(p) > 0);
        assertTrue(Perks.flutterRemaining(p) > 0);
        s.run("/mcpets cooldowns Player");
        assertEquals(0, Perks.playDeadRemaining(p) + Perks.rescueRemaining(p) + Perks.flutterRemaining(p));
        s.stop();
    }

    @Test
    void sanctuariesRemoveAndReload() throws Exception {
        StandInLauncher.Session s = TestHost.start(4);
        ServerPlayer p = s.player();
        // A sanctuary three blocks east of the player, registered in code so the remove command
        // has one to delete.
        Sanctuaries.register(p, p.level(), p.blockPosition().offset(3, 0, 0));
        assertEquals(1, Sanctuaries.ownedBy(s.server, p.getUUID()));
        s.run("/mcpets sanctuaries remove Player");
        assertEquals(0, Sanctuaries.ownedBy(s.server, p.getUUID()));

        Path config = FabricLoader.getInstance().getConfigDir();
        Files.createDirectories(config);
        Path file = config.resolve("pet-companions-orders.json");
        // With mark_value 9, 10 emeralds need 2 marks, because 9 alone falls one short.
        Files.writeString(file, "{\"mark_value\": 9, \"tiers\": []}");
        try {
            assertTrue(s.run("/mcpets reload").contains("Reloaded the Pet Companions configuration"));
            assertEquals(2, Orders.marksFor(10));
        } finally {
            Files.deleteIfExists(file);
            Orders.load();
            s.stop();
        }
    }

    @Test
    void playerWithoutPermissionOnlyOpensTheMenu() {
        StandInLauncher.Session s = TestHost.start(0);
        ServerPlayer p = s.player();
        s.report();
        // At permission 0 the admin literals are absent from the tree, so the parser rejects
        // "level" as an incorrect argument, and no pet is granted.
        assertTrue(s.run("/mcpets level Player wolf 5").contains("Incorrect argument for command"));
        assertFalse(PetManager.data(p).owns(PetType.WOLF));
        List<String> subs = suggest(s, "mcpets ");
        assertFalse(subs.contains("level"));
        assertFalse(subs.contains("reload"));
        // A bare /mcpets sends the open_menu payload, which shows up in the output tagged
        // "[payload]".
        assertTrue(s.run("/mcpets").contains("[payload] mcpets:open_menu"));
        s.stop();
    }

    @Test
    void unknownPetIdIsReported() {
        StandInLauncher.Session s = TestHost.start(4);
        // The unknown id is reported, and no pet entry is created.
        assertTrue(s.run("/mcpets level Player dragonling 5").contains("Unknown pet: dragonling"));
        assertTrue(PetManager.data(s.player()).pets.isEmpty());
        s.stop();
    }

    @Test
    void dispatcherSuggestsSubCommandsAndPetIds() {
        StandInLauncher.Session s = TestHost.start(4);
        List<String> subs = suggest(s, "mcpets ");
        assertTrue(subs.containsAll(List.of("level", "lock", "rank", "retinue", "guild", "expeditions",
                "orders", "cooldowns", "sanctuaries", "reload")), subs.toString());
        assertEquals(List.of("Player"), suggest(s, "mcpets level "));
        assertTrue(suggest(s, "mcpets level Player ").contains("wolf"));
        assertTrue(suggest(s, "mcpets rank Player ").contains("member"));
        assertTrue(suggest(s, "mcpets guild spawn ").contains("guild_guard"));
        s.stop();
    }

    /**
     * Builds a fresh dispatcher so that only ModCommands' tree is suggested. The source carries
     * the player's own permissions, so a level-0 session sees fewer subcommands. join blocks until
     * the suggestion future completes, and only the suggestion texts are kept.
     */
    private static List<String> suggest(StandInLauncher.Session s, String input) {
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        ModCommands.register(dispatcher);
        ServerPlayer p = s.player();
        CommandSourceStack source = new CommandSourceStack(s.server, p, p.permissions());
        return dispatcher.getCompletionSuggestions(dispatcher.parse(input, source)).join().getList().stream()
                .map(Suggestion::getText).toList();
    }
}
