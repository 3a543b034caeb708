// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

/** Plays sounds; nothing is heard here. */
public class SoundManager {
	public void play(SimpleSoundInstance sound) {
	}
}
