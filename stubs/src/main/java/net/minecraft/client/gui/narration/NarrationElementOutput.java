// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.gui.narration;

/** Where a widget tells its narration; nothing is narrated here. */
public interface NarrationElementOutput {
}
