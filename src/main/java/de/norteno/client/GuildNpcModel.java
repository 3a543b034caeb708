package de.norteno.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * Base model of every guild NPC: the plain player mesh, optionally worn
 * with a skirt of a given length.
 */
public class GuildNpcModel extends PlayerModel {
	/** Skirt height in pixels, 0 for none. */
	private final int skirt;

	public GuildNpcModel(ModelPart root, int skirt) {
		// false selects the wide-armed mesh.
		super(root, false);
		this.skirt = skirt;
	}

	/**
	 * Builds the skirt part: a box hanging from the hips, {@code skirt} pixels
	 * long, slightly inflated around the body.
	 */
	public static ModelPart skirt(int skirt) {
		var mesh = new MeshDefinition();
		// The box starts at y 12, where the legs meet the body, and is as wide and deep as the
		// torso. It is inflated only sideways and front to back, so its length stays exactly skirt
		// pixels.
		mesh.getRoot().addOrReplaceChild("skirt",
				CubeListBuilder.create().texOffs(0, 0).addBox(-4f, 12f, -2f, 8f, skirt, 4f,
						new CubeDeformation(0.5f, 0f, 0.75f)),
				PartPose.ZERO);
		return LayerDefinition.create(mesh, 32, 16).bakeRoot();
	}

	@Override
	public void setupAnim(AvatarRenderState state) {
		super.setupAnim(state);
		// the longer the skirt, the less the legs swing
		if (skirt > 0) {
			// A skirt of 1 keeps 70% of the leg swing; a skirt of 7 keeps only 10%.
			float f = Math.min(1f, 0.7f / skirt);
			rightLeg.xRot *= f;
			leftLeg.xRot *= f;
		}
	}
}
