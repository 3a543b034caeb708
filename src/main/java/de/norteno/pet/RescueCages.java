package de.norteno.pet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.norteno.ModBlocks;
import de.norteno.NorteNo;
import de.norteno.compat.Compat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.IntUnaryOperator;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

/**
 * Cages holding a rescued pet until its guards are dead.
 *
 * <p>Each guard is tagged with the caged pet's UUID. When the last guard of a
 * cage dies, or the difficulty is peaceful, the cage opens once its chunk is
 * loaded and the pet loses its invulnerability.
 */
public final class RescueCages {
    private RescueCages() {
    }

    /**
     * @param guards guards still alive for this cage; it opens on zero
     */
    public record Cage(BlockPos pos, String pet, String owner, int guards) {
        /**
         * Owner defaults to an empty string and guards to zero. A stored cage without a guards
         * field therefore opens on the next tick.
         */
        static final Codec<Cage> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(Cage::pos),
                Codec.STRING.fieldOf("pet").forGetter(Cage::pet),
                Codec.STRING.optionalFieldOf("owner", "").forGetter(Cage::owner),
                Codec.INT.optionalFieldOf("guards", 0).forGetter(Cage::guards)
        ).apply(i, Cage::new));

        Cage withGuards(int n) {
            // The count is clamped at zero, so an extra decrement can never drive it negative.
            return new Cage(pos, pet, owner, Math.max(0, n));
        }
    }

    /** Registry of active cages, stored on the overworld. */
    public static final AttachmentType<List<Cage>> CAGES = AttachmentRegistry.<List<Cage>>builder()
            .persistent(Cage.CODEC.listOf())
            .initializer(List::of)
            .buildAndRegister(NorteNo.id("rescue_cages"));

    static void init() {
        // touch to ensure the attachment type is registered in the common env
    }

    static List<Cage> all(MinecraftServer server) {
        // The initial value is an immutable empty list, so every writer copies it into an
        // ArrayList before editing.
        return server.overworld().getAttachedOrCreate(CAGES);
    }

    private static void save(MinecraftServer server, List<Cage> l) {
        // Stores an immutable snapshot, so later changes to the caller's list do not reach the
        // attachment.
        server.overworld().setAttached(CAGES, List.copyOf(l));
    }

    /** The active cage of this pet, or null when there is none. */
    public static Cage of(MinecraftServer server, UUID pet) {
        String id = pet.toString();
        for (Cage c : all(server)) {
            // Only the first entry is returned if the same pet was registered twice.
            if (c.pet().equals(id)) return c;
        }
        return null;
    }

    /** Whether the entity carries a guard tag. */
    public static boolean isGuard(Entity e) {
        for (String t : e.entityTags()) {
            if (t.startsWith(GUARD_TAG)) return true;
        }
        return false;
    }

    /** Tag prefix carrying the guarded pet, e.g. {@code mcpets.rescue_guard:<uuid>}. */
    static final String GUARD_TAG = "mcpets.rescue_guard:";

    /** Bars around the cell on two layers and a roof above; only replaceable blocks are replaced. */
    static void build(ServerLevel level, BlockPos c) {
        List<BlockPos> placed = new ArrayList<>();
        for (int dy = 0; dy <= 2; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Skipping the centre column on the two lower layers gives 8 bars per layer
                    // plus a 3x3 roof, 25 positions in total.
                    if (dy < 2 && dx == 0 && dz == 0) continue; // open interior
                    BlockPos pos = c.offset(dx, dy, dz);
                    // water may sit in the cell; a waterlogged wall keeps it
                    BlockState old = level.getBlockState(pos);
                    // Solid blocks already there are kept, so the cage may have gaps where they
                    // stand.
                    if (!old.canBeReplaced()) continue;
                    boolean water = old.getFluidState().is(Fluids.WATER)
                            && old.getFluidState().isSource();
                    BlockState s = dy < 2
                            ? ModBlocks.CAGE_BARS.defaultBlockState()
                            .setValue(IronBarsBlock.WATERLOGGED, water)
                            : ModBlocks.CAGE_ROOF.defaultBlockState()
                            .setValue(SlabBlock.WATERLOGGED, water);
                    // Only source water is kept. Flowing water in the cell is replaced without
                    // waterlogging.
                    level.setBlock(pos, s, Block.UPDATE_ALL);
                    placed.add(pos.immutable());
                }
            }
        }
        // connect the new blocks to each other once all of them are placed
        for (BlockPos pos : placed) {
            BlockState s = level.getBlockState(pos);
            BlockState linked = Block.updateFromNeighbourShapes(s, level, pos);
            if (linked != s) {
                // Neighbour notifications were already sent by the first placement, so only
                // clients are updated here.
                level.setBlock(pos, linked, Block.UPDATE_CLIENTS);
            }
        }
    }

    /** Opens the cell: bars and roof are removed. */
    static void remove(ServerLevel level, BlockPos c) {
        for (BlockPos pos : BlockPos.betweenClosed(
                c.offset(-1, 0, -1), c.offset(1, 2, 1))) {
            BlockState s = level.getBlockState(pos);
            // Only this mod's cage blocks are removed. Anything else inside the 3x3x3 box stays.
            if (!s.is(ModBlocks.CAGE_BARS) && !s.is(ModBlocks.CAGE_ROOF)) continue;
            // A waterlogged bar leaves its water behind when removed.
            level.removeBlock(pos, false);
        }
        // The sound plays even when no cage block was found.
        level.playSound(null, c, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 1.0f, 0.8f);
    }

    static void register(MinecraftServer server, BlockPos pos, UUID pet, UUID owner, int guards) {
        List<Cage> l = new ArrayList<>(all(server));
        // There is no duplicate check, so a second call for the same pet adds another entry.
        l.add(new Cage(pos.immutable(), pet.toString(), owner.toString(), guards));
        save(server, l);
    }

    private static void setGuards(MinecraftServer server, String pet, IntUnaryOperator change) {
        List<Cage> l = new ArrayList<>(all(server));
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).pet().equals(pet)) {
                // Every entry for this pet is changed, not only the first.
                l.set(i, l.get(i).withGuards(change.applyAsInt(l.get(i).guards())));
            }
        }
        save(server, l);
    }

    static void setGuards(MinecraftServer server, UUID pet, int guards) {
        setGuards(server, pet.toString(), n -> guards);
    }

    /** Closes the rescue: zero the guard count, discard this cage's guards and open it. */
    static void close(MinecraftServer server, UUID pet) {
        if (of(server, pet) != null) setGuards(server, pet, 0);

        String tag = GUARD_TAG + pet;
        List<Entity> guards = new ArrayList<>();
        // Guards are collected first and discarded afterwards, so no entity list changes while it
        // is being iterated.
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                if (e.entityTags().contains(tag)) guards.add(e);
            }
        }
        guards.forEach(Entity::discard);
        // The cage only opens now if its chunk is loaded. Otherwise it stays listed with zero
        // guards until a later tick.
        tick(server);
    }

    /**
     * A guard died; counts its cage down and opens it after the last one.
     */
    static void guardDied(MinecraftServer server, Entity guard) {
        // Only the first guard tag is used. A malformed one ends the method without looking at
        // further tags.
        for (String t : guard.entityTags()) {
            if (!t.startsWith(GUARD_TAG)) continue;
            UUID pet;
            try {
                pet = UUID.fromString(t.substring(GUARD_TAG.length()));
            } catch (IllegalArgumentException ex) {
                return;
            }
            Cage c = of(server, pet);
            // An already zeroed cage is not counted down again, so a second death cannot send a
            // second message.
            if (c == null || c.guards() <= 0) {
                return;
            }
            setGuards(server, c.pet(), n -> n - 1);
            // `c` is the snapshot taken before the decrement, so 1 means this death emptied the
            // cage.
            if (c.guards() == 1) {
                opened(server, c);
                tick(server);
            }
            return;
        }
    }

    private static void opened(MinecraftServer server, Cage c) {
        ServerPlayer owner;
        try {
            // The empty default owner fails UUID parsing, so no message is sent.
            owner = server.getPlayerList().getPlayer(UUID.fromString(c.owner()));
        } catch (IllegalArgumentException ex) {
            return;
        }
        if (owner == null) return;

        Orders.Board b = owner.getAttached(Orders.BOARD);
        if (b == null) return;
        for (Orders.Order o : b.orders()) {
            // Only the first order naming this pet gets a message.
            if (!c.pet().equals(o.rescue().entity())) continue;
            PetManager.msg(owner, Component.translatable(
                    "msg.mcpets.rescue.cage_open", RescueOrders.petName(o.rescue())
            ).withStyle(ChatFormatting.GREEN));
            return;
        }
    }

    /**
     * Opens cages without guards left, or all of them on peaceful. Cages in
     * unloaded chunks persist and open as soon as their chunk is back.
     */
    static void tick(MinecraftServer server) {
        List<Cage> l = all(server);
        if (l.isEmpty()) return;
        // All cages are assumed to stand in the overworld.
        ServerLevel level = server.overworld();
        boolean peaceful = level.getDifficulty() == Difficulty.PEACEFUL;
        List<Cage> keep = new ArrayList<>();
        for (Cage c : l) {
            // An unloaded chunk keeps the cage even on peaceful, since the `||` binds last.
            if (c.guards() > 0 && !peaceful || !level.hasChunkAt(c.pos())) {
                keep.add(c);
                continue;
            }
            remove(level, c.pos());
            // The pet loses its invulnerability once freed.
            Entity pet = level.getEntity(UUID.fromString(c.pet()));
            if (pet != null) Compat.setInvulnerable(pet, false);
        }
        // The attachment is only rewritten when at least one cage opened.
        if (keep.size() != l.size()) save(server, keep);
    }

    /** A loaded guard whose cage is gone or open is discarded. */
    static void onLoad(Entity e, ServerLevel level) {
        if (!isGuard(e)) return;
        for (String t : e.entityTags()) {
            if (!t.startsWith(GUARD_TAG)) continue;
            Cage c;
            try {
                c = of(level.getServer(), UUID.fromString(t.substring(GUARD_TAG.length())));
            } catch (IllegalArgumentException ex) {
                return;
            }
            // Guards of an unknown or zeroed cage are removed. They were either not discarded by
            // close() or loaded after it.
            if (c == null || c.guards() <= 0) e.discard();
            return;
        }
    }
}
