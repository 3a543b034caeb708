package de.norteno.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.norteno.ExpeditionLeader;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.npc.VillagerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * Gives an adult villager with the Expedition Leader profession a visible
 * travel kit — body and head parts only.
 * The parts hang off the villager's own {@link VillagerModel} bone
 * transforms, so they move with the body and head.
 */
public class LeaderGearLayer extends RenderLayer<VillagerRenderState, VillagerModel> {

    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("mcpets", "textures/entity/expedition_leader_gear.png");

    /**
     * Built lazily on first submit and cached in statics, so every layer instance shares them.
     * Mesh edits take effect only while these are still null.
     */
    private static ModelPart body;
    private static ModelPart head;

    public LeaderGearLayer(RenderLayerParent<VillagerRenderState, VillagerModel> parent) {
        super(parent);
    }

    /**
     * Body-hung gear (coordinates relative to the model root, in villager
     * model pixels): a compass on the robe front, a spyglass beside the arm,
     * a rolled-up map and a leather satchel at the back.
     */
    private static ModelPart bodyGear() {
        if (body == null) {
            MeshDefinition mesh = new MeshDefinition();
            // The compass box is deformed by -0.35 on each z face, so its depth of 1 px shrinks to
            // 0.3 and it lies flat against the robe face at z = -4.
            PartDefinition root = mesh.getRoot();
            // Compass on the robe's front (-Z face at z=-4)
            root.addOrReplaceChild("compass",
                    CubeListBuilder.create()
                            .texOffs(0, 0).addBox(-4.3f, 12.5f, -4.0f, 4.0f, 3.0f, 1.0f, new CubeDeformation(0f, 0f, -0.35f)),
                    PartPose.ZERO);
            // Spyglass hanging just outside the arm
            root.addOrReplaceChild("spyglass",
                    CubeListBuilder.create()
                            .texOffs(0, 6).addBox(-6.6f, 10.5f, -1.0f, 2.0f, 7.0f, 2.0f),
                    PartPose.ZERO);
            // Rolled-up map at the back, tilted
            root.addOrReplaceChild("map",
                    CubeListBuilder.create()
                            .texOffs(10, 0).addBox(-1.0f, -4.0f, -1.0f, 2.0f, 8.0f, 2.0f),
                    PartPose.offsetAndRotation(0.5f, 5.5f, 4.6f, 0.0f, 0.0f, 0.8f));
            // Leather satchel at the back
            root.addOrReplaceChild("satchel",
                    CubeListBuilder.create()
                            .texOffs(18, 0).addBox(-4.6f, 11.5f, 3.6f, 5.0f, 4.0f, 2.0f),
                    PartPose.ZERO);
            // All texOffs regions must fit this 32×32 texture. The feather reads from row 16 and
            // the body parts from rows 0..15.
            body = LayerDefinition.create(mesh, 32, 32).bakeRoot();
        }
        return body;
    }

    /** Feather at the side of the hat, tilted. */
    private static ModelPart headGear() {
        if (head == null) {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.getRoot();
            // The feather is tilted about -0.35 rad (20°) on x and 0.15 rad (9°) on z, and is
            // offset to the hat's side at x 4.7.
            root.addOrReplaceChild("feather",
                    CubeListBuilder.create()
                            .texOffs(0, 16).addBox(0.0f, -6.0f, -1.5f, 0.3f, 6.0f, 3.0f),
                    PartPose.offsetAndRotation(4.7f, -7.5f, 0.5f, -0.35f, 0.0f, 0.15f));
            head = LayerDefinition.create(mesh, 32, 32).bakeRoot();
        }
        return head;
    }

    @Override
    public void submit(PoseStack pm, SubmitNodeCollector collector, int packedLight,
                       VillagerRenderState state, float yRot, float xRot) {
        // Babies are skipped because the offsets are in adult model pixels. Without the null
        // check, profession() would fail.
        if (state.isBaby || state.villagerData == null
                || !state.villagerData.profession().is(ExpeditionLeader.LEADER)) {
            return;
        }
        RenderType type = RenderTypes.entityCutout(TEXTURE);
        pm.pushPose();
        // Body-carried gear follows the root bone...
        getParentModel().root().translateAndRotate(pm);
        collector.submitModelPart(bodyGear(), pm, type, packedLight, OverlayTexture.NO_OVERLAY, null);
        // ...head-carried gear needs the head transform pushed on top.
        getParentModel().getHead().translateAndRotate(pm);
        collector.submitModelPart(headGear(), pm, type, packedLight, OverlayTexture.NO_OVERLAY, null);
        // Popping restores the stack so later layers see neither the root nor the head transform.
        pm.popPose();
    }
}
