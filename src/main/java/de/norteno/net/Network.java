/*
 * Defines the custom packets that travel between the game client and the server, and the
 * server-side code that fills and sends them. Each payload record pairs a channel Type, built with
 * NorteNo.id, with a StreamCodec that writes the record's fields in a fixed order. Nested records
 * such as Entry, Train or ExpInfo have plain ByteBuf codecs and are embedded inside the larger
 * payloads. register() must run before any send so the Fabric registry knows every channel, and it
 * routes each incoming ActionPayload to handle(), which dispatches on the action number into the
 * pet, guild, order and expedition code. Every send first checks canSend, so a client without that
 * channel gets nothing. The OPEN_CAMP and OPEN_BOARD maps remember the block a player last opened,
 * so later camp or board actions can be checked against where the player stands.
 */
package de.norteno.net;

import de.norteno.ExpeditionLeader;
import de.norteno.ModAttachments;
import de.norteno.ModBlocks;
import de.norteno.ModVillagers;
import de.norteno.NorteNo;
import de.norteno.pet.Expeditions;
import de.norteno.pet.Guild;
import de.norteno.pet.GuildHall;
import de.norteno.pet.Loans;
import de.norteno.pet.Orders;
import de.norteno.pet.PetCombat;
import de.norteno.pet.PetData;
import de.norteno.pet.PetGates;
import de.norteno.pet.PetManager;
import de.norteno.pet.PetResist;
import de.norteno.pet.PetTraining;
import de.norteno.pet.PetType;
import de.norteno.pet.PetUnlocks;
import de.norteno.pet.Sanctuaries;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Client↔server traffic. The menu is a dumb view of {@link StatePayload};
 * button presses are {@link ActionPayload}s with a validated action type.
 *
 * <p>Players whose client does not accept this build's {@link ProtocolPayload}
 * channel are disconnected with a message naming the server's version.
 */
public final class Network {
    /** Play-protocol version of this build — also the suffix of {@link ProtocolPayload}'s channel id. */
    public static final int PROTOCOL = 5;

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private Network() {}

