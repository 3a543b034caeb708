// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item;

/** Marks a stack that a jukebox can play (a disc). */
public final class JukeboxPlayable {
}
