/*
 * Tests sanctuary blocks: placement under the game rules, the control panel, residents, guest
 * access, upgrades and break protection. Each test starts a world, places a sanctuary through the
 * item's place method and opens it with the use-block callback. Panel commands then go out as
 * verb-and-argument strings separated by "|". A second player can join, but the single client
 * stays bound to "Player", so that guest's panel actions are fed straight to the server handler.
 * Sanctuary state is read back through Sanctuaries.at.
 */
package de.norteno.pet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norteno.ModBlocks;
import de.norteno.ModItems;
import de.norteno.SanctuaryBlock;
import de.norteno.net.Network;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.launch.StandInLauncher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SanctuaryTest {
    private StandInLauncher.Session s;

    @AfterEach
    void stop() {
        if (s != null) s.stop();
    }

    private ServerPlayer start() throws Exception {
        StandInLauncher.initialize(Files.createTempDirectory("mcpets-game"));
        s = StandInLauncher.start(Files.createTempDirectory("mcpets-world"), 4, 0);
        return s.player();
    }

    /** The player uses a sanctuary item on the clicked position. */
    private static InteractionResult place(ServerPlayer p, BlockPos pos) {
        // A fresh sanctuary item is put in the main hand for every call, so placing never runs out
        // of items.
        ItemStack stack = new ItemStack(ModBlocks.SANCTUARY_ITEM);
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The context clicks the top face of pos; the returned result is what the tests assert on.
        return ((BlockItem) ModBlocks.SANCTUARY_ITEM).place(
                new BlockPlaceContext(p.level(), p, InteractionHand.MAIN_HAND, stack, pos, Direction.UP));
    }

    private static void open(ServerPlayer p, BlockPos pos) {
        UseBlockCallback.EVENT.invoker().interact(p, p.level(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private static void panel(String arg) {
        ClientPlayNetworking.send(new Network.ActionPayload(Network.ActionPayload.SANCTUARY, arg));
    }

    private Sanctuaries.Sanctuary at(BlockPos pos) {
        // Looks the sanctuary up in the overworld; null when none covers pos.
        return Sanctuaries.at(s.server, s.server.overworld(), pos);
    }

    /** A second player joins; the one client stays linked to "Player". */
    private ServerPlayer join(String name) {
        ServerPlayer owner = s.player();
        // The new player's UUID is built from the raw name bytes alone.
        ServerPlayer other = s.server.getPlayerList().placeNewPlayer(name,
                UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), new PermissionSet(0));
        ClientPlayNetworking.setPlayer(owner);
        return other;
    }

    @Test
    void placedSanctuaryOpensItsPanelAndHousesPets() throws Exception {
        ServerPlayer p = start();
        s.run("/mcpets level Player wolf 20");
        s.run("/mcpets level Player cat 15");
        BlockPos pos = p.blockPosition().offset(2, 0, 0);
        assertEquals(InteractionResult.SUCCESS, place(p, pos));
        assertTrue(p.level().getBlockState(pos).is(ModBlocks.SANCTUARY));
        // The placement report gives the area as 17 × 17 blocks.
        assertTrue(s.report().contains("Sanctuary placed: 17×17 blocks."));
        open(p, pos);
        assertTrue(s.report().contains("SanctuaryScreen"));

        // Moving the wolf in makes it the first resident and takes it out of the retinue; after 20
        // ticks its entity stands in the world.
        panel("in|wolf");
        assertEquals("wolf", at(pos).residents().get(0).pet());
        assertFalse(PetManager.data(p).retinue.contains("wolf"));
        s.run("tick 20");
        assertNotNull(Sanctuaries.entityFor(at(pos), p.getUUID(), PetType.WOLF), "resident stands in the world");

        PetManager.data(p).progress(PetType.WOLF).skins.add("ashen");
        // With ashen the only skin added, the skin command puts it on the resident.
        panel("skin|wolf");
        assertEquals("ashen", at(pos).residents().get(0).skin());

        // The swap puts the cat in and returns the wolf to the retinue; after the next ticks the
        // wolf's entity is gone.
        panel("swap|cat|wolf");
        assertEquals("cat", at(pos).residents().get(0).pet());
        assertTrue(PetManager.data(p).retinue.contains("wolf"));
        s.run("tick 20");
        assertNull(Sanctuaries.entityFor(at(pos), p.getUUID(), PetType.WOLF));

        panel("out|cat");
        assertTrue(at(pos).residents().isEmpty());
        assertTrue(PetManager.data(p).retinue.contains("cat"));
    }

    @Test
    void placementFollowsTheGameRulesLimitAndOverlap() throws Exception {
        ServerPlayer p = start();
        var rules = s.server.overworld().getGameRules();
        BlockPos a = p.blockPosition().offset(2, 0, 0);
        // With the sanctuaries rule off, placement fails and leaves air.
        rules.set(Guild.SANCTUARIES, false, s.server);
        assertEquals(InteractionResult.FAIL, place(p, a));
        assertTrue(p.level().getBlockState(a).isAir());
        assertTrue(s.report().contains("Sanctuaries are disabled"));
        rules.set(Guild.SANCTUARIES, true, s.server);
        rules.set(Guild.MAX_SANCTUARIES, 1, s.server);
        assertEquals(InteractionResult.SUCCESS, place(p, a));
        BlockPos far = a.offset(40, 0, 0);
        // With a limit of one, a second sanctuary 40 blocks away is refused.
        assertEquals(InteractionResult.FAIL, place(p, far));
        assertTrue(s.report().contains("You already have 1 sanctuaries."));
        rules.set(Guild.MAX_SANCTUARIES, 5, s.server);
        // The area spans ±8 blocks, so a centre 16 blocks away covers x 8 to 24 and overlaps at 8,
        // while 17 blocks away covers 9 to 25 and is allowed.
        assertEquals(InteractionResult.FAIL, place(p, a.offset(16, 0, 0)));
        assertTrue(s.report().contains("Too close to another sanctuary."));
        assertEquals(InteractionResult.SUCCESS, place(p, a.offset(17, 0, 0)));
        assertEquals(2, Sanctuaries.ownedBy(s.server, p.getUUID()));
        // The refused far placement left no sanctuary behind.
        assertNull(at(far));
    }

    @Test
    void accessListLetsAGuestInAndDenyEvictsHim() throws Exception {
        ServerPlayer p = start();
        ServerPlayer guest = join("Guest");
        BlockPos pos = p.blockPosition().offset(2, 0, 0);
        place(p, pos);
        guest.teleportTo(p.getX(), p.getY(), p.getZ());
        s.run("/mcpets level Guest cat 5");
        open(guest, pos);
        Network.ActionPayload in = new Network.ActionPayload(Network.ActionPayload.SANCTUARY, "in|cat");
        // A new sanctuary is owner-only, so the guest's request is refused.
        ServerPlayNetworking.receive(guest, in);
        assertTrue(at(pos).residents().isEmpty(), "owner-only sanctuary refuses a guest");

        open(p, pos);
        // One press of access switches the sanctuary to ACCESS_LIST.
        panel("access");
        assertEquals(Sanctuaries.ACCESS_LIST, at(pos).access());
        panel("allow|Guest");
        assertEquals(List.of("Guest"), at(pos).allowedNames());
        ServerPlayNetworking.receive(guest, in);
        // Once Guest is listed, the resident is recorded under Guest's UUID string.
        assertEquals(guest.getUUID().toString(), at(pos).residents().get(0).owner());

        panel("deny|Guest");
        assertTrue(at(pos).allowedNames().isEmpty());
        // Removing Guest from the list also evicts Guest's pet.
        assertTrue(at(pos).residents().isEmpty(), "denied guest's pet is evicted");
    }

    @Test
    void upgradeNeedsRankAndMarks() throws Exception {
        ServerPlayer p = start();
        BlockPos pos = p.blockPosition().offset(2, 0, 0);
        place(p, pos);
        open(p, pos);
        // The upgrade needs at least Member rank and UPGRADE_PRICE marks; without either the stage
        // stays 1.
        panel("upgrade");
        assertEquals(1, at(pos).stage(), "below Member is refused");
        s.run("/mcpets rank Player member");
        panel("upgrade");
        assertEquals(1, at(pos).stage(), "without marks is refused");
        p.getInventory().add(new ItemStack(ModItems.EXPEDITION_MARK, Sanctuaries.UPGRADE_PRICE));
        panel("upgrade");
        assertEquals(2, at(pos).stage());
        // All the marks are taken, and after some ticks the block shows the UPGRADED state.
        assertEquals(0, Orders.count(p.getInventory(), ModItems.EXPEDITION_MARK));
        s.run("tick 20");
        assertTrue(p.level().getBlockState(pos).getValue(SanctuaryBlock.UPGRADED));
    }

    @Test
    void anotherPlayerCannotBreakIt() throws Exception {
        ServerPlayer p = start();
        ServerPlayer other = join("Other");
        BlockPos pos = p.blockPosition().offset(2, 0, 0);
        place(p, pos);
        var state = p.level().getBlockState(pos);
        // The before-break hook refuses another player and tells them the sanctuary isn't theirs,
        // but lets the owner through.
        assertFalse(PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(p.level(), other, pos, state, null));
        assertTrue(other.chatLog.toString().contains("isn't yours"));
        assertTrue(PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(p.level(), p, pos, state, null));
        // The block is removed by hand and the after-break hook fired directly, which is what
        // dissolves the sanctuary.
        p.level().removeBlock(pos, false);
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(p.level(), p, pos, state, null);
        assertNull(at(pos), "breaking dissolves it");
    }
}
