// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.model.npc;

import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;

/** The villager model. */
public class VillagerModel extends EntityModel<VillagerRenderState> {
	private final ModelPart head = new ModelPart(Map.of());

	public VillagerModel(ModelPart root) {
		super(root);
	}

	public ModelPart getHead() {
		return head;
	}
}