    /** Per-pet listing entry: level, xp progress, saved name, training, expedition and skins. */
    public record Entry(String id, int lvl, int exp, int next, String name, Train train,
                        Exped exped, Skins skins) {
        /**
         * The order of components in composite is the order of bytes on the wire, and the decoder
         * rebuilds the record from them in that same order. Reordering, adding or removing a field
         * changes the format, so client and server builds must match, which checkProtocol enforces
         * through the PROTOCOL-suffixed channel.
         */
        public static final StreamCodec<ByteBuf, Entry> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Entry::id,
                ByteBufCodecs.VAR_INT, Entry::lvl,
                ByteBufCodecs.VAR_INT, Entry::exp,
                ByteBufCodecs.VAR_INT, Entry::next,
                ByteBufCodecs.STRING_UTF8, Entry::name,
                Train.CODEC, Entry::train,
                Exped.CODEC, Entry::exped,
                Skins.CODEC, Entry::skins,
                Entry::new);
    }

    /** Training progress of one pet. */
    public record Train(int vitality, int strength, int points, int units,
                        int need, int focus, int perkLevel) {
        /**
         * All fields are VAR_INT except focus, which is written as a fixed four-byte INT. In
         * sendState, perkLevel is the effective level for the active pet and the raw training perk
         * level for every other pet.
         */
        public static final StreamCodec<ByteBuf, Train> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Train::vitality,
                ByteBufCodecs.VAR_INT, Train::strength,
                ByteBufCodecs.VAR_INT, Train::points,
                ByteBufCodecs.VAR_INT, Train::units,
                ByteBufCodecs.VAR_INT, Train::need,
                ByteBufCodecs.INT, Train::focus,
                ByteBufCodecs.VAR_INT, Train::perkLevel,
                Train::new);
    }

    /** Running expedition of one pet, if any. */
    public record Exped(String target, int duration, int remaining, int total, String partner,
                        int mode, boolean lead) {
        /**
         * remaining and total reach this record as whole seconds that sendState has rounded up
         * from ticks; total is 0 when the expedition has no recorded start. The target and partner
         * strings are copied straight from the pet's stored expedition fields.
         */
        public static final StreamCodec<ByteBuf, Exped> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Exped::target,
                ByteBufCodecs.VAR_INT, Exped::duration,
                ByteBufCodecs.VAR_INT, Exped::remaining,
                ByteBufCodecs.VAR_INT, Exped::total,
                ByteBufCodecs.STRING_UTF8, Exped::partner,
                ByteBufCodecs.VAR_INT, Exped::mode,
                ByteBufCodecs.BOOL, Exped::lead,
                Exped::new);
    }

    /** A pet's skin picker: active plus collection. */
    public record Skins(String current, List<String> unlocked) {
        /**
         * The unlocked list is written as a VarInt length followed by each string, so an empty
         * collection costs one byte.
         */
        public static final StreamCodec<ByteBuf, Skins> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Skins::current,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), Skins::unlocked,
                Skins::new);
    }

    /** Color tint of a pet entity (server → client). */
    public record TintPayload(int entityId, int color) implements CustomPacketPayload {
        /**
         * The channel id is the mod's namespaced id for "tint"; client and server must register
         * the same id for the packet to be routed.
         */
        public static final CustomPacketPayload.Type<TintPayload> TYPE =
                new CustomPacketPayload.Type<>(NorteNo.id("tint"));
        /**
         * The color is written as a fixed INT, so any 32-bit value, including negative ones, takes
         * four bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TintPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, TintPayload::entityId,
                ByteBufCodecs.INT, TintPayload::color,
                TintPayload::new);

        /**
         * Fabric uses the returned Type to find the codec registered in register(), so it must be
         * this record's own TYPE.
         */
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Skin of a pet entity (server → client); sent in place of {@link TintPayload} when the pet has one. */
    public record SkinPayload(int entityId, String pet, String skin)
            implements CustomPacketPayload {
        /**
         * sendTint fills pet and skin from the two entries of the array that PetManager.skinOf
         * returns, and sends this payload instead of a tint whenever that array is not null.
         */
        public static final CustomPacketPayload.Type<SkinPayload> TYPE =
                new CustomPacketPayload.Type<>(NorteNo.id("skin"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SkinPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, SkinPayload::entityId,
                ByteBufCodecs.STRING_UTF8, SkinPayload::pet,
                ByteBufCodecs.STRING_UTF8, SkinPayload::skin,
                SkinPayload::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Full menu state of one player. */
    public record StatePayload(String active, List<Entry> pets, boolean admin,
                               int soundEvery, Map<String, Integer> down, int mode,
                               List<Locked> locked, List<Seal> seals, ExpInfo expeditions,
                               boolean roam, GuildInfo guild) implements CustomPacketPayload {
        /**
         * Registered as clientbound in register(); sendState is the only method here that builds
         * it.
         */
        public static final CustomPacketPayload.Type<StatePayload> TYPE =
                new CustomPacketPayload.Type<>(NorteNo.id("state"));
        /**
         * A composite of eleven fields; down is decoded into a new HashMap of pet id to remaining
         * seconds, and mode carries the ordinal of PetData.Mode rather than its name.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, StatePayload::active,
                Entry.CODEC.apply(ByteBufCodecs.list()), StatePayload::pets,
                ByteBufCodecs.BOOL, StatePayload::admin,
                ByteBufCodecs.VAR_INT, StatePayload::soundEvery,
                ByteBufCodecs.map(HashMap::new,
                        ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_INT), StatePayload::down,
                ByteBufCodecs.VAR_INT, StatePayload::mode,
                Locked.CODEC.apply(ByteBufCodecs.list()), StatePayload::locked,
                Seal.CODEC.apply(ByteBufCodecs.list()), StatePayload::seals,
                ExpInfo.CODEC, StatePayload::expeditions,
                ByteBufCodecs.BOOL, StatePayload::roam,
                GuildInfo.CODEC, StatePayload::guild,
                StatePayload::new);

        /**
         * Returns the state channel so the client routes the packet to the menu's state handler.
         */
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Ability cooldown push (server → client): remaining and total cooldown. */
    public record AbilityPayload(String key, int remaining, int total)
            implements CustomPacketPayload {
        /**
         * Registered as clientbound in register(), but this class only registers it; no method
         * shown here sends it.
         */
        public static final CustomPacketPayload.Type<AbilityPayload> TYPE =
                new CustomPacketPayload.Type<>(NorteNo.id("ability"));
        /**
         * remaining and total are VarInts, so negative values would cost five bytes each on the
         * wire.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AbilityPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, AbilityPayload::key,
                ByteBufCodecs.VAR_INT, AbilityPayload::remaining,
                ByteBufCodecs.VAR_INT, AbilityPayload::total,
                AbilityPayload::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Glow outline for a list of entity ids (server → client). */
    public record GlowPayload(List<Integer> ids, int ticks) implements CustomPacketPayload {
        /**
         * Clientbound only; the ids are entity ids that the receiving client resolves in its own
         * world.
         */
        public static final CustomPacketPayload.Type<GlowPayload> TYPE =
                new CustomPacketPayload.Type<>(NorteNo.id("glow"));
        /**
         * The id list is a VarInt count followed by one VarInt per entity, and ticks travels as a
         * single VarInt after the list.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, GlowPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), GlowPayload::ids,
                ByteBufCodecs.VAR_INT, GlowPayload::ticks,
                GlowPayload::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Flip animation of a pet (server → owner and tracking players). */
    public record FlipPayload(int entityId, int ticks) implements CustomPacketPayload {
        /**
         * Sent by sendFlip to the owner and every tracking player, one copy each.
         */
        public static final CustomPacketPayload.Type<FlipPayload> TYPE =
                new CustomPacketPayload.Type<>(NorteNo.id("flip"));
        /**
         * Both the entity id and the duration in ticks are VarInts.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FlipPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, FlipPayload::entityId,
                ByteBufCodecs.VAR_INT, FlipPayload::ticks,
                FlipPayload::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Resistance progress for one property. */
    public record ResistState(String kind, int stage, int progress, int need) {
        /**
         * sendSeer sets need to 0 once stage has reached PetResist.MAX_STAGE, and otherwise asks
         * PetResist.need for the next threshold.
         */
        public static final StreamCodec<ByteBuf, ResistState> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ResistState::kind,
                ByteBufCodecs.VAR_INT, ResistState::stage,
                ByteBufCodecs.VAR_INT, ResistState::progress,
                ByteBufCodecs.VAR_INT, ResistState::need,
                ResistState::new);
    }

    /**
     * Seer panel contents for the active pet. pet is "" when no pet is active, talents holds -1
     * per slot until the pet has been appraised, and trainable holds 1 or 0 for each of the three
     * slots.
     */
    public record SeerPayload(String pet, boolean appraised,
                              List<Integer> talents, List<Integer> trainable,
                              List<ResistState> resist) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SeerPayload> TYPE =
                new CustomPacketPayload.Type<>(NorteNo.id("seer"));
        /**
         * The three lists are length-prefixed, so the client learns the slot count and the number
         * of resistance kinds from the data rather than from constants.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SeerPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, SeerPayload::pet,
                ByteBufCodecs.BOOL, SeerPayload::appraised,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), SeerPayload::talents,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), SeerPayload::trainable,
                ResistState.CODEC.apply(ByteBufCodecs.list()), SeerPayload::resist,
                SeerPayload::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Marked target entity (server → client). */
    public record TargetPayload(int entityId) implements CustomPacketPayload {
        /**
         * Carries only an entity id; sendTarget passes it through unchanged.
         */
        public static final CustomPacketPayload.Type<TargetPayload> TYPE =
                new CustomPacketPayload.Type<>(NorteNo.id("target"));
        public static final StreamCodec<RegistryFriendlyByteBuf, TargetPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, TargetPayload::entityId,
                TargetPayload::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One requirement with its current and goal value. */
    public record ReqState(String label, int current, int goal) {
        /**
         * Used by both Locked and Seal, so a change here alters the wire format of StatePayload in
         * two places.
         */
        public static final StreamCodec<ByteBuf, ReqState> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ReqState::label,
                ByteBufCodecs.VAR_INT, ReqState::current,
                ByteBufCodecs.VAR_INT, ReqState::goal,
                ReqState::new);
    }

    /** A locked pet with its unlock requirements. */
    public record Locked(String id, List<ReqState> reqs, int needRank) {
        /**
         * The list of these in StatePayload comes from PetUnlocks.lockedProgress.
         */
        public static final StreamCodec<ByteBuf, Locked> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Locked::id,
                ReqState.CODEC.apply(ByteBufCodecs.list()), Locked::reqs,
                ByteBufCodecs.VAR_INT, Locked::needRank,
                Locked::new);
    }

    /** An item cost: item id and count. */
    public record CostState(String item, int count) {
        /**
         * item is an item registry key in string form; expeditionInfo builds it with
         * BuiltInRegistries.ITEM.getKey(...).toString().
         */
        public static final StreamCodec<ByteBuf, CostState> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, CostState::item,
                ByteBufCodecs.VAR_INT, CostState::count,
                CostState::new);
    }

    /**
     * One entry of the list that PetGates.seals builds for StatePayload, holding a stage, an xp
     * value, item costs and task progress.
     */
    public record Seal(String id, int stage, int xp, List<CostState> costs, List<ReqState> tasks) {
        /**
         * The costs and tasks reuse the CostState and ReqState codecs, so this record's bytes
         * follow theirs exactly.
         */
        public static final StreamCodec<ByteBuf, Seal> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Seal::id,
                ByteBufCodecs.VAR_INT, Seal::stage,
                ByteBufCodecs.VAR_INT, Seal::xp,
                CostState.CODEC.apply(ByteBufCodecs.list()), Seal::costs,
                ReqState.CODEC.apply(ByteBufCodecs.list()), Seal::tasks,
                Seal::new);
    }

    /** Guild rank, retinue and sanctuary homes. */
    public record GuildInfo(boolean enabled, int rank, int limit, List<String> retinue, List<Home> homes) {
        /**
         * A guild-off value with rank 0, limit -1 and no retinue or homes. guildInfo builds the
         * same values for a disabled guild but keeps the player's sanctuary homes.
         */
        public static final GuildInfo OFF = new GuildInfo(false, 0, -1, List.of(), List.of());
        /**
         * limit can be -1; VAR_INT still encodes it, but a negative value takes five bytes.
         */
        public static final StreamCodec<ByteBuf, GuildInfo> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, GuildInfo::enabled,
                ByteBufCodecs.VAR_INT, GuildInfo::rank,
                ByteBufCodecs.VAR_INT, GuildInfo::limit,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), GuildInfo::retinue,
                Home.CODEC.apply(ByteBufCodecs.list()), GuildInfo::homes,
                GuildInfo::new);
    }

    /**
     * The guild-master panel as built by sendGuildMaster. nextRank is -1 when there is no further
     * rank, which is why it is written as a fixed INT while the other numbers are VarInts.
     */
    public record GuildMasterPayload(boolean open, boolean guildMode, String guildName, boolean member,
                                     int rank, int nextRank, int price, int trainedHave, int trainedNeed,
                                     int trainedLevel, String exam, boolean examDone)
            implements CustomPacketPayload {
        /**
         * The channel id is "guild_master" under the mod namespace.
         */
        public static final CustomPacketPayload.Type<GuildMasterPayload> TYPE =
                new CustomPacketPayload.Type<>(NorteNo.id("guild_master"));
        /**
         * A twelve-field composite; exam is "" and price, trainedHave, trainedNeed and
         * trainedLevel are 0 when there is no next rank.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, GuildMasterPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, GuildMasterPayload::open,
                ByteBufCodecs.BOOL, GuildMasterPayload::guildMode,
                ByteBufCodecs.STRING_UTF8, GuildMasterPayload::guildName,
                ByteBufCodecs.BOOL, GuildMasterPayload::member,
                ByteBufCodecs.VAR_INT, GuildMasterPayload::rank,
                ByteBufCodecs.INT, GuildMasterPayload::nextRank,
                ByteBufCodecs.VAR_INT, GuildMasterPayload::price,
                ByteBufCodecs.VAR_INT, GuildMasterPayload::trainedHave,
                ByteBufCodecs.VAR_INT, GuildMasterPayload::trainedNeed,
                ByteBufCodecs.VAR_INT, GuildMasterPayload::trainedLevel,
                ByteBufCodecs.STRING_UTF8, GuildMasterPayload::exam,
                ByteBufCodecs.BOOL, GuildMasterPayload::examDone,
                GuildMasterPayload::new);

        /**
         * Returns the guild-master channel so the client routes the packet to that panel.
         */
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A pet's sanctuary home position. */
    public record Home(String pet, int x, int y, int z) {
        /**
         * Block coordinates are VarInts, so a negative x or z takes five bytes, while small
         * positive values take one or two.
         */
        public static final StreamCodec<ByteBuf, Home> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Home::pet,
                ByteBufCodecs.VAR_INT, Home::x,
                ByteBufCodecs.VAR_INT, Home::y,
                ByteBufCodecs.VAR_INT, Home::z,
                Home::new);
    }

    /** One sanctuary resident as shown in the panel. */
    public record ResidentView(String pet, String ownerName, String name, int lvl, boolean mine,
                               int exhausted, String skin) {
        /**
         * exhausted is remaining seconds, clamped to zero by sendSanctuary, and mine is true when
         * the resident's owner matches the viewing player's UUID string.
         */
        public static final StreamCodec<ByteBuf, ResidentView> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ResidentView::pet,
                ByteBufCodecs.STRING_UTF8, ResidentView::ownerName,
                ByteBufCodecs.STRING_UTF8, ResidentView::name,
                ByteBufCodecs.VAR_INT, ResidentView::lvl,
                ByteBufCodecs.BOOL, ResidentView::mine,
                ByteBufCodecs.VAR_INT, ResidentView::exhausted,
                ByteBufCodecs.STRING_UTF8, ResidentView::skin,
                ResidentView::new);
    }

    /** A pet that could move in, with the reason it can't ("" if it can). */
    public record Candidate(String pet, String blocked) {
        /**
         * blocked carries the text from Sanctuaries.cannotMoveIn, or "" when that returned null.
         */
        public static final StreamCodec<ByteBuf, Candidate> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Candidate::pet,
                ByteBufCodecs.STRING_UTF8, Candidate::blocked,
                Candidate::new);
    }

    /**
     * Sanctuary panel state. upgradeBlocked is "" when Sanctuaries.cannotUpgrade returned null,
     * and otherwise holds its reason.
     */
    public record SanctuaryPayload(BlockPos pos, String ownerName, boolean manage, boolean usable,
                                   int stage, int slots, int radius, int access, List<String> allowed,
                                   List<ResidentView> residents, List<Candidate> candidates,
                                   String upgradeBlocked) implements CustomPacketPayload {
        /**
         * The channel id is "sanctuary" under the mod namespace.
         */
        public static final CustomPacketPayload.Type<SanctuaryPayload> TYPE =
                new CustomPacketPayload.Type<>(NorteNo.id("sanctuary"));
        /**
         * pos goes through BlockPos.STREAM_CODEC rather than three separate ints; residents and
         * candidates use their own list codecs.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SanctuaryPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, SanctuaryPayload::pos,
                ByteBufCodecs.STRING_UTF8, SanctuaryPayload::ownerName,
                ByteBufCodecs.BOOL, SanctuaryPayload::manage,
                ByteBufCodecs.BOOL, SanctuaryPayload::usable,
                ByteBufCodecs.VAR_INT, SanctuaryPayload::stage,
                ByteBufCodecs.VAR_INT, SanctuaryPayload::slots,
                ByteBufCodecs.VAR_INT, SanctuaryPayload::radius,
                ByteBufCodecs.VAR_INT, SanctuaryPayload::access,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), SanctuaryPayload::allowed,
                ResidentView.CODEC.apply(ByteBufCodecs.list()), SanctuaryPayload::residents,
                Candidate.CODEC.apply(ByteBufCodecs.list()), SanctuaryPayload::candidates,
                ByteBufCodecs.STRING_UTF8, SanctuaryPayload::upgradeBlocked,
                SanctuaryPayload::new);

        /**
         * Returns the sanctuary channel so the client routes the packet to the sanctuary panel.
         */
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One pet offered for loan, with its chances per expedition target. */
    public record LoanEntry(String owner, String ownerName, String pet, String name, String skin,
                            int lvl, int ownerLvl, List<Integer> chances, int busySeconds) {
        /**
         * Built with StreamCodec.of from an explicit encoder and decoder, so both lambdas must
         * touch the fields in the same order. Java evaluates constructor arguments left to right,
         * so the five string decodes land in owner, ownerName, pet, name and skin in that order.
         */
        public static final StreamCodec<ByteBuf, LoanEntry> CODEC = StreamCodec.of(
                (buf, v) -> {
                    // The five strings are written in record order, which is the order the
                    // decoder's first five arguments expect.
                    for (String s : new String[]{v.owner, v.ownerName, v.pet, v.name, v.skin}) {
                        ByteBufCodecs.STRING_UTF8.encode(buf, s);
                    }
                    // lvl is the level after Loans.cappedLevel, while ownerLvl is the uncapped
                    // level, as loans() fills them.
                    ByteBufCodecs.VAR_INT.encode(buf, v.lvl);
                    ByteBufCodecs.VAR_INT.encode(buf, v.ownerLvl);
                    // chances holds one entry per expedition target, in the order
                    // Expeditions.targets() returned them when loans() ran.
                    ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()).encode(buf, v.chances);
                    // busySeconds is 0 when the loan is not busy, and otherwise the time left
                    // rounded up to whole seconds.
                    ByteBufCodecs.VAR_INT.encode(buf, v.busySeconds);
                },
                buf -> new LoanEntry(
                        ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()).decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf)));
    }

    /**
     * offered is "" when the player has no pet on offer, and offeredBusySeconds is 0 unless that
     * loan is busy.
     */
    public record LoansPayload(String offered, int offeredBusySeconds, List<LoanEntry> loans)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<LoansPayload> TYPE =
                new CustomPacketPayload.Type<>(NorteNo.id("loans"));
        public static final StreamCodec<RegistryFriendlyByteBuf, LoansPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, LoansPayload::offered,
                ByteBufCodecs.VAR_INT, LoansPayload::offeredBusySeconds,
                LoanEntry.CODEC.apply(ByteBufCodecs.list()), LoansPayload::loans,
                LoansPayload::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One order on the board; a non-empty animal makes it a rescue order. */
    public record OrderEntry(int tier, String item, int count, int delivered, String area, int marks,
                             int emeralds, boolean done, String animal, String owner, int state,
                             int x, int z, int bx, int bz) {
        // hand-rolled: more components than StreamCodec.composite takes
        public static final StreamCodec<ByteBuf, OrderEntry> CODEC = StreamCodec.of(
                (buf, v) -> {
                    // The encoder groups fields by type rather than by record order: ten ints,
                    // then four strings, then the flag. Here n[0..4] map to tier, count,
                    // delivered, marks and emeralds, and n[5..9] map to state, x, z, bx and bz.
                    for (int n : new int[]{v.tier, v.count, v.delivered, v.marks, v.emeralds,
                            v.state, v.x, v.z, v.bx, v.bz}) {
                        // Each int is a VarInt, so negative coordinates in x, z, bx or bz take
                        // five bytes each.
                        ByteBufCodecs.VAR_INT.encode(buf, n);
                    }
                    // The strings go in the order item, area, animal, owner, which the decoder
                    // reads back into s[0] to s[3].
                    for (String s : new String[]{v.item, v.area, v.animal, v.owner}) {
                        ByteBufCodecs.STRING_UTF8.encode(buf, s);
                    }
                    ByteBufCodecs.BOOL.encode(buf, v.done);
                },
                buf -> {
                    // The array size must match the ten ints written above; a mismatch would shift
                    // every later field.
                    int[] n = new int[10];
                    for (int i = 0; i < n.length; i++) {
                        n[i] = ByteBufCodecs.VAR_INT.decode(buf);
                    }
                    // Four slots, one for each string written by the encoder.
                    String[] s = new String[4];
                    for (int i = 0; i < s.length; i++) {
                        s[i] = ByteBufCodecs.STRING_UTF8.decode(buf);
                    }
                    // The flag is last on the wire, after all ints and strings.
                    boolean done = ByteBufCodecs.BOOL.decode(buf);
                    // Reassembles the record: for example, n[1] is count and s[1] is area,
                    // following the write order above.
                    return new OrderEntry(n[0], s[0], n[1], n[2], s[1], n[3], n[4], done,
                            s[2], s[3], n[5], n[6], n[7], n[8], n[9]);
                });

        /**
         * Any non-empty animal string counts as a rescue order, and "" means a delivery order.
         */
        public boolean rescue() {
            return !animal.isEmpty();
        }
    }

    /**
     * open tells the client whether to show the board screen. openOrders sends true, while the
     * public sendOrders(p) refresh sends false.
     */
    public record OrdersPayload(boolean open, int secondsLeft, boolean rerolled, List<OrderEntry> orders)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OrdersPayload> TYPE =
                new CustomPacketPayload.Type<>(NorteNo.id("orders"));
        /**
         * The orders list uses OrderEntry's hand-written codec inside a normal length-prefixed
         * list.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OrdersPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, OrdersPayload::open,
                ByteBufCodecs.VAR_INT, OrdersPayload::secondsLeft,
                ByteBufCodecs.BOOL, OrdersPayload::rerolled,
                OrderEntry.CODEC.apply(ByteBufCodecs.list()), OrdersPayload::orders,
                OrdersPayload::new);

        /**
         * Returns the orders channel so the client routes the packet to the board screen.
         */
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // region Expeditions

    /** Expedition chance per target for one owned pet, plus its rest time. */
    public record PetChance(String pet, List<Integer> chances, int restSeconds) {
        /**
         * chances has one value per target, in the order of Expeditions.targets() when
         * expeditionInfo ran.
         */
        public static final StreamCodec<ByteBuf, PetChance> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, PetChance::pet,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), PetChance::chances,
                ByteBufCodecs.VAR_INT, PetChance::restSeconds,
                PetChance::new);
    }

    /** One expedition target's reveal state and map position. */
    public record ExpTarget(String id, String icon, boolean unlocked, List<String> pets,
                            List<String> home, int talent,
                            int stage, int points, int next,
                            int mapX, int mapY, int durationPercent) {
        /**
         * A twelve-field composite; next is a fixed INT, and durationPercent is
         * Expeditions.durationFactor times 100, rounded.
         */
        public static final StreamCodec<ByteBuf, ExpTarget> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ExpTarget::id,
                ByteBufCodecs.STRING_UTF8, ExpTarget::icon,
                ByteBufCodecs.BOOL, ExpTarget::unlocked,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), ExpTarget::pets,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), ExpTarget::home,
                ByteBufCodecs.VAR_INT, ExpTarget::talent,
                ByteBufCodecs.VAR_INT, ExpTarget::stage,
                ByteBufCodecs.VAR_INT, ExpTarget::points,
                ByteBufCodecs.INT, ExpTarget::next,
                ByteBufCodecs.VAR_INT, ExpTarget::mapX,
                ByteBufCodecs.VAR_INT, ExpTarget::mapY,
                ByteBufCodecs.VAR_INT, ExpTarget::durationPercent,
                ExpTarget::new);

        /**
         * A pet fits the target if its id appears in either pets or home; for example, a pet
         * listed only under home still returns true.
         */
        public boolean suits(String pet) {
            return pets.contains(pet) || home.contains(pet);
        }
    }

    /** One possible find: a known item id, or "" for a slot still hidden. */
    public record LootSlot(String item, int tier, int rarity) {
        /**
         * expeditionInfo sends the item key only when the target is unlocked and the find has been
         * made; otherwise item is "" while tier and rarity are still sent.
         */
        public static final StreamCodec<ByteBuf, LootSlot> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, LootSlot::item,
                ByteBufCodecs.VAR_INT, LootSlot::tier,
                ByteBufCodecs.VAR_INT, LootSlot::rarity,
                LootSlot::new);
    }

    /** All possible finds of one target. */
    public record AreaLore(String id, List<LootSlot> loot) {
        /**
         * One lore block per target, with loot slots in the order of that target's loot list.
         */
        public static final StreamCodec<ByteBuf, AreaLore> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, AreaLore::id,
                LootSlot.CODEC.apply(ByteBufCodecs.list()), AreaLore::loot,
                AreaLore::new);
    }

    /**
     * Everything the expeditions tab needs in one push: the targets, loot
     * lore, owned pets with their chances, and the camp upgrade panel.
     */
    public record ExpInfo(List<ExpTarget> targets, List<Integer> minutes,
                          int campLevel, int slots, int campBonus,
                          int nextSlots, int nextBonus, List<CostState> nextCampCost,
                          List<PetChance> chances,
                          int haste, int hasteHome, int secure, int maxCut,
                          List<AreaLore> lore) {
        /**
         * A placeholder with no targets, durations, chances or lore. Its numbers are fixed here
         * rather than read from Expeditions.
         */
        public static final ExpInfo EMPTY = new ExpInfo(List.of(), List.of(),
                0, 1, 0, 1, 0, List.of(), List.of(), 30, 35, 10, 50, List.of());

        /**
         * The list codecs are built once and shared by the encoder and decoder below, so both
         * sides use identical element codecs.
         */
        private static final StreamCodec<ByteBuf, List<AreaLore>> LORE =
                AreaLore.CODEC.apply(ByteBufCodecs.list());
        private static final StreamCodec<ByteBuf, List<ExpTarget>> TARGETS =
                ExpTarget.CODEC.apply(ByteBufCodecs.list());
        private static final StreamCodec<ByteBuf, List<Integer>> INTS =
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list());
        private static final StreamCodec<ByteBuf, List<CostState>> COSTS =
                CostState.CODEC.apply(ByteBufCodecs.list());
        private static final StreamCodec<ByteBuf, List<PetChance>> CHANCES =
                PetChance.CODEC.apply(ByteBufCodecs.list());

        // hand-rolled beyond 12 components, same pattern as the orders payload
        public static final StreamCodec<ByteBuf, ExpInfo> CODEC = StreamCodec.of(
                (buf, v) -> {
                    // The write order here must match the constructor argument order in the
                    // decoder. Because Java evaluates arguments left to right, the fifth VAR_INT
                    // read ends up in nextBonus, just as it is the fifth VAR_INT written.
                    TARGETS.encode(buf, v.targets);
                    INTS.encode(buf, v.minutes);
                    ByteBufCodecs.VAR_INT.encode(buf, v.campLevel);
                    ByteBufCodecs.VAR_INT.encode(buf, v.slots);
                    ByteBufCodecs.VAR_INT.encode(buf, v.campBonus);
                    ByteBufCodecs.VAR_INT.encode(buf, v.nextSlots);
                    ByteBufCodecs.VAR_INT.encode(buf, v.nextBonus);
                    // The next-stage costs sit between the camp numbers and the per-pet chances;
                    // moving this line would misalign every later read.
                    COSTS.encode(buf, v.nextCampCost);
                    CHANCES.encode(buf, v.chances);
                    // haste, hasteHome and maxCut arrive here as whole percentages rounded from
                    // Expeditions' factors; secure is sent as given.
                    ByteBufCodecs.VAR_INT.encode(buf, v.haste);
                    ByteBufCodecs.VAR_INT.encode(buf, v.hasteHome);
                    ByteBufCodecs.VAR_INT.encode(buf, v.secure);
                    ByteBufCodecs.VAR_INT.encode(buf, v.maxCut);
                    // Lore goes last, so a client reading an older layout fails only at the end of
                    // the buffer.
                    LORE.encode(buf, v.lore);
                },
                buf -> new ExpInfo(
                        TARGETS.decode(buf), INTS.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf), COSTS.decode(buf),
                        CHANCES.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                        LORE.decode(buf)));
    }

    /** Opens the expedition screen on the client. */
    public record OpenExpeditionsPayload() implements CustomPacketPayload {
        /**
         * The channel id is "open_expeditions" under the mod namespace.
         */
        public static final CustomPacketPayload.Type<OpenExpeditionsPayload> TYPE =
                new CustomPacketPayload.Type<>(NorteNo.id("open_expeditions"));
        /**
         * A unit codec writes no bytes and always decodes to the same instance, so the packet is
         * only a signal.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenExpeditionsPayload> CODEC =
                StreamCodec.unit(new OpenExpeditionsPayload());

        /**
         * Returns the open-expeditions channel so the client routes the signal to the screen
         * opener.
         */
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // endregion

    /** Client → server button press: an action type plus a string argument. */
    public record ActionPayload(int action, String arg) implements CustomPacketPayload {
        /**
         * arg is a pet id; handle ignores ids that PetType.byId does not resolve.
         */
        public static final int SUMMON = 0;
        /**
         * arg is ignored; handle calls PetManager.dismiss.
         */
        public static final int DISMISS = 1;
        /** Admin only: arg = notification interval in seconds (0 = silent). */
        public static final int SOUND = 2;
        /** Ask the server to re-send the state. */
        public static final int REQUEST = 3;
        /**
         * arg is ignored; handle calls PetManager.toggle.
         */
        public static final int TOGGLE = 4;
        /** Cycle the active pet's mode. */
        public static final int MODE = 5;
        /** Attempt to break a pet's seal: arg = pet id. */
        public static final int BREAK_SEAL = 6;
        /** Transfer xp: arg = "petId" or "petId|next". */
        public static final int TRANSFER_XP = 7;
        /** Sound volume: arg = number. */
        public static final int VOLUME = 8;
        /** Training focus: arg = "petId|focus". */
        public static final int FOCUS = 9;
        /**
         * Start an expedition: arg = "petId|partner|targetId|n|n", partner being
         * a pet id, a loan or "". Only works at a camp.
         */
        public static final int EXPEDITION = 10;
        /** Collect the expedition: arg = petId. Only works at a camp. */
        public static final int EXPEDITION_CLAIM = 11;
        /** Set a pet's skin: arg = "petId|skin". */
        public static final int SKIN = 12;
        /** Upgrade the camp. Only works at a camp. */
        public static final int CAMP_UPGRADE = 13;
        /** Mark a target: a decimal entity id, "" to clear, or "b:x,y,z" to move to a position. */
        public static final int TARGET = 14;
        /** Set the active pet's mode by name. */
        public static final int SET_MODE = 15;
        /** Have the seer appraise the talents. */
        public static final int SEER_APPRAISE = 16;
        /** Rush an expedition at the expedition leader. */
        public static final int LEADER_RUSH = 17;
        /** Offer a pet for loan. */
        public static final int LOAN = 18;
        /** Deliver to one order at the board: arg = order index. */
        public static final int ORDER_DELIVER = 19;
        /** Reroll one order at the board: arg = order index. */
        public static final int ORDER_REROLL = 20;
        /** Toggle roaming of the active pet. */
        public static final int ROAM = 21;
        /** Swap pets of the retinue at the guild storage: arg = "petId|petId" (either may be empty). */
        public static final int RETINUE = 22;
        /** Sanctuary panel action. */
        public static final int SANCTUARY = 23;
        /** Guild hall action. */
        public static final int GUILD = 24;
        /** Buy a map near the expedition leader. */
        public static final int GUILD_MAP = 25;
        /**
         * The only serverbound channel; every client request comes through it.
         */
        public static final CustomPacketPayload.Type<ActionPayload> TYPE =
                new CustomPacketPayload.Type<>(NorteNo.id("action"));
        /**
         * The action number is a VarInt and arg is free text, so handle must parse and check every
         * arg it uses.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ActionPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ActionPayload::action,
                ByteBufCodecs.STRING_UTF8, ActionPayload::arg,
                ActionPayload::new);

        /**
         * Returns the action channel, which register() binds to the global receiver.
         */
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * An empty marker whose only content is its channel id, which ends in PROTOCOL. With PROTOCOL
     * = 5 the id is "protocol_5", so a client that registered another number cannot receive it and
     * checkProtocol disconnects that client.
     */
    public record ProtocolPayload() implements CustomPacketPayload {
        /**
         * Because the channel name is built from PROTOCOL, changing the constant changes which
         * clients pass the check.
         */
        public static final CustomPacketPayload.Type<ProtocolPayload> TYPE =
                new CustomPacketPayload.Type<>(NorteNo.id("protocol_" + PROTOCOL));
        /**
         * A unit codec; no data is written, since only the channel's presence matters.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ProtocolPayload> CODEC =
                StreamCodec.unit(new ProtocolPayload());

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A signal with no data; openMenu sends it right after the state so the screen opens with
     * current data.
     */
    public record OpenMenuPayload() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenMenuPayload> TYPE =
                new CustomPacketPayload.Type<>(NorteNo.id("open_menu"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenMenuPayload> CODEC =
                StreamCodec.unit(new OpenMenuPayload());

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A signal with no data; openLeader sends it right after the state.
     */
    public record OpenLeaderPayload() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenLeaderPayload> TYPE =
                new CustomPacketPayload.Type<>(NorteNo.id("open_leader"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenLeaderPayload> CODEC =
                StreamCodec.unit(new OpenLeaderPayload());

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // --- server side --------------------------------------------------------

    /** Sends a pet's skin, or else its tint, to one player. */
    public static void sendTint(ServerPlayer to, Entity pet) {
        // skinOf returns null when the pet has no skin; otherwise its first entry becomes
        // SkinPayload.pet and its second becomes SkinPayload.skin.
        String[] skin = PetManager.skinOf(pet);
        // If the client cannot receive skins, control falls through and a tint is tried instead.
        if (skin != null && ServerPlayNetworking.canSend(to, SkinPayload.TYPE)) {
            ServerPlayNetworking.send(to, new SkinPayload(pet.getId(), skin[0], skin[1]));
            return;
        }
        // -1 means no tint, and in that case nothing is sent at all.
        int color = PetManager.tintOf(pet);
        if (color != -1 && ServerPlayNetworking.canSend(to, TintPayload.TYPE)) {
            ServerPlayNetworking.send(to, new TintPayload(pet.getId(), color));
        }
    }

    /** Pushes the seer panel for the active pet; talents stay hidden (-1) until appraised. */
    public static void sendSeer(ServerPlayer p) {
        // Returns before reading any data when the client lacks the seer channel.
        if (!ServerPlayNetworking.canSend(p, SeerPayload.TYPE)) return;
        PetData d = PetManager.data(p);
        PetType t = d.activeType();
        // With no active pet an empty payload is sent, so the client can clear the panel instead
        // of keeping stale data.
        if (t == null) {
            ServerPlayNetworking.send(p, new SeerPayload("", false, List.of(), List.of(), List.of()));
            return;
        }
        PetData.Progress pr = d.progress(t);
        // The appraisal is stored as a per-player counter keyed "seer:" plus the pet id; any value
        // above zero counts as appraised.
        boolean appraised = d.counter("seer:" + t.id) > 0;
        List<Integer> talents = new ArrayList<>();
        List<Integer> trainable = new ArrayList<>();
        // Exactly three slots are sent. Before appraisal the talents list is [-1, -1, -1];
        // afterwards it copies pr.talents[0..2].
        for (int k = 0; k < 3; k++) {
            talents.add(appraised ? pr.talents[k] : -1);
            trainable.add(PetTraining.canTrain(t, k) ? 1 : 0);
        }
        List<ResistState> resist = new ArrayList<>();
        // Only resistance kinds that PetResist.applies to this pet type are listed, so the list
        // can be shorter than Kind.values().
        for (PetResist.Kind k : PetResist.Kind.values()) {
            if (!PetResist.applies(t, k)) continue;
            // need becomes 0 at MAX_STAGE, so the client can treat 0 as fully trained.
            int stage = PetResist.stage(d, t, k);
            resist.add(new ResistState(k.id(), stage, PetResist.progress(d, t, k),
                    stage >= PetResist.MAX_STAGE ? 0 : PetResist.need(t, pr.lvl, stage)));
        }
        ServerPlayNetworking.send(p, new SeerPayload(t.id, appraised, talents, trainable, resist));
    }

    /**
     * Sends the marked entity's id unchanged, and only to a client that accepts the target
     * channel.
     */
    public static void sendTarget(ServerPlayer p, int entityId) {
        if (ServerPlayNetworking.canSend(p, TargetPayload.TYPE)) {
            ServerPlayNetworking.send(p, new TargetPayload(entityId));
        }
    }

    /** Sends the flip animation to the owner and every player tracking the pet. */
    public static void sendFlip(Entity pet, ServerPlayer owner, int ticks) {
        // One payload instance is shared by every recipient.
        FlipPayload msg = new FlipPayload(pet.getId(), ticks);
        // A set is used so the owner, who may also be tracking the pet, receives only one copy.
        Set<ServerPlayer> to = new HashSet<>(PlayerLookup.tracking(pet));
        to.add(owner);
        for (ServerPlayer sp : to) {
            // Each recipient is checked on its own, so players without the flip channel are
            // skipped without affecting the others.
            if (ServerPlayNetworking.canSend(sp, FlipPayload.TYPE)) {
                ServerPlayNetworking.send(sp, msg);
            }
        }
    }

    /**
     * Whether a player's client accepts this protocol version via {@link ProtocolPayload};
     * disconnects it with a message otherwise.
     */
    public static boolean checkProtocol(ServerGamePacketListenerImpl handler) {
        // canSend on the handler is true only if the client declared the versioned channel, which
        // means it was built with the same PROTOCOL.
        if (ServerPlayNetworking.canSend(handler, ProtocolPayload.TYPE)) return true;
        // The server's mod version comes from the loaded mod metadata and falls back to "?" if
        // that container is missing.
        String v = FabricLoader.getInstance().getModContainer("norteno")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("?");
        // The disconnect text is given in two languages, and both name the server's version.
        handler.disconnect(Component.literal("Pet Companions: Dieser Server nutzt Version " + v
                + " – bitte die Mod aktualisieren.\nPet Companions: This server runs version " + v
                + " – please update the mod."));
        // false tells the caller the connection has been closed.
        return false;
    }

    /**
     * Registers every payload type with its codec and installs the action receiver; this must run
     * before any send. Fifteen types are clientbound and only ActionPayload is serverbound.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(ProtocolPayload.TYPE, ProtocolPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StatePayload.TYPE, StatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LoansPayload.TYPE, LoansPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(OrdersPayload.TYPE, OrdersPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SanctuaryPayload.TYPE, SanctuaryPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(GuildMasterPayload.TYPE, GuildMasterPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(OpenMenuPayload.TYPE, OpenMenuPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(OpenExpeditionsPayload.TYPE, OpenExpeditionsPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(OpenLeaderPayload.TYPE, OpenLeaderPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AbilityPayload.TYPE, AbilityPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FlipPayload.TYPE, FlipPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(GlowPayload.TYPE, GlowPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(TintPayload.TYPE, TintPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SkinPayload.TYPE, SkinPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(TargetPayload.TYPE, TargetPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SeerPayload.TYPE, SeerPayload.CODEC);
        // Client input is accepted only on this channel; every other payload here is
        // server-to-client.
        PayloadTypeRegistry.serverboundPlay().register(ActionPayload.TYPE, ActionPayload.CODEC);
        // Each received action is passed with the sending player to handle.
        ServerPlayNetworking.registerGlobalReceiver(ActionPayload.TYPE,
                (payload, ctx) -> handle(ctx.player(), payload));
    }

    /**
     * Reads three argument forms: "" clears, "b:x,y,z" orders a move, and anything else is treated
     * as a decimal entity id to mark.
     */
    private static void markTarget(ServerPlayer p, String arg) {
        // An empty argument clears the mark and cancels a pending order.
        if (arg.isEmpty()) {
            // The pending order is cancelled first in all cases; the "cleared" message appears
            // only when unmark reported false and an order was in fact cancelled.
            boolean order = PetCombat.cancelOrder(p);
            if (!PetCombat.unmark(p, false) && order) {
                p.sendOverlayMessage(Component.translatable("msg.mcpets.target.cleared")
                        .withStyle(ChatFormatting.GRAY));
            }
            return;
        }
        // Both the move and mark forms need a spawned active pet, and without one the player sees
        // an error.
        if (PetManager.activeEntity(p) == null) {
            p.sendOverlayMessage(Component.translatable("msg.mcpets.target.no_pet")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        if (arg.startsWith("b:")) {
            // For "b:1.5,64,-3" the split gives three parts and dest becomes (1.5, 64, -3). A
            // missing part throws ArrayIndexOutOfBoundsException and a bad number throws
            // NumberFormatException; both are RuntimeExceptions and are ignored without a message.
            String[] c = arg.substring(2).split(",");
            Vec3 dest;
            try {
                dest = new Vec3(Double.parseDouble(c[0]), Double.parseDouble(c[1]),
                        Double.parseDouble(c[2]));
            } catch (RuntimeException ex) {
                return;
            }
            // parseDouble accepts "NaN" and "Infinity", so non-finite coordinates are turned away
            // here before any distance check.
            if (!Double.isFinite(dest.x) || !Double.isFinite(dest.y) || !Double.isFinite(dest.z)) return;
            // Ignore positions more than 26 blocks from the player.
            if (dest.distanceToSqr(p.position()) > 26.0 * 26.0) return;
            // Only reached for a finite point within 26 blocks, compared as squared distance
            // against 676.
            PetCombat.orderMove(p, dest);
            p.sendOverlayMessage(Component.translatable("msg.mcpets.target.move")
                    .withStyle(ChatFormatting.GOLD));
            return;
        }
        Entity e;
        try {
            // getEntity may return null for an unknown id; that fails the instanceof test below
            // and produces the "invalid" message.
            e = p.level().getEntity(Integer.parseInt(arg));
        } catch (NumberFormatException ex) {
            // A non-numeric argument is dropped without a message.
            return;
        }
        // The entity must be a LivingEntity and pass PetCombat.isMarkable for this player.
        if (e instanceof LivingEntity le && PetCombat.isMarkable(p, e)) {
            PetCombat.mark(p, le);
            p.sendOverlayMessage(Component.translatable("msg.mcpets.target.set", e.getDisplayName())
                    .withStyle(ChatFormatting.GOLD));
        } else {
            p.sendOverlayMessage(Component.translatable("msg.mcpets.target.invalid")
                    .withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Dispatches on the action number; unknown numbers reach the default branch and do nothing.
     * Camp, board, storage and leader actions are gated here by position, while the remaining
     * actions pass the raw argument to the subsystem.
     */
    private static void handle(ServerPlayer p, ActionPayload msg) {
        switch (msg.action()) {
            case ActionPayload.SUMMON -> {
                // PetType.byId returns null for an unknown id, which the check below turns into a
                // no-op.
                PetType t = PetType.byId(msg.arg());
                if (t != null) PetManager.summon(p, t);
            }
            case ActionPayload.DISMISS -> PetManager.dismiss(p);
            case ActionPayload.MODE -> PetManager.cycleMode(p);
            case ActionPayload.SET_MODE -> {
                // Matches the argument against enum names exactly, including case, and does
                // nothing if the player is already in that mode.
                for (PetData.Mode m : PetData.Mode.values()) {
                    if (m.name().equals(msg.arg()) && PetManager.data(p).mode != m) {
                        PetManager.setMode(p, m);
                    }
                }
            }
            case ActionPayload.ROAM -> PetManager.toggleRoam(p);
            case ActionPayload.SANCTUARY -> Sanctuaries.action(p, msg.arg());
            case ActionPayload.GUILD -> GuildHall.action(p, msg.arg());
            case ActionPayload.GUILD_MAP -> {
                // Buying only proceeds when ExpeditionLeader.near finds a leader for the player.
                if (ExpeditionLeader.near(p) != null) GuildHall.buyMap(p);
            }
            case ActionPayload.RETINUE -> {
                if (!GuildHall.nearStorage(p)) return;// only at the guild storage
                // A limit of -1 keeps trailing empty strings, so "petA|" splits into ["petA", ""]
                // and passes the length check; without it the result would have length 1 and be
                // rejected.
                String[] parts = msg.arg().split("\\|", -1);
                if (parts.length != 2) return;
                // An empty side is passed as null; an unknown id also becomes null through
                // PetType.byId.
                Guild.swap(p, parts[0].isEmpty() ? null : PetType.byId(parts[0]),
                        parts[1].isEmpty() ? null : PetType.byId(parts[1]));
            }
            case ActionPayload.ORDER_DELIVER -> {
                // Board actions only run when the player is still near the board they opened.
                if (!nearBoard(p)) return;
                try {
                    // The order index is parsed from the argument, and a non-numeric value is
                    // ignored without a message.
                    Orders.deliver(p, Integer.parseInt(msg.arg()));
                } catch (NumberFormatException ignored) {
                }
            }
            case ActionPayload.ORDER_REROLL -> {
                if (!nearBoard(p)) return;
                try {
                    Orders.reroll(p, Integer.parseInt(msg.arg()));
                } catch (NumberFormatException ignored) {
                }
            }
            // The raw argument is passed on unchanged; any parsing happens inside
            // ExpeditionLeader.rush.
            case ActionPayload.LEADER_RUSH -> ExpeditionLeader.rush(p, msg.arg());
            // The raw argument goes to Loans.offer unchanged.
            case ActionPayload.LOAN -> Loans.offer(p, msg.arg());
            case ActionPayload.SEER_APPRAISE -> ModVillagers.appraiseTalents(p);
            case ActionPayload.TARGET -> markTarget(p, msg.arg());
            case ActionPayload.CAMP_UPGRADE -> {
                // The upgrade only happens when nearCamp confirms the player is still at the camp
                // they opened.
                if (nearCamp(p)) Expeditions.upgradeCamp(p);
            }
            case ActionPayload.EXPEDITION -> {
                if (!nearCamp(p)) return;
                // The -1 limit keeps an empty partner, so "petA||t|1|2" yields five parts with
                // parts[1] = "".
                String[] parts = msg.arg().split("\\|", -1);
                // "petId|partner (pet id, loan or "")|targetId|n|n"
                PetType t = parts.length == 5 ? PetType.byId(parts[0]) : null;
                if (t != null) try {
                    // The loan form is tested first, so a loan reference is never looked up as a
                    // pet type.
                    if (Loans.isLoan(parts[1])) {
                        Expeditions.startLoan(p, t, Loans.ownerOf(parts[1]), parts[2],
                                Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
                    } else {
                        // An empty partner becomes null; both trailing numbers must parse or the
                        // request is dropped.
                        Expeditions.start(p, t, parts[1].isEmpty() ? null :
                                PetType.byId(parts[1]), parts[2],
                                Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
                    }
                } catch (NumberFormatException ignored) {
                // malformed packet
                }
            }
            case ActionPayload.EXPEDITION_CLAIM -> {
                // A claim needs the same camp proximity as starting an expedition.
                if (!nearCamp(p)) return;
                PetType t = PetType.byId(msg.arg());
                if (t != null) Expeditions.claim(p, t);
            }
            case ActionPayload.SKIN -> {
                // Without a limit, split drops trailing empty strings, so the skin part must be
                // non-empty to reach length 2.
                String[] parts = msg.arg().split("\\|");
                PetType t = parts.length == 2 ? PetType.byId(parts[0]) : null;
                // Skins can only be set when Guild.settingsAllowed permits changes for this pet.
                if (t != null && Guild.settingsAllowed(p, t)) PetManager.setSkin(p, t, parts[1]);
            }
            // Re-sends the full state, and the loans payload too if the client can receive it.
            case ActionPayload.REQUEST -> sendState(p);
            case ActionPayload.TOGGLE -> PetManager.toggle(p);
            case ActionPayload.BREAK_SEAL -> {
                PetType t = PetType.byId(msg.arg());
                if (t != null && Guild.settingsAllowed(p, t)) PetGates.tryBreak(p, t);
            }
            case ActionPayload.TRANSFER_XP -> {
                // "petA|next" passes true; a bare "petA" or any other second part passes false.
                String[] parts = msg.arg().split("\\|");
                PetType t = PetType.byId(parts[0]);
                if (t != null) PetManager.transferXp(p, t, parts.length > 1 && parts[1].equals("next"));
            }
            case ActionPayload.VOLUME -> {
                try {
                    // The parsed number goes to PetManager.setSoundVolume, and a non-numeric
                    // argument is ignored.
                    PetManager.setSoundVolume(p, Integer.parseInt(msg.arg()));
                } catch (NumberFormatException ignored) {
                }
            }
            case ActionPayload.FOCUS -> {
                String[] parts = msg.arg().split("\\|");
                PetType t = PetType.byId(parts[0]);
                // Needs both parts and the settings permission; the focus index must parse as an
                // int.
                if (t != null && parts.length > 1 && Guild.settingsAllowed(p, t)) try {
                    PetTraining.setFocus(p, t, Integer.parseInt(parts[1]));
                } catch (NumberFormatException ignored) {
                }
            }
            case ActionPayload.SOUND -> {
                // Non-admins get a red message and nothing is changed.
                if (!isAdmin(p)) {
                    PetManager.msg(p, Component.translatable("msg.mcpets.admin_only")
                            .withStyle(ChatFormatting.RED));
                    return;
                }
                int secs;
                try {
                    secs = Integer.parseInt(msg.arg());
                } catch (NumberFormatException e) {
                    return;
                }
                // Stored on the server through ModAttachments, so the interval applies to every
                // player. An argument of "0" or any negative number reports muted, while "30"
                // reports the every-30-seconds message.
                ModAttachments.setSoundInterval(p.level().getServer(), secs);
                PetManager.msg(p, (secs <= 0
                        ? Component.translatable("msg.mcpets.sound.muted")
                        : Component.translatable("msg.mcpets.sound.every", secs))
                        .withStyle(ChatFormatting.YELLOW));
                // The state is re-sent so the menu's soundEvery value matches the new setting.
                sendState(p);// refresh the menu
            }
            // Unknown action numbers are ignored without a reply.
            default -> {
            }
        }
    }


    /** Gamemaster permission level (cheats). */
    public static boolean isAdmin(ServerPlayer p) {
        // True when the player's permissions pass the gamemaster check; sendState and the SOUND
        // action both use it.
        return Commands.LEVEL_GAMEMASTERS.check(p.permissions());
    }
    /**
     * Builds and sends the full menu state, then the loans list. Loans.refresh runs before
     * anything is read, and per-pet times are converted from ticks to seconds, rounded up.
     */
    public static void sendState(ServerPlayer p) {
        if (!ServerPlayNetworking.canSend(p, StatePayload.TYPE)) {
            return;
        }
        // Refreshed first, so both payloads below see the same loan data.
        Loans.refresh(p);
        PetData d = PetManager.data(p);
        List<Entry> list = new ArrayList<>();
        // One Entry per stored pet; ids that no longer resolve to a PetType are skipped rather
        // than sent.
        d.pets.forEach((id, pd) -> {
            PetType t = PetType.byId(id);
            if (t == null) return; // unknown pet type — skip
            int focus = pd.focus;
            // need is 0 when PetTraining.canGain is false; the perk level for the active pet goes
            // through PetManager.effectiveLevel, and every other pet gets its raw perk level.
            Train train = new Train(PetTraining.percent(pd, 0), PetTraining.percent(pd, 1),
                    PetTraining.totalTraining(pd), pd.trainUnits,
                    PetTraining.canGain(t, pd) ? PetTraining.need(t, focus, pd.training[focus]) : 0,
                    focus, t == d.activeType() ? PetManager.effectiveLevel(p, t, PetTraining.perkLevel(pd)) : PetTraining.perkLevel(pd));
            // Clamped so an end time before the start cannot produce a negative total.
            long span = Math.max(0, pd.expEnd - pd.expStart);
            // Ticks become seconds rounded up with (ticks + 19) / 20: 41 ticks give 3 seconds and
            // 40 ticks give 2.
            Exped exped = new Exped(pd.expTarget, pd.expDuration,
                    (int) ((Expeditions.remainingTicks(p, pd) + 19) / 20),
                    pd.expStart > 0 ? (int) ((span + 19) / 20) : 0,
                    pd.expPartner, pd.expMode, pd.expLead);
            // List.copyOf gives an unmodifiable list of the pet's skins for the payload.
            list.add(new Entry(id, pd.lvl, pd.exp, pd.next, pd.name, train, exped,
                    new Skins(pd.skin, List.copyOf(pd.skins))));
        });
        // Remaining down time per pet in seconds, rounded up.
        Map<String, Integer> down = new HashMap<>();
        // Game time in ticks, the same clock the stored down-until values are compared with.
        long now = p.level().getGameTime();
        d.down.forEach((id, until) -> {
            // Expired entries are left out. For example, until = now + 25 gives (25 + 19) / 20 = 2
            // seconds.
            if (until > now) down.put(id, (int) ((until - now + 19) / 20));
        });
        // The mode is sent as its ordinal, and the locked pets, seals, expedition info and guild
        // info are all gathered for this one push.
        ServerPlayNetworking.send(p, new StatePayload(d.active, list, isAdmin(p),
                ModAttachments.soundInterval(p.level().getServer()),
                down, d.mode.ordinal(), PetUnlocks.lockedProgress(p), PetGates.seals(p),
                expeditionInfo(p), d.roam, guildInfo(p, d)));
        // Loans go as a separate payload, and only to clients that accept that channel.
        if (ServerPlayNetworking.canSend(p, LoansPayload.TYPE)) {
            ServerPlayNetworking.send(p, loans(p));
        }
    }

    /** Guild rank, retinue and sanctuary homes of a player. */
    private static GuildInfo guildInfo(ServerPlayer p, PetData d) {
        // Homes are gathered before the guild check, so they are sent even when the guild is
        // disabled.
        List<Home> homes = new ArrayList<>();
        Sanctuaries.homesOf(p).forEach((pet, s) -> homes.add(new Home(pet,
                s.pos().getX(), s.pos().getY(), s.pos().getZ())));
        // With the guild disabled, rank 0, limit -1 and an empty retinue are sent, but the homes
        // are kept.
        if (!Guild.enabled(p)) return new GuildInfo(false, 0, -1, List.of(), homes);
        Guild.Rank r = Guild.rank(d);
        // rank is the ordinal of Guild.Rank, and limit comes from that rank.
        return new GuildInfo(true, r.ordinal(), r.limit, List.copyOf(d.retinue), homes);
    }

    /** Pushes the guild-master panel: rank plus the next rank-up step. */
    public static void sendGuildMaster(ServerPlayer p, boolean open) {
        // Nothing is sent, not even the state, when the client lacks the guild-master channel.
        if (!ServerPlayNetworking.canSend(p, GuildMasterPayload.TYPE)) return;
        // The full state goes first, so the menu data is current when the panel appears.
        sendState(p);
        PetData d = PetManager.data(p);
        Guild.Rank rank = Guild.rank(d);
        // next is null at the top rank, and the step-dependent fields below then fall back to -1,
        // 0, "" or false.
        Guild.Rank next = GuildHall.next(rank);
        GuildHall.Step s = next == null ? null : GuildHall.step(next);
        // The exam counts as done only when a step exists and GuildHall.examDone confirms it for
        // that exam.
        ServerPlayNetworking.send(p, new GuildMasterPayload(open, Guild.enabled(p),
                GuildHall.guildName(p.level().getServer()), GuildHall.isMember(d),
                rank.ordinal(), next == null ? -1 : next.ordinal(),
                s == null ? 0 : s.price(), s == null ? 0 : GuildHall.trained(d, s.trainedLevel()),
                s == null ? 0 : s.trainedCount(), s == null ? 0 : s.trainedLevel(),
                s == null ? "" : s.exam(), s != null && GuildHall.examDone(d, s.exam())));
    }

    /** Pushes the sanctuary panel: residents, move-in candidates and upgrade state. */
    public static void sendSanctuary(ServerPlayer p, Sanctuaries.Sanctuary s) {
        // Returns before any work when the client cannot receive the sanctuary panel.
        if (!ServerPlayNetworking.canSend(p, SanctuaryPayload.TYPE)) return;
        long now = p.level().getGameTime();
        // Residents record their owner as a UUID string, so the viewer's UUID is compared in the
        // same form.
        String me = p.getUUID().toString();
        PetData d = PetManager.data(p);

        List<ResidentView> res = new ArrayList<>();
        // Each resident's down time is converted to seconds, rounded up and clamped at zero once
        // it has passed.
        for (Sanctuaries.Resident r : s.residents()) res.add(new ResidentView(r.pet(),
                r.ownerName(), r.name(), r.lvl(), r.owner().equals(me),
                (int) Math.max(0, (r.downUntil() - now + 19) / 20), r.skin()));

        List<Candidate> cands = new ArrayList<>();
        boolean guild = Guild.enabled(p);
        // Candidates are the player's own pet types that are not already resident in this
        // sanctuary.
        for (PetType t : PetType.ALL) {
            if (!d.owns(t) || s.resident(me, t.id) != null) continue;
            // In guild mode only retinue pets, otherwise only pets without a home.
            if (guild && !d.retinue.contains(t.id)) continue;
            if (!guild && Sanctuaries.homeOf(p, t) != null) continue;
            // A null reason means the pet may move in, and it is sent as "".
            String why = Sanctuaries.cannotMoveIn(p, s, t);
            cands.add(new Candidate(t.id, why == null ? "" : why));
        }

        // A null result means the upgrade is allowed, and it is sent as "".
        String up = Sanctuaries.cannotUpgrade(p, s);
        ServerPlayNetworking.send(p, new SanctuaryPayload(s.pos(), s.ownerName(),
                Sanctuaries.canManage(p, s), Sanctuaries.canUse(p, s),
                s.stage(), s.slots(), s.radius(), s.access(), s.allowedNames(), res, cands,
                up == null ? "" : up));
    }

    /**
     * Builds the loans payload: the player's own offer and its busy time, plus every available
     * loan with its capped level and chance per target.
     */
    private static LoansPayload loans(ServerPlayer p) {
        long now = p.level().getGameTime();
        Loans.Loan own = Loans.get(p.level().getServer(), p.getUUID().toString());
        // A pet is reported as offered only when the player has a loan entry and offered() is
        // true.
        String offered = own != null && own.offered() ? own.pet() : "";
        // The busy time is in seconds, rounded up, and is 0 when there is no loan or it is not
        // busy.
        int ownBusy = own != null && own.busy(now)
                ? (int) ((own.until() - now + 19) / 20) : 0;
        // The player's highest owned level is used to cap each listed loan's displayed level.
        int max = Loans.maxOwnLevel(PetManager.data(p));
        List<Expeditions.Target> all = Expeditions.targets();
        List<LoanEntry> list = new ArrayList<>();
        for (Loans.Loan l : Loans.available(p)) {
            List<Integer> c = new ArrayList<>();
            // One chance per target, in the order Expeditions.targets() returned.
            for (Expeditions.Target t : all) c.add(Expeditions.loanChance(p, l, t));
            // The capped level goes in lvl and the raw level in ownerLvl, so the client can show
            // both.
            list.add(new LoanEntry(l.owner(), l.ownerName(), l.pet(), l.name(), l.skin(),
                    Loans.cappedLevel(l.lvl(), max), l.lvl(), c,
                    l.busy(now) ? (int) ((l.until() - now + 19) / 20) : 0));
        }
        return new LoansPayload(offered, ownBusy, list);
    }

    /** Gathers area map, lore, chances and camp panel state. */
    private static ExpInfo expeditionInfo(ServerPlayer p) {
        // Collects the data for the expeditions tab: targets with their map positions, loot lore,
        // durations, per-pet chances and the camp upgrade panel.
        PetData d = PetManager.data(p);
        List<Expeditions.Target> all = Expeditions.targets();
        List<ExpTarget> targets = new ArrayList<>();
        for (Expeditions.Target t : all) {
            // durationPercent is the duration factor times 100, rounded; for example, 0.85 becomes
            // 85.
            targets.add(new ExpTarget(t.id(), t.icon(), Expeditions.unlocked(p, t),
                    t.pets(), t.home(), t.talent(),
                    Expeditions.exploreStage(d, t), Expeditions.explorePoints(d, t),
                    Expeditions.nextExploreThreshold(d, t), t.mapX(), t.mapY(),
                    (int) Math.round(Expeditions.durationFactor(d, t) * 100)));
        }
        List<AreaLore> lore = new ArrayList<>();
        for (Expeditions.Target t : all) {
            // Unlocking is checked once per target and reused for all of its loot slots.
            boolean open = Expeditions.unlocked(p, t);
            List<LootSlot> slots = new ArrayList<>();
            for (Expeditions.Loot l : t.loot()) {
                // An item is revealed only when its target is unlocked and the player has found
                // it; otherwise an empty id hides it.
                boolean known = open && Expeditions.found(d, t, l);
                slots.add(new LootSlot(known
                        ? BuiltInRegistries.ITEM.getKey(l.item()).toString() : "",
                        l.tier(), Expeditions.rarity(l)));
            }
            lore.add(new AreaLore(t.id(), slots));
        }
        List<Integer> minutes = new ArrayList<>();
        // Duration options are sent as minutes, in the order of Expeditions.durations().
        for (Expeditions.Duration dd : Expeditions.durations()) minutes.add(dd.minutes());
        List<PetChance> chances = new ArrayList<>();
        // Chances are sent only for pet types the player owns.
        for (PetType type : PetType.ALL) {
            if (!d.owns(type)) continue;
            List<Integer> c = new ArrayList<>();
            for (Expeditions.Target t : all) c.add(Expeditions.chance(p, type, t));
            chances.add(new PetChance(type.id, c,
                    Expeditions.restSeconds(p, type)));
        }
        int lvl = Expeditions.campLevel(d);
        List<Expeditions.CampStage> camp = Expeditions.camp();
        List<CostState> next = new ArrayList<>();
        // Costs are listed only when a next stage exists; at the top stage the list stays empty.
        if (lvl + 1 < camp.size()) {
            for (Expeditions.Cost c : camp.get(lvl + 1).cost()) {
                next.add(new CostState(BuiltInRegistries.ITEM.getKey(c.item()).toString(), c.count()));
            }
        }
        // camp.get(lvl) assumes campLevel is a valid index into the stage list.
        Expeditions.CampStage stage = camp.get(lvl);
        // Clamped to the last stage. With three stages and lvl = 2, up is stage 2, so nextSlots
        // and nextBonus equal the current values.
        Expeditions.CampStage up = camp.get(Math.min(camp.size() - 1, lvl + 1));
        // haste, hasteHome and maxCut are rounded to whole percentages; for example, 0.3 becomes
        // 30.
        return new ExpInfo(targets, minutes, lvl, stage.slots(), stage.bonus(),
                up.slots(), up.bonus(), next, chances,
                (int) Math.round(Expeditions.haste() * 100),
                (int) Math.round(Expeditions.hasteHome() * 100),
                Expeditions.secureBonus(), (int) Math.round(Expeditions.maxCut() * 100),
                lore);
    }

    /** Tracks which camp each player opened, so actions can be validated. */
    private static final Map<UUID, GlobalPos> OPEN_CAMP = new HashMap<>();

    /**
     * True only when the player has opened a camp, is in the same dimension, is within 8 blocks of
     * that block's center, and the block there is still an expedition camp.
     */
    private static boolean nearCamp(ServerPlayer p) {
        GlobalPos at = OPEN_CAMP.get(p.getUUID());
        return at != null && at.dimension() == p.level().dimension()
                && at.pos().closerToCenterThan(p.position(), 8.0)
                && p.level().getBlockState(at.pos())
                .is(ModBlocks.EXPEDITION_CAMP);
    }

    /** Tracks which order board each player opened, so actions can be validated. */
    private static final Map<UUID, GlobalPos> OPEN_BOARD = new HashMap<>();

    /**
     * Returns null when the player has not opened a board.
     */
    public static GlobalPos openBoard(ServerPlayer p) {
        return OPEN_BOARD.get(p.getUUID());
    }

    /**
     * Same checks as nearCamp, but against the recorded order board block.
     */
    private static boolean nearBoard(ServerPlayer p) {
        GlobalPos at = OPEN_BOARD.get(p.getUUID());
        return at != null && at.dimension() == p.level().dimension()
                && at.pos().closerToCenterThan(p.position(), 8.0)
                && p.level().getBlockState(at.pos())
                .is(ModBlocks.ORDER_BOARD);
    }

    /**
     * The board position is recorded before sending, so later deliver or reroll actions pass
     * nearBoard.
     */
    public static void openOrders(ServerPlayer p, BlockPos board) {
        OPEN_BOARD.put(p.getUUID(), GlobalPos.of(p.level().dimension(), board));
        sendOrders(p, true);
    }

    /** Refreshes the orders without opening the screen. */
    public static void sendOrders(ServerPlayer p) {
        // Sends with open = false, which refreshes a screen already shown without opening one.
        sendOrders(p, false);
    }

    /**
     * Builds one OrderEntry per board order, and sends nothing if the client lacks the channel.
     */
    private static void sendOrders(ServerPlayer p, boolean open) {
        if (!ServerPlayNetworking.canSend(p, OrdersPayload.TYPE)) return;
        Orders.Board b = Orders.board(p);
        List<OrderEntry> list = new ArrayList<>();
        for (Orders.Order o : b.orders()) {
            // Each order's rescue part supplies the animal, owner, state and position fields.
            Orders.Rescue r = o.rescue();
            // When the rescue has a radius above zero, the center cx and cz are sent instead of
            // the exact x and z.
            list.add(new OrderEntry(o.tier(), o.item(), o.count(), o.delivered(), o.area(),
                    o.marks(), o.emeralds(), o.done(), r.animal(), r.owner(), r.state(),
                    r.radius() > 0 ? r.cx() : r.x(),
                    r.radius() > 0 ? r.cz() : r.z(), r.bx(), r.bz()));
        }
        ServerPlayNetworking.send(p, new OrdersPayload(open,
                Orders.secondsLeft(p), b.rerolled(), list));
    }

    /**
     * The camp is recorded first, so actions sent after the screen opens pass nearCamp; then the
     * state goes out, and then the open signal.
     */
    public static void openExpeditions(ServerPlayer p, BlockPos camp) {
        OPEN_CAMP.put(p.getUUID(), GlobalPos.of(p.level().dimension(), camp));
        sendState(p);
        if (ServerPlayNetworking.canSend(p, OpenExpeditionsPayload.TYPE)) {
            ServerPlayNetworking.send(p, new OpenExpeditionsPayload());
        }
    }

    /** Sends the state, then opens the leader screen. */
    public static void openLeader(ServerPlayer p) {
        // State first, so the leader screen opens with current data.
        sendState(p);
        if (ServerPlayNetworking.canSend(p, OpenLeaderPayload.TYPE)) {
            ServerPlayNetworking.send(p, new OpenLeaderPayload());
        }
    }

    /** Sends the state, then opens the pet menu. */
    public static void openMenu(ServerPlayer p) {
        // State first, so the pet menu opens with current data.
        sendState(p);
        if (ServerPlayNetworking.canSend(p, OpenMenuPayload.TYPE)) {
            ServerPlayNetworking.send(p, new OpenMenuPayload());
        }
    }
}
