/*
 * Records the three potion slots before a brewing stand brews, then hands both that snapshot and
 * the resulting stacks to BrewTracker afterwards.
 */
package de.norteno.mixin;

import de.norteno.pet.BrewTracker;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hält die drei Trankslots vor dem Brauen fest und meldet danach das Ergebnis an BrewTracker. */
@Mixin(BrewingStandBlockEntity.class)
public class BrewingStandBrewMixin {
    /**
     * A ThreadLocal carries the snapshot from the HEAD injection to the RETURN injection of the
     * same static doBrew call, without adding a field to the block entity.
     */
    private static final ThreadLocal<String[]> BEFORE = new ThreadLocal<>();

    @Inject(method = "doBrew", at = @At("HEAD"))
    private static void mcpets$before(Level level, BlockPos pos, NonNullList<ItemStack> items,
                                      CallbackInfo ci) {
        BEFORE.set(BrewTracker.snapshot(
                items.get(0), items.get(1), items.get(2)));
    }

    @Inject(method = "doBrew", at = @At("RETURN"))
    private static void mcpets$after(Level level, BlockPos pos, NonNullList<ItemStack> items,
                                     CallbackInfo ci) {
        BrewTracker.brewed(level, pos, BEFORE.get(),
                items.get(0), items.get(1), items.get(2));
        // Cleared after each brew so a stale snapshot is not left on the thread or picked up by a
        // later call.
        BEFORE.remove();
    }
}
