// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.sounds;

public enum SoundSource {
	BLOCKS, NEUTRAL, PLAYERS
}
