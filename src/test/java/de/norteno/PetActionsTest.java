/*
 * Drives the server handlers behind the pet menu by sending Network.ActionPayload values, each an
 * action code plus a string argument, through ClientPlayNetworking.send. The tests then check the
 * resulting state in PetManager, Loans, the pet progress and the player's inventory. Each test
 * first grants the wolf with the /mcpets level command, because the actions work on owned pets.
 * Arguments that name a pet and a value are joined with '|', as in "wolf|2". The session is kept
 * in a field so the AfterEach hook stops it even when an assertion fails.
 */
package de.norteno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norteno.net.Network;
import de.norteno.pet.Loans;
import de.norteno.pet.Perks;
import de.norteno.pet.PetData;
import de.norteno.pet.PetManager;
import de.norteno.pet.PetType;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.impl.launch.StandInLauncher;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Server side: the pet menu's buttons as the client sends them. */
class PetActionsTest {
    /**
     * Set by each test. It stays null if TestHost.start throws before the assignment, which is why
     * stop() checks for null.
     */
    private StandInLauncher.Session s;

    @AfterEach
    void stop() {
        if (s != null) s.stop();
    }

    /**
     * Every assertion follows a send directly, so these tests expect the handler's effect to be
     * visible as soon as send returns.
     */
    private static void send(int action, String arg) {
        ClientPlayNetworking.send(new Network.ActionPayload(action, arg));
    }

    @Test
    void summonDismissToggleModeAndRoam() {
        s = TestHost.start(4);
        ServerPlayer p = s.player();
        s.run("/mcpets level Player wolf 5");
        PetData d = PetManager.data(p);

        send(Network.ActionPayload.SUMMON, "wolf");
        Mob wolf = PetManager.activeEntity(p);
        assertNotNull(wolf);
        assertSame(EntityTypes.WOLF, wolf.getType());
        // Looking the entity up by its id in the player's level confirms that the wolf was
        // actually added to the world, not just created.
        assertSame(wolf, p.level().getEntity(wolf.getId()));
        assertTrue(PetManager.isPet(wolf));
        assertEquals("wolf", d.active);

        send(Network.ActionPayload.DISMISS, "");
        assertTrue(wolf.isRemoved());
        assertNull(PetManager.activeEntity(p));
        assertEquals("", d.active);

        // With no pet out, TOGGLE calls back the last one even though d.active was cleared, so the
        // last pet is remembered separately.
        send(Network.ActionPayload.TOGGLE, "");
        assertNotNull(PetManager.activeEntity(p), "toggle calls the last pet back");
        send(Network.ActionPayload.TOGGLE, "");
        assertNull(PetManager.activeEntity(p), "and dismisses it again");

        PetData.Mode before = d.mode;
        // MODE moves to Mode.next(). SET_MODE matches the enum constant's name exactly, so
        // "aggressive" in lower case is ignored and PASSIVE stays.
        send(Network.ActionPayload.MODE, "");
        assertEquals(before.next(), d.mode);
        send(Network.ActionPayload.SET_MODE, "PASSIVE");
        assertEquals(PetData.Mode.PASSIVE, d.mode);
        send(Network.ActionPayload.SET_MODE, "aggressive");
        assertEquals(PetData.Mode.PASSIVE, d.mode, "names match the constant exactly");

        boolean roam = d.roam;
        send(Network.ActionPayload.ROAM, "");
        assertEquals(!roam, d.roam);
    }

