// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity.layers;

public class EnderEyesLayer {
}
