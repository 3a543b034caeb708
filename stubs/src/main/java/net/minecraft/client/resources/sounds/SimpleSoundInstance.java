// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

/** A sound to play once: which sound, at what pitch. */
public record SimpleSoundInstance(Holder<SoundEvent> sound, float pitch) {
	public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
		return new SimpleSoundInstance(sound, pitch);
	}
}
