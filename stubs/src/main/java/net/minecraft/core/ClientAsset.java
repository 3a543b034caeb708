// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

/** An asset the client loads. */
public interface ClientAsset {
	/** A texture from the resources: its asset id and the texture file. */
	record ResourceTexture(Identifier id, Identifier texturePath) implements ClientAsset {
	}
}
