/*
 * Draws an NPC's skirt on top of the parent player model. The constructor bakes a skirt part of
 * the given length and resolves the `<name>_skirt.png` texture. Each `submit`, skipped for
 * invisible entities, applies the parent's root and body transforms so the skirt follows the
 * body's pose, then submits the part with a cutout render type.
 */
package de.norteno.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/** Draws the skirt attached to the NPC model's body. */
public class GuildNpcSkirtLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
	private final ModelPart skirt;
	private final Identifier texture;

	public GuildNpcSkirtLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent, String name, int length) {
		super(parent);
		this.skirt = GuildNpcModel.skirt(length);
		this.texture = Identifier.fromNamespaceAndPath("mcpets",
				"textures/entity/guild/" + name + "_skirt.png");
	}

	@Override
	public void submit(PoseStack ps, SubmitNodeCollector collector, int light,
			AvatarRenderState state, float yRot, float xRot) {
		if (state.isInvisible) return;
		ps.pushPose();
		// Root first, then body: the body's pose is relative to the root, so reversing the order
		// would misplace the skirt.
		getParentModel().root().translateAndRotate(ps);
		getParentModel().body.translateAndRotate(ps);
		collector.submitModelPart(skirt, ps, RenderTypes.entityCutout(texture),
				light, OverlayTexture.NO_OVERLAY, null);
		// Pops the pose pushed above so later layers start from the unchanged matrix.
		ps.popPose();
	}
}
