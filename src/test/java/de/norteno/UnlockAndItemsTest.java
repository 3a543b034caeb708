/*
 * Covers unlocking pets and using items on pets and altars in a running game. Each test starts a
 * new game through TestHost with op level 4, so the /mcpets commands work. The three use helpers
 * put the stack in the main hand and then fire the matching Fabric callback. Results are checked
 * on PetManager's data, on the stack's count, on the chat text from the session's report and on
 * the player's advancements. A bare s.report() call before an action collects earlier output, so
 * the next report is read against that action alone.
 */
package de.norteno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norteno.net.Network;
import de.norteno.pet.PetData;
import de.norteno.pet.PetManager;
import de.norteno.pet.PetResist;
import de.norteno.pet.PetType;

import java.util.Arrays;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.loader.impl.launch.StandInLauncher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class UnlockAndItemsTest {
    private static final InteractionHand MAIN = InteractionHand.MAIN_HAND;

    /** Right-click in the air as the host does: the callback first, then the item's own use. */
    private static InteractionResult useItem(ServerPlayer p, ItemStack stack) {
        p.setItemInHand(MAIN, stack);
        InteractionResult r = UseItemCallback.EVENT.invoker().interact(p, p.level(), MAIN);
        // PASS means no callback took the click, so the item's own use decides. Any other result
        // ends the click, as the refused egg's FAIL shows.
        return r != InteractionResult.PASS ? r : stack.getItem().use(p.level(), p, MAIN);
    }

    private static InteractionResult useOn(ServerPlayer p, Mob pet, ItemStack stack) {
        p.setItemInHand(MAIN, stack);
        // Only the entity callback runs here, with no vanilla interaction after it, so the result
        // is the mod's handler alone.
        return UseEntityCallback.EVENT.invoker().interact(p, p.level(), MAIN, pet, null);
    }

    private static InteractionResult useAltar(ServerPlayer p, BlockPos pos, ItemStack stack) {
        p.setItemInHand(MAIN, stack);
        // The hit is built from the block's centre and its top face, and it is not marked as
        // inside the block.
        return UseBlockCallback.EVENT.invoker().interact(p, p.level(), MAIN,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private static boolean done(StandInLauncher.Session s, String path) {
        // The advancement is looked up by its id in the mod's namespace, built by NorteNo.id from
        // the given path.
        var holder = s.server.getAdvancements().get(NorteNo.id(path));
        return s.player().getAdvancements().getOrStartProgress(holder).isDone();
    }

    /** Owns a wolf and has it out, summoned from the menu's action. */
    private static Mob summonedWolf(StandInLauncher.Session s) {
        // The command gives the player a level 10 wolf, so the summon below is not refused for a
        // missing pet.
        s.run("/mcpets level Player wolf 10");
        ClientPlayNetworking.send(new Network.ActionPayload(Network.ActionPayload.SUMMON, "wolf"));
        // The summon is sent as the client would send it, and one tick passes before the pet
        // entity is looked up.
        s.run("tick");
        Mob pet = PetManager.activeEntity(s.player());
        assertNotNull(pet);
        return pet;
    }

    @Test
    void eggUnlocksOnlyAtTheNeededRankAndOnlyOnce() {
        StandInLauncher.Session s = TestHost.start(4);
        ServerPlayer p = s.player();
        ItemStack egg = ModItems.egg(PetType.WARDEN);
        // This drains earlier output, so the refusal text below is read on its own.
        s.report();
        // A legendary pet is above the starting rank: refused, egg kept.
        assertEquals(InteractionResult.FAIL, useItem(p, egg));
        assertEquals(1, egg.getCount());
        assertFalse(PetManager.data(p).owns(PetType.WARDEN));
        String refused = s.report();
        // The refusal names the rank and not ownership, so the rank check is the one that stopped
        // this egg.
        assertTrue(refused.contains("needs the rank") && !refused.contains("already have"), refused);
        // Raising the rank to master is enough here: the same egg stack then unlocks the warden
        // and is spent.
        s.run("/mcpets rank Player master");
        assertEquals(InteractionResult.SUCCESS, useItem(p, egg));
        assertEquals(0, egg.getCount());
        assertTrue(PetManager.data(p).owns(PetType.WARDEN));
        assertTrue(done(s, "pets/warden"));
        ItemStack second = ModItems.egg(PetType.WARDEN);
        s.report();
        // A second egg of an owned pet fails, and its count stays at 1.
        assertEquals(InteractionResult.FAIL, useItem(p, second));
        assertEquals(1, second.getCount());
        assertTrue(s.report().contains("You already have this companion."));
        // An egg item with no pet type set is left to the item, which passes.
        assertEquals(InteractionResult.PASS, useItem(p, new ItemStack(ModItems.PET_EGG)));
        s.stop();
    }

    @Test
    void metRequirementsWaitForTheRankThenUnlock() {
        StandInLauncher.Session s = TestHost.start(4);
        ServerPlayer p = s.player();
        // One warden kill is put straight into the stats, so the unlock requirement is met without
        // any fight.
        p.awardStat(Stats.ENTITY_KILLED.get(EntityTypes.WARDEN), 1);
        s.report();
        // Sixty ticks give the periodic check time to run and report the waiting rank.
        assertTrue(s.run("tick 60").contains("is ready, but this"));
        assertFalse(PetManager.data(p).owns(PetType.WARDEN));
        // The player is told once per needed rank, not on every check.
        assertFalse(s.run("tick 120").contains("is ready, but this"));
        // The unlock is asserted right after the command with no tick between, so the rank change
        // itself unlocks the pet.
        s.run("/mcpets rank Player master");
        assertTrue(PetManager.data(p).owns(PetType.WARDEN));
        assertTrue(done(s, "pets/warden"));
        s.stop();
    }

    @Test
    void nameTagRenamesThePetAndABlankTagClearsIt() {
        StandInLauncher.Session s = TestHost.start(4);
        ServerPlayer p = s.player();
        Mob pet = summonedWolf(s);
        ItemStack tag = new ItemStack(Items.NAME_TAG);
        tag.set(DataComponents.CUSTOM_NAME, Component.literal("Rex"));
        // A named tag renames the stored progress and is spent, as a vanilla name tag would be.
        assertEquals(InteractionResult.SUCCESS, useOn(p, pet, tag));
        assertEquals("Rex", PetManager.data(p).progress(PetType.WOLF).name);
        assertEquals(0, tag.getCount());
        ItemStack blank = new ItemStack(Items.NAME_TAG);
        // A tag with no custom name still succeeds, resets the stored name to empty and keeps its
        // count of 1.
        assertEquals(InteractionResult.SUCCESS, useOn(p, pet, blank));
        assertEquals("", PetManager.data(p).progress(PetType.WOLF).name);
        assertEquals(1, blank.getCount());
        s.stop();
    }

    @Test
    void talentCrystalRerollsOnlyAtTheAltarNearThePet() {
        StandInLauncher.Session s = TestHost.start(4);
        ServerPlayer p = s.player();
        Mob pet = summonedWolf(s);
        ItemStack crystal = new ItemStack(ModItems.TALENT_CRYSTAL);
        s.report();
        // On the pet itself the crystal only points to the altar.
        assertEquals(InteractionResult.FAIL, useOn(p, pet, crystal));
        assertTrue(s.report().contains("Use the crystal at a Talent Altar."));
        // Both altars stand at the pet's height: one is 20 blocks east of it, the other 2 blocks
        // east.
        BlockPos far = pet.blockPosition().offset(20, 0, 0);
        BlockPos near = pet.blockPosition().offset(2, 0, 0);
        p.level().setBlock(far, ModVillagers.TALENT_ALTAR.defaultBlockState(), 3);
        p.level().setBlock(near, ModVillagers.TALENT_ALTAR.defaultBlockState(), 3);
        // The far altar fails and keeps the crystal, so a crystal works only at an altar near the
        // pet.
        assertEquals(InteractionResult.FAIL, useAltar(p, far, crystal));
        assertEquals(1, crystal.getCount());
        PetData d = PetManager.data(p);
        // The sum of all talent values before the roll is the baseline for the check below.
        int before = Arrays.stream(d.progress(PetType.WOLF).talents).sum();
        assertEquals(InteractionResult.SUCCESS, useAltar(p, near, crystal));
        assertEquals(0, crystal.getCount());
        // A roll either raised the lowest talent or added to its pity counter.
        assertTrue(Arrays.stream(d.progress(PetType.WOLF).talents).sum() > before
                || d.counters.keySet().stream().anyMatch(k -> k.startsWith("crystal_pity:wolf:")));
        assertTrue(done(s, "training/crystal"));
        s.stop();
    }

    @Test
    void itemsTeachTheFirstResistanceStageWhereItApplies() {
        StandInLauncher.Session s = TestHost.start(4);
        ServerPlayer p = s.player();
        Mob pet = summonedWolf(s);
        PetData d = PetManager.data(p);
        // A wolf needs no water resistance: the sponge is kept.
        ItemStack sponge = new ItemStack(Items.SPONGE);
        // The sponge fails and stays in the hand, so a resistance the pet type cannot use costs
        // nothing.
        assertEquals(InteractionResult.FAIL, useOn(p, pet, sponge));
        assertEquals(1, sponge.getCount());
        ItemStack boots = new ItemStack(Items.LEATHER_BOOTS);
        assertEquals(InteractionResult.SUCCESS, useOn(p, pet, boots));
        // Leather boots teach stage 1 of cold resistance and are spent.
        assertEquals(1, PetResist.stage(d, PetType.WOLF, PetResist.Kind.COLD));
        assertEquals(0, boots.getCount());
        assertTrue(done(s, "training/resist"));
        // Known already: the second pair stays unspent.
        ItemStack again = new ItemStack(Items.LEATHER_BOOTS);
        assertEquals(InteractionResult.FAIL, useOn(p, pet, again));
        assertEquals(1, again.getCount());
        ItemStack potion = PotionContents.createItemStack(Items.POTION, Potions.FIRE_RESISTANCE);
        // A fire resistance potion teaches stage 1 of fire resistance.
        assertEquals(InteractionResult.SUCCESS, useOn(p, pet, potion));
        assertEquals(1, PetResist.stage(d, PetType.WOLF, PetResist.Kind.FIRE));
        // The emptied potion leaves a glass bottle in the player's inventory, found by a matching
        // slot index of 0 or more.
        assertTrue(p.getInventory().findSlotMatchingItem(new ItemStack(Items.GLASS_BOTTLE)) >= 0);
        s.stop();
    }
}
