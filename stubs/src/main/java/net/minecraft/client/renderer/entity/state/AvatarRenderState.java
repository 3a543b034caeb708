// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;

/** A player-shaped entity: its skin and whether its cape shows. */
public class AvatarRenderState extends LivingEntityRenderState {
	public PlayerSkin skin;
	public boolean showCape;
}
