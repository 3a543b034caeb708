/*
 * Tests the expedition camp, the expedition leader and pet loans end to end inside a running game
 * session. Each test launches a fresh world with one player, sets pet levels with /mcpets commands
 * and places and right-clicks a camp block. It then sends action payloads the way the client would
 * and reads the results back through PetManager, Expeditions and Loans. Expedition actions only
 * take effect after a camp has been opened, so openCamp must come before them. The session field
 * is shared with the @AfterEach hook, which stops whatever world the test started.
 */
package de.norteno.pet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norteno.ExpeditionLeader;
import de.norteno.ModBlocks;
import de.norteno.ModItems;
import de.norteno.client.ExpeditionScreen;
import de.norteno.client.LeaderScreen;
import de.norteno.net.Network.ActionPayload;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.launch.StandInLauncher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ExpeditionsTest {
    /**
     * Stays null until start() runs, so a test that fails before launching leaves nothing to stop.
     */
    private StandInLauncher.Session s;

    @AfterEach
    void stop() {
        // The null check covers a launch that threw before a session was assigned.
        if (s != null) s.stop();
    }

    private ServerPlayer start() {
        // The session is stored before the player is returned, so the @AfterEach hook can stop the
        // world even if a later assertion fails.
        s = launch();
        return s.player();
    }

    /** The stand-in launcher's start, as TestHost does it (that class is not visible here). */
    static StandInLauncher.Session launch() {
        // Static so OrdersTest can reuse it. The game directory and the world directory are two
        // separate temp folders, and any checked exception is wrapped so callers need no throws
        // clause.
        try {
            StandInLauncher.initialize(Files.createTempDirectory("mcpets-game"));
            return StandInLauncher.start(Files.createTempDirectory("mcpets-world"), 4, 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Goes through client networking; the assertions right after each call rely on the server-side
     * effect being visible at once.
     */
    private static void act(int action, String arg) {
        ClientPlayNetworking.send(new ActionPayload(action, arg));
    }

    /** Places a camp next to the player and right-clicks it. */
    private static void openCamp(ServerPlayer p) {
        // Two blocks along +x at the player's feet level, close enough for the camp to be used.
        BlockPos pos = p.blockPosition().offset(2, 0, 0);
        // Flag 3 updates neighbours and sends the change to clients.
        p.level().setBlock(pos, ModBlocks.EXPEDITION_CAMP.defaultBlockState(), 3);
        // Calls the use-block callback directly with a hit on the top face at the block centre;
        // this is what opens the ExpeditionScreen the first test checks.
        UseBlockCallback.EVENT.invoker().interact(p, p.level(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private static PetData.Progress pet(ServerPlayer p, PetType t) {
        return PetManager.data(p).progress(t);
    }

    @Test
    void campStartsADuoAndClaimsItsLoot() {
        ServerPlayer p = start();
        s.run("/mcpets level Player rabbit 100");
        s.run("/mcpets level Player wolf 20");
        openCamp(p);
        assertInstanceOf(ExpeditionScreen.class, Minecraft.getInstance().screen);
        // Rabbit at home at level 100 (90 %) plus Secure (+10) cannot fail.
        act(ActionPayload.EXPEDITION, "rabbit|wolf|meadow|0|2");
        // The partner named in the second field gets the same target region as the lead pet.
        assertEquals("meadow", pet(p, PetType.WOLF).expTarget);
        // A claim before the trip has returned is refused, so the rabbit is still away afterwards.
        act(ActionPayload.EXPEDITION_CLAIM, "rabbit");
        assertTrue(Expeditions.onExpedition(pet(p, PetType.RABBIT)), "claimed before the return");
        // The finish command ends the running trips; the next 20 ticks must report the pets as
        // back.
        s.run("/mcpets expeditions finish Player");
        assertTrue(s.run("tick 20").contains("back"));
        // Folds level and exp into one number, so the final comparison holds whether the wolf
        // gained exp or levelled up; level 20 with exp 350 gives 2,000,350.
        int exp = pet(p, PetType.WOLF).exp + pet(p, PetType.WOLF).lvl * 100_000;
        act(ActionPayload.EXPEDITION_CLAIM, "wolf"); // the partner's claim settles the duo
        assertFalse(Expeditions.onExpedition(pet(p, PetType.RABBIT)));
        assertFalse(Expeditions.onExpedition(pet(p, PetType.WOLF)));
        // The loot may be wheat or apples, so either one counts.
        assertTrue(p.getInventory().countItem(Items.WHEAT) + p.getInventory().countItem(Items.APPLE) > 0);
        assertTrue(pet(p, PetType.WOLF).exp + pet(p, PetType.WOLF).lvl * 100_000 > exp);
    }

    @Test
    void fullCampRefusesUntilTheUpgradeIsPaid() {
        ServerPlayer p = start();
        s.run("/mcpets level Player rabbit 30");
        s.run("/mcpets level Player wolf 30");
        s.run("/mcpets level Player turtle 30");
        // No camp has been opened yet, so the request is ignored.
        act(ActionPayload.EXPEDITION, "rabbit||meadow|0|0");
        assertFalse(Expeditions.onExpedition(pet(p, PetType.RABBIT)), "no camp opened");
        openCamp(p);
        // Turtles are refused for the meadow region with a "not suited" report.
        act(ActionPayload.EXPEDITION, "turtle||meadow|0|0");
        assertTrue(s.report().contains("is not suited to"));
        act(ActionPayload.EXPEDITION, "rabbit||meadow|0|0");
        // The wolf is refused while the rabbit's meadow trip is already under way.
        act(ActionPayload.EXPEDITION, "wolf||meadow|0|0");
        assertTrue(s.report().contains("already under way"));
        // A camp at level 0 has a single slot, and the rabbit is using it.
        act(ActionPayload.EXPEDITION, "turtle||coast|0|0");
        assertTrue(s.report().contains("All 1 camp slots are busy"));
        assertFalse(Expeditions.onExpedition(pet(p, PetType.WOLF)));
        assertFalse(Expeditions.onExpedition(pet(p, PetType.TURTLE)));
        p.getInventory().add(new ItemStack(Items.IRON_INGOT, 7));
        act(ActionPayload.CAMP_UPGRADE, "");
        // Seven ingots are short of the eight the upgrade needs, and none of them are taken.
        assertTrue(s.report().contains("You need 8 ×"));
        assertEquals(0, Expeditions.campLevel(PetManager.data(p)));
        assertEquals(7, p.getInventory().countItem(Items.IRON_INGOT));
        p.getInventory().add(new ItemStack(Items.IRON_INGOT, 3));
        // With ten ingots the upgrade takes eight, leaves two and raises the camp to level 1,
        // which frees a slot for the turtle.
        act(ActionPayload.CAMP_UPGRADE, "");
        assertEquals(1, Expeditions.campLevel(PetManager.data(p)));
        assertEquals(2, p.getInventory().countItem(Items.IRON_INGOT));
        act(ActionPayload.EXPEDITION, "turtle||coast|0|0");
        assertTrue(Expeditions.onExpedition(pet(p, PetType.TURTLE)));
    }

    @Test
    void leaderRushesForMarksAndSwapsTheRetinue() {
        ServerPlayer p = start();
        s.run("/mcpets level Player rabbit 30");
        s.run("/mcpets level Player wolf 30");
        s.run("/mcpets level Player cat 30");
        openCamp(p);
        act(ActionPayload.EXPEDITION, "rabbit||meadow|0|0");
        // A villager given the LEADER profession and placed one block from the player.
        Villager leader = new Villager(EntityTypes.VILLAGER, p.level());
        leader.setVillagerData(leader.getVillagerData().withProfession(p.level().registryAccess(), ExpeditionLeader.LEADER));
        leader.snapTo(p.getX() + 1, p.getY(), p.getZ(), 0, 0);
        p.level().addFreshEntity(leader);
        // A rush before the leader has been talked to is refused, so the trip keeps running.
        act(ActionPayload.LEADER_RUSH, "rabbit");
        assertTrue(Expeditions.remainingTicks(p, pet(p, PetType.RABBIT)) > 0, "leader not opened");
        // The hit result is null here; the callback alone must accept the click and open
        // LeaderScreen.
        assertEquals(InteractionResult.SUCCESS, UseEntityCallback.EVENT.invoker()
                .interact(p, p.level(), InteractionHand.MAIN_HAND, leader, null));
        assertInstanceOf(LeaderScreen.class, Minecraft.getInstance().screen);
        act(ActionPayload.LEADER_RUSH, "rabbit");
        assertTrue(s.report().contains("Rushing costs"));
        assertTrue(Expeditions.remainingTicks(p, pet(p, PetType.RABBIT)) > 0);
        // Remaining ticks are rounded up to whole seconds: 41 ticks gives (41 + 19) / 20 = 3.
        int price = ExpeditionLeader.markPrice(1, (Expeditions.remainingTicks(p, pet(p, PetType.RABBIT)) + 19) / 20);
        // Four marks beyond the price, so exactly four must remain after the rush is paid.
        p.getInventory().add(new ItemStack(ModItems.EXPEDITION_MARK, price + 4));
        act(ActionPayload.LEADER_RUSH, "rabbit");
        assertEquals(0, Expeditions.remainingTicks(p, pet(p, PetType.RABBIT)));
        assertEquals(4, p.getInventory().countItem(ModItems.EXPEDITION_MARK));
        // No guild village in a world without generation: the map is refused and costs nothing.
        act(ActionPayload.GUILD_MAP, "");
        assertTrue(s.report().contains("No guild village"));
        assertEquals(4, p.getInventory().countItem(ModItems.EXPEDITION_MARK));
        // The default retinue is rabbit and wolf; "cat|wolf" puts cat in wolf's place and keeps
        // the order.
        assertEquals(List.of("rabbit", "wolf"), PetManager.data(p).retinue);
        act(ActionPayload.RETINUE, "cat|wolf");
        assertEquals(List.of("rabbit", "cat"), PetManager.data(p).retinue);
    }

    @Test
    void aLoanedPetJoinsAnExpeditionAndRewardsItsOwner() {
        ServerPlayer p = start();
        // Builds the offline-mode UUID for the name "Owner", so the loan can be looked up by this
        // id as a string.
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Owner".getBytes(StandardCharsets.UTF_8));
        ServerPlayer owner = s.server.getPlayerList().placeNewPlayer("Owner", id, new PermissionSet(0));
        ClientPlayNetworking.setPlayer(p); // the client of this process stays Player's
        s.run("/mcpets level Owner wolf 20");
        // The owner has no client of its own, so the loan offer is fed straight to the server
        // handler as if the owner had sent it.
        ServerPlayNetworking.receive(owner, PayloadTypeRegistry.serverboundPlay()
                .transmit(new ActionPayload(ActionPayload.LOAN, "wolf")));
        Loans.Loan loan = Loans.get(s.server, id.toString());
        assertTrue(loan.offered());
        s.run("/mcpets level Player rabbit 100");
        openCamp(p);
        // The loaned wolf is chosen as partner through Loans.partnerId instead of a pet name.
        act(ActionPayload.EXPEDITION, "rabbit|" + Loans.partnerId(loan) + "|meadow|0|2");
        assertEquals(p.getUUID().toString(), Loans.get(s.server, id.toString()).borrower());
        // While the wolf is out on the borrower's trip, the owner's own wolf is locked.
        assertTrue(Loans.locked(owner, PetType.WOLF));
        int exp = pet(owner, PetType.WOLF).exp;
        s.run("/mcpets expeditions finish Player");
        act(ActionPayload.EXPEDITION_CLAIM, "rabbit");
        // Either gained exp or a level above 20 counts as the owner's reward.
        assertTrue(pet(owner, PetType.WOLF).exp > exp || pet(owner, PetType.WOLF).lvl > 20);
        assertTrue(owner.chatLog.stream().anyMatch(c -> c.getString().contains("loan trip")), owner.chatLog.toString());
        // After the claim the loan no longer has a borrower.
        assertEquals("", Loans.get(s.server, id.toString()).borrower());
    }
}
