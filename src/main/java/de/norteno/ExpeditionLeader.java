package de.norteno;

import com.google.common.collect.ImmutableSet;

import de.norteno.pet.Expeditions;
import de.norteno.pet.Loans;
import de.norteno.pet.Orders;
import de.norteno.pet.PetData;
import de.norteno.pet.PetManager;
import de.norteno.pet.PetType;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.object.builder.v1.world.poi.PoiHelper;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;

/**
 * **Expedition Leader** — a villager profession that rushes a running expedition home for Expedition
 * Marks. The price follows the remaining time of the expedition, scaled by the explore stage of its target.
 */
public final class ExpeditionLeader {
    public static final ResourceKey<PoiType> POI_KEY =
            ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, NorteNo.id("expedition_leader"));
    public static final ResourceKey<VillagerProfession> LEADER =
            ResourceKey.create(Registries.VILLAGER_PROFESSION, NorteNo.id("expedition_leader"));

    /** Base price per started remaining minute; the price never drops below one. */
    public static final double RATE = 0.25;

    /** Extra price factor for each explore stage above the first. */
    public static final double STAGE_STEP = 0.5;

    /**
     * The leader must stay within 8 blocks of the player. The check compares squared distances, so
     * the limit is 64.
     */
    private static final double RANGE = 8.0;

    /**
     * Maps each player to the entity id of the leader they last opened, at most one per player.
     * The entry stays until it is overwritten by another open or removed by forget.
     */
    private static final Map<UUID, Integer> OPEN = new HashMap<>();

    private ExpeditionLeader() {}

    public static void init() {
        PoiHelper.register(POI_KEY.identifier(), 1, 1, ModBlocks.EXPEDITION_CAMP);
        Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, LEADER, new VillagerProfession(
                Component.translatable("entity.mcpets.villager.expedition_leader"),
                h -> h.is(POI_KEY), h -> h.is(POI_KEY), ImmutableSet.of(), ImmutableSet.of(),
                SoundEvents.VILLAGER_WORK_CARTOGRAPHER, Int2ObjectMap.ofEntries()));
    }

    public static boolean isLeader(Villager v) {
        return v.getVillagerData().profession().is(LEADER);
    }

    /** The base rush price: per started remaining minute, scaled by the explore stage. */
    public static int price(int stage, long remainingSeconds) {
        // Partial minutes count as whole ones and negative times count as zero. For example, 125 s
        // is 3 minutes; at stage 3 the multiplier is 1 + 0.5 × 2 = 2.0, so 3 × 0.25 × 2 = 1.5,
        // which rounds up to 2.
        double minutes = Math.ceil(Math.max(0, remainingSeconds) / 60.0);
        double mult = 1.0 + STAGE_STEP * (Math.max(1, stage) - 1);
        // Zero remaining minutes still cost 1, and stages below 1 are priced as stage 1.
        return (int) Math.max(1, Math.ceil(minutes * RATE * mult));
    }

    /** The rush price converted into Expedition Marks. */
    public static int markPrice(int stage, long remainingSeconds) {
        return de.norteno.pet.Orders.marksFor(price(stage, remainingSeconds));
    }

    public static InteractionResult open(ServerPlayer p, Villager leader) {
        // Stores the entity id rather than a reference, so a leader that despawns later simply
        // fails the lookup in near.
        OPEN.put(p.getUUID(), leader.getId());
        leader.playSound(SoundEvents.VILLAGER_AMBIENT, 1f, 1f);
        de.norteno.net.Network.openLeader(p);
        return InteractionResult.SUCCESS;
    }

    /** The leader the player may rush against, if they have opened one still within reach. */
    public static Villager near(ServerPlayer p) {
        Integer id = OPEN.get(p.getUUID());
        Entity e = id == null ? null : p.level().getEntity(id);

        // Returns null if the entity is gone, is no longer a leader, or is out of range.
        return e instanceof Villager v && isLeader(v) && v.distanceToSqr(p) <= RANGE * RANGE
                ? v : null;
    }

    /**
     * Recalls the pack. The player's chosen pet may be either half of the pair — the sortie is shared, so a
     * rush through either pet settles both. Payment is up front: too few marks refuses the rush, and
     * creative players pay nothing.
     */
    public static void rush(ServerPlayer p, String petId) {
        Villager v = near(p);
        if (v == null) return;

        PetData d = PetManager.data(p);
        PetType type = PetType.byId(petId);
        if (type == null || !d.owns(type)) return;

        PetData.Progress pr = d.progress(type);
        if (!Expeditions.onExpedition(pr)) return;

        if (!pr.expLead) {
            // A follower cannot be sent alone — resolve to and charge the pet who leads the sortie.
            PetType lead = PetType.byId(pr.expPartner);
            if (lead == null || !d.owns(lead) || !Expeditions.onExpedition(d.progress(lead))) return;
            type = lead;
            pr = d.progress(lead);
        }

        // Read the remaining time only after resolving the leader, because the price is based on
        // the leading pet's sortie.
        long left = Expeditions.remainingTicks(p, pr);
        if (left <= 0) return; // already finished

        Expeditions.Target tgt = Expeditions.target(pr.expTarget);
        int stage = tgt == null ? 1 : Expeditions.exploreStage(d, tgt);
        // Rounds ticks up to whole seconds, so 21 ticks count as 2 s. An unknown target is priced
        // as stage 1.
        int price = markPrice(stage, (left + 19) / 20);

        // The marks are counted before any are taken, so a refused rush leaves the inventory
        // untouched.
        if (!p.isCreative()) {
            if (Orders.count(p.getInventory(), ModItems.EXPEDITION_MARK) < price) {
                p.sendOverlayMessage(Component.translatable("msg.mcpets.leader.price", price).withStyle(ChatFormatting.YELLOW));
                v.playSound(SoundEvents.VILLAGER_NO, 1f, 1f);
                return;
            }
            Orders.remove(p.getInventory(), ModItems.EXPEDITION_MARK, price);
        }

        long now = p.level().getGameTime();
        // Both halves get the same end tick so that they settle together. A partner only counts if
        // it is owned and still out, and an empty id means the leader went alone.
        pr.expEnd = now;
        PetType partner = pr.expPartner.isEmpty() ? null : PetType.byId(pr.expPartner);
        if (partner != null && d.owns(partner) && Expeditions.onExpedition(d.progress(partner))) {
            d.progress(partner).expEnd = now;
        }

        // A loaned partner's loan ends together with the rush.
        if (Loans.isLoan(pr.expPartner)) Loans.endEarly(p, pr.expPartner, now);

        v.playSound(SoundEvents.VILLAGER_YES, 1f, 1f);
        p.level().playSound(null, v.blockPosition(), SoundEvents.VILLAGER_WORK_CARTOGRAPHER, SoundSource.NEUTRAL, 1f, 1f);
        PetManager.msg(p, Component.translatable("msg.mcpets.leader.rushed",
                PetManager.petName(p, type), Component.translatable("expedition.mcpets." + pr.expTarget))
                .withStyle(ChatFormatting.GREEN));
        // Pushes the changed sortie state to the client.
        de.norteno.net.Network.sendState(p);
    }

    public static void forget(UUID player) {
        // Called so that a stale leader id no longer answers for this player.
        OPEN.remove(player);
    }
}
