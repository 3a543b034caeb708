package de.norteno.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.norteno.GuildNpc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.ClientAsset;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Renders the guild NPCs with the wide player mesh, an optional skirt layer
 * and a speech bubble. The skins are loaded from the mod's own files under
 * {@code textures/entity/guild/}.
 */
public class GuildNpcRenderer extends HumanoidMobRenderer<GuildNpc, AvatarRenderState, PlayerModel> {
	/** Render state carrying the NPC's current speech line. */
	public static class State extends AvatarRenderState {
		public Component speech;
	}

	private static final int BUBBLE = 0xFFF3E9D2;
	private static final int INK = 0xFF3B2A1A;
	private static final int WRAP = 130;
	private static final int MARGIN = 6;
	/**
	 * Packed light with block and sky light both at 15, so the bubble ignores world lighting.
	 */
	private static final int FULL_BRIGHT = 15728880;

	private final Identifier texture;
	private final PlayerSkin skin;

	/** @param skirt the skirt's length in pixels, 0 for none */
	public GuildNpcRenderer(EntityRendererProvider.Context ctx, String name, int skirt) {
		super(ctx, new GuildNpcModel(ctx.bakeLayer(ModelLayers.PLAYER), skirt), 0.5f);
		// The skirt layer exists only for a positive length, matching the model's leg damping.
		if (skirt > 0) addLayer(new GuildNpcSkirtLayer(this, name, skirt));
		this.texture = Identifier.fromNamespaceAndPath("mcpets", "textures/entity/guild/" + name + ".png");
		// Insecure on purpose: the skins come straight from the mod's own resources.
		this.skin = PlayerSkin.insecure(
				new ClientAsset.ResourceTexture(
						Identifier.fromNamespaceAndPath("mcpets", "entity/guild/" + name),
						this.texture),
				null, null, PlayerModelType.WIDE);
	}

	@Override
	public AvatarRenderState createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(GuildNpc entity, AvatarRenderState state, float partialTicks) {
		super.extractRenderState(entity, state, partialTicks);
		// always the NPC's own skin, never a cape
		state.skin = skin;
		state.showCape = false;
		if (state instanceof State s) {
			String key = entity.speech();
			// speech is only shown within 24 blocks of the camera
			s.speech = key.isEmpty() || state.distanceToCameraSq > 24.0 * 24.0
					? null : Component.translatable(key);
		}
	}

	@Override
	public void submit(AvatarRenderState state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
		super.submit(state, pose, nodes, camera);
		if (state instanceof State s && s.speech != null)
			submitSpeech(s, s.speech, pose, nodes, camera);
	}

	/**
	 * The speech bubble above the NPC's head, facing the camera. The text is
	 * wrapped, then every line is padded with spaces to the same box width so
	 * the bubble's background forms one even block; a small arrow below
	 * points at the speaker.
	 */
	private void submitSpeech(State state, Component speech, PoseStack pose,
			SubmitNodeCollector nodes, CameraRenderState camera) {
		Font font = Minecraft.getInstance().font;
		List<FormattedCharSequence> lines = font.split(speech, WRAP);
		// Returns before pushPose so the pose stack stays balanced.
		if (lines.isEmpty()) return;
		int widest = 0;
		for (FormattedCharSequence l : lines) widest = Math.max(widest, font.width(l));
		int space = font.width(" ");
		int bold = font.width(Component.literal(" ").withStyle(ChatFormatting.BOLD));
		// Adds three spaces of slack beyond the margins. For example, widest 100, space 4 and bold
		// 5 give a box of 127, so a 100 px line gets 27 px of padding.
		int box = widest + MARGIN * 2 + 3 * Math.max(space, bold);
		pose.pushPose();
		pose.translate(0f, state.boundingBoxHeight + 0.3f, 0f);
		// Rotating both the pose and the normal by the camera orientation keeps the bubble facing
		// the viewer.
		pose.last().pose().rotate(camera.orientation);
		pose.last().normal().rotate(camera.orientation);
		// y is negated because text y grows downward; 0.025 maps font pixels to world units.
		pose.scale(0.025f, -0.025f, 0.025f);
		int n = lines.size();
		float bottom = -8f;
		List<FormattedCharSequence> padded = new java.util.ArrayList<>(n);
		for (FormattedCharSequence l : lines) padded.add(pad(l, box - font.width(l), space, bold));
		for (int i = 0; i < n; i++) {
			FormattedCharSequence p = padded.get(i);
			// Lines stack upward from the tail: the last line sits at y -17 and each earlier one
			// 10 higher.
			float y = bottom - 9f - (n - 1 - i) * 10f;
			nodes.submitText(pose, -font.width(p) / 2f, y, p, false,
					Font.DisplayMode.NORMAL, FULL_BRIGHT, INK, BUBBLE, 0);
		}
		FormattedCharSequence tail = Component.literal("▼").getVisualOrderText();
		// The arrow is drawn in the bubble colour with no background, so it reads as part of the
		// bubble.
		nodes.submitText(pose, -font.width(tail) / 2f, bottom - 2f, tail, false,
				Font.DisplayMode.NORMAL, FULL_BRIGHT, BUBBLE, 0, 0);
		pose.popPose();
	}

	/**
	 * Pads one line by {@code extra} pixels, split evenly on both sides. Bold
	 * spaces are mixed in until the rest divides by the plain space width, so
	 * the padding hits the wanted width exactly where possible.
	 */
	private static FormattedCharSequence pad(FormattedCharSequence line, int extra, int space, int bold) {
		int boldCount = 0;
		// The guard avoids dividing by zero, and equal widths would make mixing pointless.
		if (bold != space && space > 0) {
			while (boldCount * bold <= extra && (extra - boldCount * bold) % space != 0) boldCount++;
			// No bold count fits, so plain spaces alone are used and fall short by less than one
			// space.
			if (boldCount * bold > extra) boldCount = 0;
		}
		int plainCount = space > 0 ? Math.max(0, (extra - boldCount * bold) / space) : 0;
		// Odd counts put the extra space on the right.
		int boldLeft = boldCount / 2;
		int plainLeft = plainCount / 2;
		return FormattedCharSequence.composite(
				spaces(plainLeft, boldLeft), line,
				spaces(plainCount - plainLeft, boldCount - boldLeft));
	}

	private static FormattedCharSequence spaces(int plain, int bold) {
		return FormattedCharSequence.composite(
				Component.literal(" ".repeat(plain)).getVisualOrderText(),
				Component.literal(" ".repeat(bold))
						.withStyle(Style.EMPTY.withBold(true)).getVisualOrderText());
	}

	@Override
	public Identifier getTextureLocation(AvatarRenderState state) {
		return texture;
	}
}
