/*
 * Checks the server-side pet rules: damage immunities, fainting and recovery, owner perks on hits
 * and kills, loot smelting, target and move orders, ambient sounds, and the periodic pet tick.
 * start() must run first in each test, because it sets the session, player and level fields that
 * every helper uses. Pets come from a /mcpets level command and a client SUMMON payload. Fights
 * use hurtServer with damage sources built here, and loot goes through the MODIFY_DROPS invoker.
 * Time passes through the session's tick command or through direct server ticks, and @AfterEach
 * stops the session.
 */
package de.norteno.pet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norteno.net.Network;
import de.norteno.net.Network.ActionPayload;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.loader.impl.launch.StandInLauncher;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The combat rules in NorteNo's damage, death and loot events, and the pet tick. */
class CombatAndTickTest {
    /**
     * The session stays null when start() was never reached, which is why stop() checks for null.
     */
    private StandInLauncher.Session s;
    private ServerPlayer p;
    private ServerLevel level;

    @AfterEach
    void stop() {
        if (s != null) s.stop();
    }

    /** Starts a game (TestHost is not visible here) and gives the player the pet at that level. */
    private void start(String pet, int lvl) {
        try {
            StandInLauncher.initialize(Files.createTempDirectory("mcpets-game"));
            s = StandInLauncher.start(Files.createTempDirectory("mcpets-world"), 4, 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        p = s.player();
        level = p.level();
        // The pet is given at the requested level, so each test picks the level its perk or
        // recovery depends on.
        s.run("/mcpets level Player " + pet + " " + lvl);
    }

    private static void send(int action, String arg) {
        ClientPlayNetworking.send(new ActionPayload(action, arg));
    }

    /** The menu's summon button; the pet entity that came out, if any. */
    private Mob summon(String pet) {
        send(ActionPayload.SUMMON, pet);
        // Returns null when the summon is refused, for example while the pet recovers from
        // fainting.
        return PetManager.activeEntity(p);
    }

    private <T extends Entity> T spawn(EntityType<T> type, double dx) {
        T e = type.create(level, EntitySpawnReason.MOB_SUMMONED);
        // The entity is placed dx blocks east of the player, at the player's height and depth,
        // with yaw and pitch 0.
        e.snapTo(p.getX() + dx, p.getY(), p.getZ(), 0, 0);
        level.addFreshEntity(e);
        return e;
    }

    private static DamageSource by(ResourceKey<DamageType> type, Entity attacker) {
        // The one-entity constructor uses the attacker as both the cause and the direct source.
        return new DamageSource(DamageTypes.holder(type), attacker);
    }

    @Test
    void petsAreSparedByFriendsAndFallsButNotByMonsters() {
        start("wolf", 5);
        Mob wolf = summon("wolf");
        float full = wolf.getHealth();
        // A false result means the hit was cancelled, so the owner's attack does nothing to the
        // pet.
        assertFalse(wolf.hurtServer(level, by(DamageTypes.PLAYER_ATTACK, p), 4), "players");
        Mob otherPet = spawn(EntityTypes.ZOMBIE, 2);
        // Adding PET_TAG is all that makes this zombie count as another player's pet.
        otherPet.addTag(PetManager.PET_TAG);
        assertFalse(wolf.hurtServer(level, by(DamageTypes.MOB_ATTACK, otherPet), 4), "other pets");
        TamableAnimal tamed = spawn(EntityTypes.CAT, 2);
        tamed.setOwner(p);
        assertFalse(wolf.hurtServer(level, by(DamageTypes.MOB_ATTACK, tamed), 4), "owned animals");
        wolf.fallDistance = 12;
        assertFalse(wolf.hurtServer(level, new DamageSource(DamageTypes.holder(DamageTypes.FALL)), 4), "falls");
        // Cancelling the fall also resets fallDistance, so the 12 blocks are not counted again.
        assertEquals(0, wolf.fallDistance);
        // None of the four cancelled hits took any health.
        assertEquals(full, wolf.getHealth());

        assertTrue(wolf.hurtServer(level, by(DamageTypes.MOB_ATTACK, spawn(EntityTypes.ZOMBIE, 2)), 4));
        // A monster's hit goes through and takes exactly the 4 points given.
        assertEquals(full - 4, wolf.getHealth());
    }

    @Test
    void aFallenPetFaintsAndComesBackAfterItsRecovery() {
        start("wolf", 100);
        Mob wolf = summon("wolf");
        s.report();
        // At 1000 damage the hurt call succeeds, and the pet is removed instead of dying in place.
        assertTrue(wolf.hurtServer(level, by(DamageTypes.MOB_ATTACK, spawn(EntityTypes.ZOMBIE, 2)), 1000));
        assertTrue(wolf.isRemoved());
        assertNull(PetManager.activeEntity(p));
        assertTrue(s.report().contains("Back in"));
        assertEquals("wolf", PetManager.data(p).active, "fainted, not dismissed");
        assertNull(summon("wolf"), "no call-back while recovering");

        // The recovery time depends on the pet type and level, here a level 100 wolf.
        int recovery = PetCombat.recoveryTicks(PetType.WOLF, 100);
        // Twenty ticks before the end of the recovery the pet is still away; forty more ticks pass
        // the end and bring it back.
        s.run("tick " + (recovery - 20));
        assertNull(PetManager.activeEntity(p));
        String out = s.run("tick 40");
        assertTrue(out.contains("has recovered"), out);
        assertNotNull(PetManager.activeEntity(p));
    }

    @Test
    void ownerPerksOnHitKillAndDamage() {
        start("wither_skeleton", 30);
        Mob pet = summon("wither_skeleton");
        Mob zombie = spawn(EntityTypes.ZOMBIE, 2);
        // The player's 1-point hit is enough for the wither skeleton's perk to wither a hostile
        // mob.
        zombie.hurtServer(level, by(DamageTypes.PLAYER_ATTACK, p), 1);
        assertTrue(zombie.hasEffect(MobEffects.WITHER), "a hit hostile withers");
        Mob villager = spawn(EntityTypes.VILLAGER, 2);
        villager.hurtServer(level, by(DamageTypes.PLAYER_ATTACK, p), 1);
        // A villager hit the same way gets no wither effect, so the perk only applies to hostile
        // mobs.
        assertFalse(villager.hasEffect(MobEffects.WITHER));

        Perks.markActive(p);
        zombie.hurtServer(level, by(DamageTypes.MOB_ATTACK, pet), 1000);
        // A 20-health hostile killed by the pet is one unit of strength training.
        assertEquals(1, PetManager.data(p).progress(PetType.WITHER_SKELETON).trainUnits);

        s.run("/mcpets level Player axolotl 30");
        summon("axolotl");
        // The damage is the player's health minus 4, so this hit aims to leave the owner on 4
        // health.
        p.hurtServer(level, by(DamageTypes.MOB_ATTACK, spawn(EntityTypes.ZOMBIE, 2)), p.getHealth() - 4);
        assertTrue(p.hasEffect(MobEffects.REGENERATION), "the axolotl plays dead for its owner");
    }

    @Test
    void blazeSmeltsRawOreFromBlocksOnly() {
        start("blaze", 100);
        // A block drop context carries a block state as well as the breaking entity.
        LootContext block = new LootContext(new LootParams.Builder(level)
                .withParameter(LootContextParams.BLOCK_STATE, Blocks.STONE.defaultBlockState())
                .withParameter(LootContextParams.THIS_ENTITY, p).create());
        // An entity drop context has no block state, and the smelting leaves it alone.
        LootContext mob = new LootContext(new LootParams.Builder(level)
                .withParameter(LootContextParams.THIS_ENTITY, p).create());
        assertEquals(0, smelted(block), "no blaze out");
        summon("blaze");
        assertEquals(0, smelted(mob), "not from entity loot");
        // If each stack has a 50 percent chance, all 40 missing has a chance of 2 to the power of
        // minus 40.
        assertTrue(smelted(block) > 0, "some of 40 stacks at a 50% chance");
    }

    /** Fires MODIFY_DROPS on 40 stacks of raw iron and a cobblestone; returns how many became ingots. */
    private static long smelted(LootContext ctx) {
        List<ItemStack> drops = new ArrayList<>();
        for (int i = 0; i < 40; i++) drops.add(new ItemStack(Items.RAW_IRON, 3));
        drops.add(new ItemStack(Items.COBBLESTONE, 2));
        // The invoker receives no loot table, so only the context and the drop list count.
        LootTableEvents.MODIFY_DROPS.invoker().modifyLootTableDrops(null, ctx, drops);
        assertTrue(drops.get(40).is(Items.COBBLESTONE), "only raw ore is smelted");
        // Smelted stacks keep their count of 3, and the cobblestone keeps its 2.
        assertTrue(drops.stream().allMatch(d -> d.getCount() == (d.is(Items.COBBLESTONE) ? 2 : 3)), "counts are kept");
        return drops.stream().filter(d -> d.is(Items.IRON_INGOT)).count();
    }

    @Test
    void endermiteOwnersTakeNoPearlDamage() {
        start("endermite", 10);
        DamageSource pearl = new DamageSource(DamageTypes.holder(DamageTypes.ENDER_PEARL), p);
        // Before the summon, pearl damage goes through.
        assertTrue(p.hurtServer(level, pearl, 2));
        summon("endermite");
        assertFalse(p.hurtServer(level, pearl, 2));
    }

    @Test
    void markingATargetAndOrderingAMove() {
        start("wolf", 10);
        Mob zombie = spawn(EntityTypes.ZOMBIE, 4);
        // The TARGET argument is an entity id in text form; with no pet out, it only brings a chat
        // reply.
        send(ActionPayload.TARGET, String.valueOf(zombie.getId()));
        assertTrue(s.report().contains("You have no active pet."));

        Mob wolf = summon("wolf");
        send(ActionPayload.TARGET, String.valueOf(spawn(EntityTypes.VILLAGER, 3).getId()));
        assertTrue(s.report().contains("Can't target that."), "villagers are bystanders");
        send(ActionPayload.TARGET, String.valueOf(zombie.getId()));
        assertTrue(PetCombat.isMarked(p, zombie));
        assertSame(zombie, wolf.getTarget());
        // The server echoes the mark to the client as a TargetPayload with the zombie's id.
        assertTrue(p.receivedPayloads.contains(new Network.TargetPayload(zombie.getId())));

        // A "b:" argument carries x, y and z separated by commas; 40 blocks away is refused, 5
        // blocks away is kept.
        send(ActionPayload.TARGET, "b:" + (p.getX() + 40) + "," + p.getY() + "," + p.getZ());
        assertNull(PetCombat.order(p), "too far away");
        send(ActionPayload.TARGET, "b:" + (p.getX() + 5) + "," + p.getY() + "," + p.getZ());
        assertEquals(p.getX() + 5, PetCombat.order(p).x);
        assertFalse(PetCombat.isMarked(p, zombie), "a move order replaces the mark");
        // The move order also clears the pet's attack target.
        assertNull(wolf.getTarget());
        // An empty argument clears the move order.
        send(ActionPayload.TARGET, "");
        assertNull(PetCombat.order(p));
    }

    @Test
    void petSoundsReachTheOwnerAtTheIntervalAndVolume() {
        start("wolf", 5);
        // The SOUND value sets the interval, and a VOLUME of 40 gives sound packets a volume of
        // 0.4.
        send(ActionPayload.SOUND, "3");
        send(ActionPayload.VOLUME, "40");
        summon("wolf");
        p.connection.sentPackets.clear();
        for (int i = 0; i < 120; i++) s.server.tick(); // the launcher's tick would collect the packets
        List<ClientboundSoundPacket> sounds = p.connection.sentPackets.stream()
                .filter(ClientboundSoundPacket.class::isInstance).map(ClientboundSoundPacket.class::cast).toList();
        // 120 server ticks make six seconds, and one sound every three seconds gives two packets.
        assertEquals(2, sounds.size(), "every third second over six seconds");
        assertEquals("minecraft:entity.wolf.ambient", sounds.get(0).sound().value().location().toString());
        assertEquals(0.4f, sounds.get(0).volume());

        // An interval of 0 turns the ambient sounds off.
        send(ActionPayload.SOUND, "0");
        p.connection.sentPackets.clear();
        for (int i = 0; i < 120; i++) s.server.tick();
        assertFalse(p.connection.sentPackets.stream().anyMatch(ClientboundSoundPacket.class::isInstance));
    }

    @Test
    void tickBringsAStrayPetBackAndHealsIt() {
        start("wolf", 10);
        BlockPos feet = p.blockPosition();
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++) level.setBlock(feet.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
        Mob wolf = summon("wolf");
        wolf.hurtServer(level, by(DamageTypes.MOB_ATTACK, spawn(EntityTypes.ZOMBIE, 2)), 5);
        float hurt = wolf.getHealth();
        s.run("tick");
        send(ActionPayload.DISMISS, "");
        wolf = summon("wolf");
        // Dismissing and summoning again in the same tick keeps the lost health, so health is
        // stored with the pet.
        assertEquals(hurt, wolf.getHealth(), 0.01f, "called back in the same tick, still hurt");
        // Moving the wolf 40 blocks east makes it a stray for the tick to bring back.
        wolf.snapTo(p.getX() + 40, p.getY(), p.getZ(), 0, 0);
        s.run("tick 20");
        assertTrue(wolf.distanceTo(p) < 5, "teleported back near the owner");
        s.run("tick 200");
        // After 200 more ticks without a fight, the pet has healed above the hurt value.
        assertTrue(wolf.getHealth() > hurt, "healed out of combat");
    }

    @Test
    void parrotAbilityHudAndFinds() {
        start("parrot", 50);
        summon("parrot");
        Perks.markActive(p);
        PetData d = PetManager.data(p);
        // The parrot's find interval comes from its perk level, which follows from its training
        // progress.
        int interval = Perks.parrotInterval(PetTraining.perkLevel(d.progress(PetType.PARROT)));
        String hud = s.run("tick 20");
        // The ability payload in the tick output names the parrot key and a total equal to that
        // interval.
        assertTrue(hud.contains("AbilityPayload[key=hud.mcpets.parrot, remaining=") && hud.contains(", total=" + interval + "]"), hud);

        d.findTimer = interval - 2;
        s.run("tick");
        // findTimer counts up by one each tick: interval - 2 becomes interval - 1.
        assertEquals(interval - 1, d.findTimer);
        String out = s.run("tick");
        // On reaching the interval the timer goes back to 0 and a find is reported.
        assertEquals(0, d.findTimer);
        assertTrue(out.contains("Your parrot found"), out);

        send(ActionPayload.DISMISS, "");
        assertTrue(s.run("tick 20").contains("AbilityPayload[key=, "), "the HUD is cleared once");
        // After the single payload with an empty key that clears the HUD, no more ability payloads
        // are sent.
        assertFalse(s.run("tick 20").contains("AbilityPayload"), "then stays quiet");
    }
}
