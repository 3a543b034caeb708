package de.norteno.mixin;

import de.norteno.pet.PlacedBlocks;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Remembers blocks that players place, so mining them again counts only as self-mined. */
@Mixin(BlockItem.class)
public class BlockPlaceMixin {
    @Inject(method = "place", at = @At("RETURN"))
    private void mcpets$markPlaced(BlockPlaceContext ctx, CallbackInfoReturnable<InteractionResult> cir) {
        // Only a placement that went through, by a player, is marked.
        if (cir.getReturnValue().consumesAction() && ctx.getPlayer() instanceof ServerPlayer) {
            PlacedBlocks.mark(ctx.getLevel(), ctx.getClickedPos());
        }
    }
}
