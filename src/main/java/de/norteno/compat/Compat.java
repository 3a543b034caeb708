/*
 * Static helpers that each forward a single Minecraft API call, so the rest of the mod calls these
 * wrappers instead of the game classes directly. The one with a loop is the structure check, which
 * tests a position against every structure in a holder set. No state is held and the helpers have
 * no required call order.
 */
package de.norteno.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * Thin wrappers around Minecraft API calls used by the rest of the mod.
 */
public final class Compat {

    /**
     * Private so the class is never instantiated; it only holds static helpers.
     */
    private Compat() {}

    public static void drop(ServerPlayer player, ItemStack stack) {
        // Passes false as the boolean flag of the game's drop call, with the stack handed over
        // unchanged.
        player.drop(stack, false);
    }

    public static void swingMainHand(Mob mob) {
        // Always swings the main hand and passes true as the flag, so callers cannot pick the off
        // hand.
        mob.swing(InteractionHand.MAIN_HAND, true);
    }

    /** True if the position lies inside any structure of the given set. */
    public static boolean isInStructure(ServerLevel level, BlockPos pos, HolderSet<Structure> set) {
        // An empty set never enters the loop and falls through to false.
        for (Holder<Structure> h : set) {
            // Returns on the first structure whose start at this position is valid, so later set
            // members are not queried once one matches.
            if (level.structureManager().getStructureAt(pos, h.value()).isValid()) return true;
        }
        return false;
    }

    public static StructureStart structureStart(StructureManager manager, ChunkAccess chunk, Structure structure) {
        // The start is looked up by the section position at the bottom of the chunk, meaning one
        // start per structure per chunk.
        return manager.getStartForStructure(SectionPos.bottomOf(chunk), structure, chunk);
    }

    public static void setInvulnerable(Entity entity, boolean on) {
        entity.setInvulnerable(on);
    }

    public static boolean isInvulnerable(Entity entity) {
        return entity.isInvulnerable();
    }

    /** Returns the THIS_ENTITY context param, or null when absent. */
    public static Entity lootEntity(LootContext context) {
        // The optional lookup gives null instead of throwing when the loot context has no entity,
        // so callers must null-check.
        return context.getOptionalParameter(LootContextParams.THIS_ENTITY);
    }

    public static PushReaction immovable() {
        // BLOCK is the push reaction that stops pistons from moving the block.
        return PushReaction.BLOCK;
    }

    public static StructureTemplateManager templates(MinecraftServer server) {
        // Returns the server-wide template manager, not the per-level StructureManager used by the
        // helpers above.
        return server.getStructureManager();
    }
}
