// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

/** A player's look: body texture, optional cape and elytra textures, arm model. */
public record PlayerSkin(ClientAsset.ResourceTexture body, ClientAsset.ResourceTexture cape,
		ClientAsset.ResourceTexture elytra, PlayerModelType model, boolean secure) {
	public static PlayerSkin insecure(ClientAsset.ResourceTexture body, ClientAsset.ResourceTexture cape,
			ClientAsset.ResourceTexture elytra, PlayerModelType model) {
		return new PlayerSkin(body, cape, elytra, model, false);
	}
}
