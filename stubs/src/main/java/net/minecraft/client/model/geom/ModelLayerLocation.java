// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** Names one baked model layer. */
public record ModelLayerLocation(Identifier model, String layer) {
}
