// Stand-in for Fabric API (not served here): only the members this mod calls.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/**
 * A registered attachment type. codec is null for a non-persistent type; initializer may be null.
 * The host saves persistent types through their codec and copies copyOnDeath ones to the respawned player.
 */
public record AttachmentType<A>(Identifier identifier, Codec<A> codec, Supplier<A> initializer, boolean copyOnDeath) {
	public boolean persistent() {
		return codec != null;
	}
}
