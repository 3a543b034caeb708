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
        // Mixin replaces this body; without it, the constructor is reached directly.
        try {
            var ctor = MapItemSavedData.class.getDeclaredConstructor(int.class, int.class, byte.class,
                    boolean.class, boolean.class, boolean.class, ResourceKey.class);
            ctor.setAccessible(true);
            return ctor.newInstance(x, z, scale, trackingPosition, unlimitedTracking, locked, dimension);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
