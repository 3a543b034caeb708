// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.model.player;

import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/** The player-shaped model (slim or wide arms). */
public class PlayerModel extends EntityModel<AvatarRenderState> {
	public final ModelPart body = new ModelPart(Map.of());
	public final ModelPart rightLeg = new ModelPart(Map.of());
	public final ModelPart leftLeg = new ModelPart(Map.of());
	private final boolean slim;

	public PlayerModel(ModelPart root, boolean slim) {
		super(root);
		this.slim = slim;
	}
}
