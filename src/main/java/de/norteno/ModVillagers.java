/*
 * Registers the altar block and its item, a shard item, the altar's point-of-interest type and a
 * villager profession whose job site is that point; the static fields register on class load and
 * init() adds the profession and tab entries. addVillageHouses, given a running server, appends
 * seer houses and taverns to vanilla village house pools. Two player actions meet here: useAltar
 * spends a crystal to train the active pet and clears that pet type's appraisal, while appraise
 * records which seer a player opened and appraiseTalents charges an amethyst shard and marks the
 * type appraised in the player's counters. overall and grade map stat numbers onto grade levels.
 */
package de.norteno;

import com.google.common.collect.ImmutableSet;

import de.norteno.mixin.StructureTemplatePoolAccess;
import de.norteno.net.Network;
import de.norteno.pet.PetAdvancements;
import de.norteno.pet.PetManager;
import de.norteno.pet.PetTraining;
import de.norteno.pet.PetType;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.world.poi.PoiHelper;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;

/**
 * The Talent Altar block, the Talent Seer villager profession and the seer's village houses.
 */
public final class ModVillagers {
    private ModVillagers() {}

    public static final ResourceKey<Block> ALTAR_KEY =
            ResourceKey.create(Registries.BLOCK, NorteNo.id("talent_altar"));
    /**
     * Every state emits light level 7, and noOcclusion keeps the block from hiding neighbouring
     * faces.
     */
    public static final Block TALENT_ALTAR = Registry.register(BuiltInRegistries.BLOCK, ALTAR_KEY,
            new TalentAltarBlock(BlockBehaviour.Properties.of().setId(ALTAR_KEY)
                    .mapColor(MapColor.COLOR_PURPLE).strength(3.5f).requiresCorrectToolForDrops()
                    .sound(SoundType.AMETHYST).lightLevel(s -> 7).noOcclusion()));
    /**
     * The block item reuses the block's description key, so it shows the block's name.
     */
    public static final Item TALENT_ALTAR_ITEM = register("talent_altar",
            props -> new BlockItem(TALENT_ALTAR, props),
            new Item.Properties().useBlockDescriptionPrefix());

    public static final Item TALENT_SHARD = register("talent_shard", Item::new,
            new Item.Properties().stacksTo(64).rarity(Rarity.RARE));

