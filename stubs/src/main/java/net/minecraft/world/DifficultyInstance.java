// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world;

/** The local difficulty handed to a mob's spawn setup. */
public class DifficultyInstance {
}