    @Test
    void focusSkinAndLoanOffer() {
        s = TestHost.start(4);
        ServerPlayer p = s.player();
        s.run("/mcpets level Player wolf 5");
        PetData.Progress pr = PetManager.data(p).progress(PetType.WOLF);

        // The value after '|' is a focus index. 2 is accepted, but 0 is refused for a wolf and
        // leaves the focus at 2.
        send(Network.ActionPayload.FOCUS, "wolf|2");
        assertEquals(2, pr.focus);
        send(Network.ActionPayload.FOCUS, "wolf|0");
        assertEquals(2, pr.focus, "a wolf cannot train vitality");

        send(Network.ActionPayload.SUMMON, "wolf");
        Mob plain = PetManager.activeEntity(p);
        // "black" is marked as collected. "spotted" is not, so it is refused and the skin stays at
        // its empty default.
        pr.skins.add("black");
        send(Network.ActionPayload.SKIN, "wolf|spotted");
        assertEquals("", pr.skin, "a skin not collected is refused");
        send(Network.ActionPayload.SKIN, "wolf|black");
        assertEquals("black", pr.skin);
        assertTrue(plain.isRemoved(), "the pet out comes back in its new look");
        // The new entity carries the black wolf variant in its data components.
        Holder<?> variant = PetManager.activeEntity(p).get(DataComponents.WOLF_VARIANT);
        assertTrue(variant.is(Identifier.withDefaultNamespace("black")));

        // Offering the wolf on loan locks it in Loans, sends it home, and blocks SUMMON for as
        // long as the lock holds.
        send(Network.ActionPayload.LOAN, "wolf");
        assertTrue(Loans.locked(p, PetType.WOLF));
        assertNull(PetManager.activeEntity(p), "an offered pet is sent home");
        send(Network.ActionPayload.SUMMON, "wolf");
        assertNull(PetManager.activeEntity(p), "and cannot be called while offered");
    }

    @Test
    void xpTransferMovesOnePlayerLevel() {
        s = TestHost.start(4);
        ServerPlayer p = s.player();
        s.run("/mcpets level Player wolf 15");
        PetData.Progress pr = PetManager.data(p).progress(PetType.WOLF);

        // The player has 0 levels here, so the transfer is refused with a message in the report
        // and the pet's exp stays at 0.
        send(Network.ActionPayload.TRANSFER_XP, "wolf");
        assertTrue(s.report().contains("no experience to transfer"));
        assertEquals(0, pr.exp);

        p.setExperienceLevels(5);
        // Moving from level 4 to level 5 takes 2·4+7 = 15 points in the vanilla formula for levels
        // below 16.
        send(Network.ActionPayload.TRANSFER_XP, "wolf");
        // Level 4 to 5 is 15 points, which the pet gets twice over.
        assertEquals(30, pr.exp);
        assertEquals(4, p.experienceLevel);
    }

    @Test
    void sealBreaksOnlyAfterItsTasksAndCosts() {
        s = TestHost.start(4);
        ServerPlayer p = s.player();
        // At level 10 the wolf stands at a seal, and breaking it later raises pr.gate to 1.
        s.run("/mcpets level Player wolf 10");
        PetData.Progress pr = PetManager.data(p).progress(PetType.WOLF);
        assertTrue(pr.sealed());
        send(Network.ActionPayload.SUMMON, "wolf");
        s.report();

        send(Network.ActionPayload.BREAK_SEAL, "wolf");
        assertTrue(s.report().contains("Not done yet"), "refused while the kills are missing");
        assertTrue(pr.sealed());

        // Stage 1 of the wolf: defeat 25 hostile mobs with the wolf out.
        Perks.markActive(p);
        for (int i = 0; i < 25; i++) {
            // Each zombie is placed two blocks east of the player and added to the level. It is
            // then hit with 100 player-attack damage attributed to p, far above a zombie's 20
            // health, so every hit is a kill.
            Zombie z = EntityTypes.ZOMBIE.create(p.level(), EntitySpawnReason.MOB_SUMMONED);
            z.snapTo(p.getX() + 2, p.getY(), p.getZ(), 0, 0);
            p.level().addFreshEntity(z);
            z.hurtServer(p.level(), new DamageSource(DamageTypes.holder(DamageTypes.PLAYER_ATTACK), p), 100);
        }
        // The kill task is met now, but the item costs are not.
        send(Network.ActionPayload.BREAK_SEAL, "wolf");
        assertTrue(s.report().contains("Missing"), "the food and tribute are still missing");
        assertTrue(pr.sealed());

        // Eight bones and eight iron ingots are enough. After the seal breaks, the bones are all
        // consumed.
        p.getInventory().add(new ItemStack(Items.BONE, 8));
        p.getInventory().add(new ItemStack(Items.IRON_INGOT, 8));
        send(Network.ActionPayload.BREAK_SEAL, "wolf");
        assertFalse(pr.sealed());
        assertEquals(1, pr.gate);
        assertEquals(0, p.getInventory().countItem(Items.BONE));
    }
}
