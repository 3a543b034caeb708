package de.norteno.mixin;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(MapItemSavedData.class)
public interface MapItemSavedDataAccess {
    /**
     * The private constructor of the map data: centre, scale, tracking position, unlimited tracking,
     * locked and dimension.
     */
    @Invoker("<init>")
    static MapItemSavedData mcpets$create(int x, int z, byte scale, boolean trackingPosition,
                                          boolean unlimitedTracking, boolean locked,
                                          ResourceKey<Level> dimension) {
        throw new AssertionError();
    }
}