    public static final ResourceKey<PoiType> POI_KEY =
            ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, NorteNo.id("talent_seer"));
    /**
     * Profession key; the profession itself is registered in init().
     */
    public static final ResourceKey<VillagerProfession> SEER =
            ResourceKey.create(Registries.VILLAGER_PROFESSION, NorteNo.id("talent_seer"));

    /**
     * Same pattern as the item helper in ModItems: the key is set on the properties before the
     * factory builds the item, then the item is registered under it.
     */
    private static Item register(String name, Function<Item.Properties, Item> f, Item.Properties props) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, NorteNo.id(name));
        return Registry.register(BuiltInRegistries.ITEM, key, f.apply(props.setId(key)));
    }

    /** Registers the altar as the seer's job site, the seer profession and the creative-tab entries. */
    public static void init() {
        // Makes the altar a point of interest with one ticket and a search distance of 1, so one
        // villager can claim each altar.
        PoiHelper.register(POI_KEY.identifier(), 1, 1, new Block[]{TALENT_ALTAR});
        // Both job-site predicates accept only the altar's point type; the profession requests no
        // items, needs no secondary blocks and has an empty trade table.
        Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, SEER,
                new VillagerProfession(Component.translatable("entity.mcpets.villager.talent_seer"),
                        h -> h.is(POI_KEY), h -> h.is(POI_KEY), ImmutableSet.of(), ImmutableSet.of(),
                        SoundEvents.AMETHYST_BLOCK_CHIME, Int2ObjectMap.ofEntries()));

        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(out -> out.accept(TALENT_ALTAR_ITEM));
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.INGREDIENTS)
                .register(out -> out.accept(TALENT_SHARD));
    }

    // ---- The Talent Seer — a villager who can see your pet's worth ------------------------

    private static final int HOUSE_WEIGHT = 4;

    /**
     * Pool weight is made by repetition: the seer house is added HOUSE_WEIGHT (4) times and the
     * tavern once, so in a pool the house is four times as likely to be picked as the tavern.
     */
    private static final int TAVERN_WEIGHT = 1;

    /**
     * Village types whose vanilla houses pools are extended; each is used as the path segment
     * "village/<type>/houses".
     */
    public static final String[] VILLAGES = {"plains", "desert", "savanna", "snowy", "taiga"};

    /**
     * Maximum distance in blocks between the altar's centre and the pet; compared squared, so 8
     * becomes 64.
     */
    private static final double ALTAR_RANGE = 8.0;

    /**
     * Inserts the seer house and the tavern into the houses pool of each village type.
     */
    public static void addVillageHouses(MinecraftServer server) {
        // Throws if the server has no template-pool registry; a missing single pool is handled
        // below.
        Registry<StructureTemplatePool> pools = server.registryAccess().lookupOrThrow(Registries.TEMPLATE_POOL);
        int added = 0;
        for (String v : VILLAGES) {
            StructureTemplatePool pool = pools.getValue(
                    Identifier.withDefaultNamespace("village/" + v + "/houses"));
            // A village type without a houses pool is skipped and not counted.
            if (pool == null) continue;
            List<StructurePoolElement> templates = ((StructureTemplatePoolAccess) pool).mcpets$templates();
            // Only seer houses count toward the logged total; a tavern insert does not change it.
            if (addHouse(templates, NorteNo.id("village/" + v + "/talent_seer_house").toString(), HOUSE_WEIGHT)) {
                added++;
            }
            addHouse(templates, NorteNo.id("tavern/" + v).toString(), TAVERN_WEIGHT);
        }
        NorteNo.LOGGER.info("Pet Companions: Talent Seer house and tavern added to {} village types", added);
    }

    /**
     * Appends weight copies of a rigid legacy element for location and returns true, or returns
     * false and changes nothing if any element's text already contains location.
     */
    private static boolean addHouse(List<StructurePoolElement> templates, String location, int weight) {
        // Loading a world twice must not double the houses.
        for (StructurePoolElement e : templates) if (e.toString().contains(location)) return false;
        // Builds one element instance and adds that same instance weight times, so the pool's list
        // grows by weight entries.
        StructurePoolElement house = StructurePoolElement.legacy(location).apply(StructureTemplatePool.Projection.RIGID);
        for (int i = 0; i < weight; i++) templates.add(house);
        return true;
    }

    /** Whether the tavern for this village type is in its houses pool. */
    public static boolean tavernInVillages(MinecraftServer server, String village) {
        // Reads the same houses pool addVillageHouses writes to and uses the same substring test,
        // so it reports true exactly when that method's tavern insert for this village is present.
        StructureTemplatePool pool = server.registryAccess().lookupOrThrow(Registries.TEMPLATE_POOL)
                .getValue(Identifier.withDefaultNamespace("village/" + village + "/houses"));
        if (pool == null) return false;
        String location = NorteNo.id("tavern/" + village).toString();
        for (StructurePoolElement e : ((StructureTemplatePoolAccess) pool).mcpets$templates())
            if (e.toString().contains(location)) return true;
        return false;
    }

    // ---- The Talent Altar ----------------------------------------------------------------

    /** With a Talent Crystal, trains the active pet if it is near the altar; otherwise shows a hint. */
    public static InteractionResult useAltar(ServerPlayer player, BlockPos pos, ItemStack stack) {
        // Any held item other than a crystal only shows the hint; the result is still SUCCESS, so
        // the click is treated as handled.
        if (!stack.is(ModItems.TALENT_CRYSTAL)) {
            player.sendOverlayMessage(Component.translatable("msg.mcpets.altar.hint").withStyle(ChatFormatting.LIGHT_PURPLE));
            return InteractionResult.SUCCESS;
        }
        // Both the live pet entity and its type are needed: the entity for the distance test and
        // effects, the type for training and the counter key.
        Mob pet = PetManager.activeEntity(player);
        PetType type = PetManager.data(player).activeType();
        // The pet must be within ALTAR_RANGE blocks of the altar's centre.
        if (pet == null || type == null || pet.distanceToSqr(Vec3.atCenterOf(pos)) > ALTAR_RANGE * ALTAR_RANGE) {
            // Nothing is consumed when the pet is missing or too far.
            player.sendOverlayMessage(Component.translatable("msg.mcpets.crystal.altar_no_pet").withStyle(ChatFormatting.YELLOW));
            return InteractionResult.FAIL;
        }
        // The crystal is spent and the appraisal cleared only when training reports success; the
        // effects below play in either case.
        if (PetTraining.useCrystal(player, type)) {
            if (!player.isCreative()) stack.shrink(1);
            PetAdvancements.award(player, "training/crystal");
            // Training changes the pet's stats, so the earlier seer appraisal for this type is
            // dropped and must be bought again.
            PetManager.data(player).counters.remove(APPRAISED + type.id);
        }
        // pet is known to be non-null here because the earlier check returned otherwise.
        if (player.level() instanceof ServerLevel level) {
            Vec3 c = Vec3.atCenterOf(pos);
            level.sendParticles(ParticleTypes.ENCHANT, c.x, c.y + 0.8, c.z, 60, 0.4, 0.4, 0.4, 0.6);
            // Power flows from the altar to the pet.
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, pet.getX(), pet.getY() + pet.getBbHeight() / 2,
                    pet.getZ(), 40, pet.getBbWidth() / 2, pet.getBbHeight() / 2, pet.getBbWidth() / 2, 0.05);
            Vec3 to = pet.position().add(0, pet.getBbHeight() / 2, 0);
            // Thirteen points for i from 0 to 12, both ends included: i = 0 sits 0.6 above the
            // altar's centre, i = 12 at the pet's mid-height, and i = 6 halfway between.
            for (int i = 0; i <= 12; i++) {
                Vec3 q = c.add(0, 0.6, 0).lerp(to, i / 12.0);
                level.sendParticles(ParticleTypes.END_ROD, q.x, q.y, q.z, 1, 0, 0, 0, 0);
            }
            level.playSound(null, pos, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 1f, 1f);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * True when the villager's current profession holder is the seer profession.
     */
    public static boolean isSeer(Villager v) {
        return v.getVillagerData().profession().is(SEER);
    }

    /** The seer villager each player is currently talking to, by entity id. */
    private static final Map<UUID, Integer> OPEN_SEER = new HashMap<>();

    /**
     * Only remembers the seer and sends the seer screen; nothing is charged until appraiseTalents.
     */
    public static InteractionResult appraise(ServerPlayer player, Villager seer) {
        OPEN_SEER.put(player.getUUID(), seer.getId());
        seer.playSound(SoundEvents.VILLAGER_AMBIENT, 1f, 1f);
        Network.sendSeer(player);
        return InteractionResult.SUCCESS;
    }

    /** Appraises the active pet's talents for one amethyst shard (free in creative). */
    public static void appraiseTalents(ServerPlayer player) {
        // The stored entity id is resolved in the player's current level, so a seer that has gone
        // or lies in another level gives null.
        Integer id = OPEN_SEER.get(player.getUUID());
        Entity seer = id == null ? null : player.level().getEntity(id);
        PetType type = PetManager.data(player).activeType();
        // Returns silently unless the remembered entity is still a seer villager within 8 blocks
        // (64 squared) and the player has an active pet type.
        if (!(seer instanceof Villager v) || !isSeer(v) || seer.distanceToSqr(player) > 64 || type == null) return;
        if (!player.isCreative()) {
            // Looks for a plain amethyst shard stack; a missing shard sends the price message and
            // charges nothing.
            int slot = player.getInventory().findSlotMatchingItem(new ItemStack(Items.AMETHYST_SHARD));
            if (slot < 0) {
                player.sendOverlayMessage(Component.translatable("msg.mcpets.seer.price").withStyle(ChatFormatting.LIGHT_PURPLE));
                v.playSound(SoundEvents.VILLAGER_NO, 1f, 1f);
                return;
            }
            // Takes exactly one shard from the found slot.
            player.getInventory().removeItem(slot, 1);
        }
        // The value 1 marks the type appraised; useAltar removes the same key after training.
        PetManager.data(player).counters.put(APPRAISED + type.id, 1);
        v.playSound(SoundEvents.VILLAGER_YES, 1f, 1f);
        player.level().playSound(null, v.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 1f, 1f);
        // Sends the seer screen again so the player sees the appraised result.
        Network.sendSeer(player);
    }

    /**
     * Drops the player's remembered seer; later appraiseTalents calls then do nothing until
     * appraise runs again.
     */
    public static void forgetSeer(UUID player) {
        OPEN_SEER.remove(player);
    }

    /** Overall grade (0 to 4) from the sum of a pet's stats. */
    public static int overall(int sum) {
        // Checked from the top down, so the first met threshold wins: a sum of 30 gives 3, 29
        // gives 2, and anything under 16 gives 0.
        if (sum >= 37) return 4;
        if (sum >= 30) return 3;
        if (sum >= 23) return 2;
        if (sum >= 16) return 1;
        return 0;
    }

    /** Grade (0 to 5) of a single stat value. */
    public static int grade(int v) {
        // Same top-down thresholds: 12 gives 3, 13 gives 4, and values below 4, negatives
        // included, give 0.
        if (v >= 15) return 5;
        if (v >= 13) return 4;
        if (v >= 10) return 3;
        if (v >= 7) return 2;
        if (v >= 4) return 1;
        return 0;
    }

    /** Counter key prefix marking a pet type as appraised by a seer. */
    public static final String APPRAISED = "seer:";
}
