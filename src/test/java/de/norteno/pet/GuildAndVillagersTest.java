/*
 * Tests guild membership, guild NPCs, the guild banner and how villager, seer, allay and mooshroom
 * interactions feed into pets and unlocks. Each test starts a fresh world with one player and
 * spawns NPCs with /mcpets guild spawn. It clicks entities through use(), which follows the host's
 * click order, and sends action payloads for the menu choices. Screens that open are detected by
 * their names in s.report(). Helpers share the session and player fields set by start(), so
 * start() must run first in every test.
 */
package de.norteno.pet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norteno.GuildBannerBlock;
import de.norteno.GuildNpc;
import de.norteno.GuildVillageStructure;
import de.norteno.ModBlocks;
import de.norteno.ModItems;
import de.norteno.ModVillagers;
import de.norteno.NorteNo;
import de.norteno.mixin.MobAccess;
import de.norteno.net.Network;

import java.nio.file.Files;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.loader.impl.launch.StandInLauncher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.cow.MushroomCow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.phys.EntityHitResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GuildAndVillagersTest {
    /**
     * Set by start(); the null check in stop() covers a launch that failed.
     */
    private StandInLauncher.Session s;
    private ServerPlayer p;

    @AfterEach
    void stop() {
        if (s != null) s.stop();
    }

    private void start() throws Exception {
        StandInLauncher.initialize(Files.createTempDirectory("mcpets-game"));
        s = StandInLauncher.start(Files.createTempDirectory("mcpets-world"), 4, 0);
        p = s.player();
    }

    /** A right-click on an entity as the host runs it: the callback first, then the entity's own use. */
    private InteractionResult use(Entity e) {
        // Whenever the callback returns anything but PASS, that result wins and the entity's own
        // interaction never runs.
        InteractionResult r = UseEntityCallback.EVENT.invoker().interact(p, p.level(), InteractionHand.MAIN_HAND, e,
                new EntityHitResult(e, e.position()));
        return r != InteractionResult.PASS ? r : e.interact(p, InteractionHand.MAIN_HAND);
    }

    private static void action(int action, String arg) {
        ClientPlayNetworking.send(new Network.ActionPayload(action, arg));
    }

    private <T extends Entity> T add(EntityType<T> type, double dx) {
        // Spawned with the MOB_SUMMONED reason at the player's height, dx blocks along x.
        T e = type.create(p.level(), EntitySpawnReason.MOB_SUMMONED);
        e.snapTo(p.getX() + dx, p.getY(), p.getZ(), 0, 0);
        p.level().addFreshEntity(e);
        return e;
    }

    private <T extends Entity> List<T> all(Class<T> type) {
        // Searches 32 blocks around the player and skips entities already marked removed, so NPCs
        // that died or were discarded are not counted.
        return p.level().getEntitiesOfClass(type, p.getBoundingBox().inflate(32), e -> !e.isRemoved());
    }

    private GuildNpc spawnNpc(String role) {
        s.run("/mcpets guild spawn " + role);
        // Takes the first NPC with the requested role id; orElseThrow fails the test if the
        // command spawned none.
        return all(GuildNpc.class).stream().filter(n -> n.role().id.equals(role)).findFirst().orElseThrow();
    }

    private int count(Item item) {
        return Orders.count(p.getInventory(), item);
    }

    @Test
    void guildMasterJoinsAndPromotesOnlyWithTrainingExamAndMarks() throws Exception {
        start();
        GuildNpc master = spawnNpc("guild_master");
        assertEquals(InteractionResult.SUCCESS, use(master));
        assertTrue(s.report().contains("GuildMasterScreen"));
        // Joining names the guild, starts the player as APPLICANT and hands out one sanctuary
        // item.
        action(Network.ActionPayload.GUILD, "join|Wolf Pack");
        assertEquals("Wolf Pack", GuildHall.guildName(s.server));
        assertEquals(Guild.Rank.APPLICANT, Guild.rank(PetManager.data(p)));
        assertEquals(1, count(ModBlocks.SANCTUARY_ITEM), "the free sanctuary");

        // Promotion checks three gates in order: enough trained companions, a passed exam, then
        // marks. Each refusal leaves the rank unchanged.
        action(Network.ActionPayload.GUILD, "promote");
        assertTrue(s.report().contains("Not enough of your companions are trained"));
        // Three pets at level 20 clear the training check.
        for (String pet : List.of("wolf", "cat", "parrot")) s.run("/mcpets level Player " + pet + " 20");
        action(Network.ActionPayload.GUILD, "promote");
        assertTrue(s.report().contains("Pass the guild exam first."));
        // Recording the rescue exam event counts as passing the exam.
        GuildHall.examEvent(p, GuildHall.EXAM_RESCUE);
        action(Network.ActionPayload.GUILD, "promote");
        assertTrue(s.report().contains("You don't have enough expedition marks."));
        assertEquals(Guild.Rank.APPLICANT, Guild.rank(PetManager.data(p)));

        // Sixteen marks are consumed exactly, leaving none.
        p.getInventory().add(new ItemStack(ModItems.EXPEDITION_MARK, 16));
        action(Network.ActionPayload.GUILD, "promote");
        assertEquals(Guild.Rank.MEMBER, Guild.rank(PetManager.data(p)));
        assertEquals(0, count(ModItems.EXPEDITION_MARK));
    }

    @Test
    void guildMasterSellsForMarksAndTheBannerPlacesWithTheBuyersRank() throws Exception {
        start();
        use(spawnNpc("guild_master"));
        action(Network.ActionPayload.GUILD, "join|Wolf Pack");
        action(Network.ActionPayload.GUILD, "buy|banner");
        // The banner costs two marks, and the refusal hands out no banner.
        assertTrue(s.report().contains("You need 2 expedition marks."));
        assertEquals(0, count(ModBlocks.GUILD_BANNER_ITEM));

        p.getInventory().add(new ItemStack(ModItems.EXPEDITION_MARK, 10));
        // With ten marks, the banner and a sanctuary together use them all, so the sanctuary costs
        // eight here; the sanctuary count of two includes the free one from joining.
        action(Network.ActionPayload.GUILD, "buy|banner");
        action(Network.ActionPayload.GUILD, "buy|sanctuary");
        assertEquals(0, count(ModItems.EXPEDITION_MARK));
        assertEquals(2, count(ModBlocks.SANCTUARY_ITEM));
        ItemStack banner = ItemStack.EMPTY;
        // Keeps the last inventory slot holding a banner.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (p.getInventory().getItem(i).is(ModBlocks.GUILD_BANNER_ITEM)) banner = p.getInventory().getItem(i);
        }
        BlockItem item = (BlockItem) ModBlocks.GUILD_BANNER_ITEM;
        BlockPos wall = p.blockPosition().offset(0, 1, 3);
        // A placement on the top face fails, while one on a north-facing side succeeds.
        assertEquals(InteractionResult.FAIL, item.place(
                new BlockPlaceContext(p.level(), p, InteractionHand.MAIN_HAND, banner, wall, Direction.UP)));
        assertEquals(InteractionResult.SUCCESS, item.place(
                new BlockPlaceContext(p.level(), p, InteractionHand.MAIN_HAND, banner, wall, Direction.NORTH)));
        // The banner's RANK property stores the ordinal of the placing player's rank.
        assertEquals(Guild.Rank.APPLICANT.ordinal(), p.level().getBlockState(wall).getValue(GuildBannerBlock.RANK));
    }

    @Test
    void guildVillageStructureTypeIsRegistered() throws Exception {
        start();
        // The structure type is found in the registry under the mod's guild_village id.
        assertSame(GuildVillageStructure.TYPE, BuiltInRegistries.STRUCTURE_TYPE.getValue(NorteNo.id("guild_village")));
    }

    @Test
    void guildNpcsSpeakAndTheGuardFightsOnlyHostiles() throws Exception {
        start();
        GuildNpc cook = spawnNpc("guild_cook");
        assertEquals(InteractionResult.SUCCESS, use(cook));
        // A clicked cook's speech is a translation key under the guild_cook line prefix.
        assertTrue(cook.speech().startsWith("npc.mcpets.guild_cook.line"));

        GuildNpc guard = spawnNpc("guild_guard");
        Mob cow = add(EntityTypes.MOOSHROOM, 4);
        // The guard refuses a passive mooshroom as a target.
        assertFalse(guard.canGuardAttack(cow));
        Mob zombie = add(EntityTypes.ZOMBIE, 5);
        // Without a tick, the target goals are run by hand through the mixin accessor: each goal
        // that can be used is started, which should pick the zombie.
        for (var w : ((MobAccess) guard).mcpets$targetSelector().getAvailableGoals()) {
            if (w.getGoal().canUse()) w.getGoal().start();
        }
        assertSame(zombie, guard.getTarget());
    }

    @Test
    void fallenGuildNpcReturnsAfterTheDelayButNotAfterKill() throws Exception {
        start();
        GuildNpc guard = spawnNpc("guild_guard");
        Mob zombie = add(EntityTypes.ZOMBIE, 3);
        // The guard is killed by a mob attack and is queued for respawn.
        guard.hurtServer(p.level(), p.level().damageSources().mobAttack(zombie), 1000);
        assertTrue(guard.isRemoved());
        GuildNpc cook = spawnNpc("guild_cook");
        // The cook dies from the generic kill damage type, which is not queued, so only one
        // respawn stays pending.
        cook.hurtServer(p.level(), new DamageSource(DamageTypes.holder(DamageTypes.GENERIC_KILL)), 1000);
        assertEquals(1, GuildRespawns.pending(s.server).size(), "/kill is not called back");

        // Waits twenty ticks past the respawn delay so the queued respawn has surely run.
        s.run("tick " + (GuildRespawns.RESPAWN_TICKS + 20));
        assertTrue(GuildRespawns.pending(s.server).isEmpty());
        List<GuildNpc> back = all(GuildNpc.class);
        assertEquals(1, back.size());
        // The guard is the only guild NPC back; the cook stays gone.
        assertEquals(GuildNpc.Role.GUARD, back.get(0).role());
    }

    @Test
    void guildNpcKeepsACompanionThatLeavesWithIt() throws Exception {
        start();
        GuildNpc traveler = spawnNpc("guild_traveler");
        // Forty ticks give the traveler time to gain a companion.
        s.run("tick 40");
        Mob pet = NpcCompanions.of(traveler);
        assertNotNull(pet);
        assertEquals(PetType.Rarity.COMMON, NpcCompanions.typeOf(pet).rarity);
        // Discarding the NPC also removes its companion.
        traveler.discard();
        assertTrue(pet.isRemoved());
    }

    @Test
    void seerAppraisesTheActivePetForOneAmethystShard() throws Exception {
        start();
        s.run("/mcpets level Player wolf 10");
        // The wolf is summoned as the active pet the seer appraises.
        action(Network.ActionPayload.SUMMON, "wolf");
        Villager plain = add(EntityTypes.VILLAGER, 3);
        // The plain villager three blocks away on one side must not open the seer screen; the seer
        // stands three blocks away on the other.
        use(plain);
        assertFalse(s.report().contains("SeerScreen"), "a plain villager is no seer");

        Villager seer = add(EntityTypes.VILLAGER, -3);
        seer.setVillagerData(seer.getVillagerData().withProfession(p.level().registryAccess(), ModVillagers.SEER));
        assertEquals(InteractionResult.SUCCESS, use(seer));
        assertTrue(s.report().contains("SeerScreen"));
        action(Network.ActionPayload.SEER_APPRAISE, "");
        assertTrue(s.report().contains("An appraisal costs one amethyst shard."));
        // The appraisal counter is keyed by APPRAISED plus the pet id; a refused appraisal leaves
        // it at zero.
        assertEquals(0, PetManager.data(p).counter(ModVillagers.APPRAISED + "wolf"));

        p.getInventory().add(new ItemStack(Items.AMETHYST_SHARD, 1));
        action(Network.ActionPayload.SEER_APPRAISE, "");
        // One shard pays for one appraisal and is taken from the inventory.
        assertEquals(1, PetManager.data(p).counter(ModVillagers.APPRAISED + "wolf"));
        assertEquals(0, count(Items.AMETHYST_SHARD));
    }

    @Test
    void villagerPetTradesAreCountedAndReopenAfterTheMenuCloses() throws Exception {
        start();
        s.run("/mcpets level Player villager 45");
        action(Network.ActionPayload.SUMMON, "villager");
        Villager v = (Villager) PetManager.activeEntity(p);
        assertEquals(InteractionResult.SUCCESS, use(v));
        MerchantOffers offers = v.getOffers();
        // Level 45 gives 2 + 2 × (45 / 10) with integer division, which is 2 + 8 = 10 offers.
        assertEquals(10, offers.size(), "2 + 2 x (45 / 10) offers");
        // Records a trade of the first offer's result, as a completed trade would.
        PetManager.onVillagerPetTrade(p, offers.get(0).getResult().copy());
        // While the trading menu stays open, a further click answers CONSUME.
        assertEquals(InteractionResult.CONSUME, use(v), "still trading");
        p.closeContainer();
        assertEquals(InteractionResult.SUCCESS, use(v));
        // After the menu closes and reopens, the first offer shows the one use that was recorded.
        assertEquals(1, v.getOffers().get(0).getUses());
    }

    @Test
    void allayPetCollectsOnlyItsLikedItem() throws Exception {
        start();
        s.run("/mcpets level Player allay 10");
        action(Network.ActionPayload.SUMMON, "allay");
        Mob allay = PetManager.activeEntity(p);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 2));
        // Handing the allay the held stack takes one of the two diamonds, which makes diamond its
        // liked item.
        assertEquals(InteractionResult.SUCCESS, use(allay));
        assertEquals(1, count(Items.DIAMOND));

        ItemEntity bread = new ItemEntity(p.level(), p.getX() + 4, p.getY(), p.getZ() + 1, new ItemStack(Items.BREAD));
        ItemEntity diamond = new ItemEntity(p.level(), p.getX() + 4, p.getY(), p.getZ(), new ItemStack(Items.DIAMOND));
        p.level().addFreshEntity(bread);
        p.level().addFreshEntity(diamond);
        // The allay is moved half a block from the diamond so pickup happens within ten ticks.
        allay.teleportTo(diamond.getX(), diamond.getY(), diamond.getZ() + 0.5);
        s.run("tick 10");
        assertTrue(diamond.isRemoved(), "picked up");
        // The bread lies a block away from the diamond and is left alone because it is not the
        // liked item.
        assertFalse(bread.isRemoved());
        allay.teleportTo(p.getX() + 1, p.getY(), p.getZ());
        s.run("tick");
        // After the allay is moved beside the player, one tick is enough for a diamond item to
        // appear within one block of the player.
        assertEquals(1, p.level().getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(1),
                e -> e.getItem().is(Items.DIAMOND)).size(), "brought to the owner");
    }

    @Test
    void wildMooshroomAndAllayInteractionsCountTowardUnlocks() throws Exception {
        start();
        MushroomCow brown = add(EntityTypes.MOOSHROOM, 3);
        brown.setComponent(DataComponents.MOOSHROOM_VARIANT, MushroomCow.Variant.BROWN);
        MushroomCow red = add(EntityTypes.MOOSHROOM, -3);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOWL));
        // The second bowl on the same brown cow is throttled, so the counter stays at one.
        use(brown);
        use(brown);
        assertEquals(1, PetManager.data(p).counter(PetUnlocks.MILK_MOOSHROOM), "the same cow again is throttled");
        assertFalse(PetManager.data(p).owns(PetType.MOOSHROOM));
        // Milking a different cow raises the counter enough to unlock the mooshroom pet.
        use(red);
        assertTrue(PetManager.data(p).owns(PetType.MOOSHROOM));

        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BREAD));
        // Three allays, each given bread, raise the give counter to three and unlock the allay
        // pet.
        for (int i = 0; i < 3; i++) use(add(EntityTypes.ALLAY, 2 + i));
        assertEquals(3, PetManager.data(p).counter(PetUnlocks.GIVE_ALLAY));
        assertTrue(PetManager.data(p).owns(PetType.ALLAY));
    }
}
