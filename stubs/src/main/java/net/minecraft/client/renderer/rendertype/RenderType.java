// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** How geometry is drawn: a kind and its texture. */
public record RenderType(String name, Identifier texture) {
}
