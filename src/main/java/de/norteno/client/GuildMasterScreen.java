/*
 * Builds the guild master dialog from a server payload and lets the player found or join a guild,
 * rise in rank, or buy a sanctuary or banner. Every button sends a GUILD action whose string
 * argument names the request. `init` picks the widgets from the payload's state, and `update`
 * swaps in a fresh payload and rebuilds them. `extractRenderState` draws the background, title,
 * portrait and a text panel chosen by guild mode, membership and next rank, and enables the
 * promote button each frame.
 */
package de.norteno.client;

import de.norteno.ModItems;
import de.norteno.net.Network;
import de.norteno.pet.Guild;
import de.norteno.pet.GuildHall;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/** Guild master dialog: join or found a guild, rise in rank, buy a sanctuary or a banner. */
public class GuildMasterScreen extends Screen {
	/**
	 * Layout offsets are pixels relative to the dialog's top-left corner (`left`, `top`), which
	 * `init` centres in the window; W×H is the background's drawn size.
	 */
	private static final int W = 300, H = 206;
	private static final int TITLE_X = 72, TITLE_W = 198, TITLE_Y = 40;
	private static final int CLOSE_X = 273, CLOSE_Y = 17, CLOSE_W = 20, CLOSE_H = 19;
	private static final int PORTRAIT_X = 38, PORTRAIT_Y = 58, PORTRAIT = 40;
	private static final int MEDAL_X = 47, MEDAL_Y = 119, MEDAL = 22;
	private static final int PANEL_X = 99, PANEL_Y = 58, PANEL_W = 164, PANEL_BOTTOM = 132;
	private static final int SHOP_Y = 148;

	/**
	 * ARGB colours, all fully opaque.
	 */
	private static final int TEXT = 0xFFF0E6D2, MUTED = 0xFFB8A888, GOLD = 0xFFF0C850, GREEN = 0xFF7CCB5A;
	private static final int INK = 0xFF3A2410;

	private static final Identifier BACKGROUND = Identifier.fromNamespaceAndPath("mcpets", "textures/gui/guild/master_background.png");
	private static final Identifier CLOSE_GLOW = Identifier.fromNamespaceAndPath("mcpets", "textures/gui/seer/close_glow.png");
	private static final Identifier SKIN = Identifier.fromNamespaceAndPath("mcpets", "textures/entity/guild/guild_master.png");

	/**
	 * Replaced by `update`; every widget and every panel line is derived from it.
	 */
	private Network.GuildMasterPayload data;
	private int left, top;
	private EditBox nameBox;
	private CompButton promote;

	public GuildMasterScreen(Network.GuildMasterPayload data) {
		super(Component.translatable("entity.mcpets.guild_master"));
		this.data = data;
	}

	/**
	 * Keeps the typed guild name across a server refresh: `rebuildWidgets` reruns `init`, which
	 * replaces `nameBox` with a new empty box or null. If the new payload needs no box, the typed
	 * text is dropped.
	 */
	void update(Network.GuildMasterPayload p) {
		String typed = nameBox == null ? "" : nameBox.getValue();
		data = p;
		rebuildWidgets();
		if (nameBox != null) nameBox.setValue(typed);
	}

	/**
	 * Arguments sent: "join|" plus a trimmed name to found, "join|" to join, "promote",
	 * "buy|sanctuary" and "buy|banner".
	 */
	private static void send(String arg) {
		ClientPlayNetworking.send(new Network.ActionPayload(Network.ActionPayload.GUILD, arg));
	}

	/**
	 * Counts expedition marks in the local inventory, or 0 without a player; used both for the
	 * checklist and for enabling promote.
	 */
	private int marks() {
		return minecraft != null && minecraft.player != null
				? minecraft.player.getInventory().countItem(ModItems.EXPEDITION_MARK) : 0;
	}

	private boolean creative() {
		return minecraft != null && minecraft.player != null && minecraft.player.isCreative();
	}

	@Override
	protected void init() {
		// Centres the dialog, e.g. a 640-wide window gives left = (640 - 300) / 2 = 170.
		left = (width - W) / 2;
		top = (height - H) / 2;
		// Cleared because `init` runs again on every rebuild or resize, and the old widgets are
		// gone.
		nameBox = null;
		promote = null;
		// buttons sit 19 px above the panel's bottom edge
		int bottom = top + PANEL_BOTTOM - 19;
		// Non-members get a name box with a found button when the guild has no name, otherwise a
		// join button. Members with a next rank get promote, and anyone else gets no action
		// button.
		if (data.guildMode() && !data.member()) {
			if (data.guildName().isEmpty()) {
				nameBox = new EditBox(font, left + PANEL_X, bottom + 1, 98, 16,
						Component.translatable("gui.mcpets.guild.name_hint"));
				nameBox.setMaxLength(GuildHall.MAX_NAME);
				nameBox.setHint(Component.translatable("gui.mcpets.guild.name_hint").withStyle(ChatFormatting.DARK_GRAY));
				addRenderableWidget(nameBox);
				addRenderableWidget(new CompButton(left + PANEL_X + 102, bottom, 62,
						Component.translatable("gui.mcpets.guild.found"), CompButton.Kind.PRIMARY,
						b -> send("join|" + nameBox.getValue().trim())));
			} else {
				addRenderableWidget(new CompButton(left + PANEL_X, bottom, 100,
						Component.translatable("gui.mcpets.guild.join"), CompButton.Kind.PRIMARY, b -> send("join|")));
			}
		} else if (data.guildMode() && data.nextRank() >= 0) {
			// Right-aligned in the panel: x = left + 99 + 164 - 80, so its right edge meets the
			// panel's at left + 263.
			promote = new CompButton(left + PANEL_X + PANEL_W - 80, bottom, 80,
					Component.translatable("gui.mcpets.guild.promote"), CompButton.Kind.PRIMARY, b -> send("promote"));
			addRenderableWidget(promote);
		}
		int price = GuildHall.SANCTUARY_PRICE, bannerPrice = GuildHall.BANNER_PRICE;
		// The two shop buttons, 94 and 66 wide with a 4 px gap, span exactly the 164 px panel
		// width; they are added in every state.
		CompButton buy = new CompButton(left + PANEL_X, top + SHOP_Y, 94,
				Component.translatable("gui.mcpets.guild.buy_sanctuary", price), CompButton.Kind.NORMAL, b -> send("buy|sanctuary"));
		buy.setTooltip(Tooltip.create(Component.translatable("gui.mcpets.guild.buy_sanctuary_hint", price)));
		addRenderableWidget(buy);
		CompButton banner = new CompButton(left + PANEL_X + 98, top + SHOP_Y, 66,
				Component.translatable("gui.mcpets.guild.buy_banner", bannerPrice), CompButton.Kind.NORMAL, b -> send("buy|banner"));
		banner.setTooltip(Tooltip.create(Component.translatable("gui.mcpets.guild.buy_banner_hint",
				bannerPrice, Guild.Rank.byIndex(data.rank()).displayName())));
		addRenderableWidget(banner);
	}

	/**
	 * Same three conditions the checklist shows; creative mode waives the mark cost.
	 */
	private boolean ready() {
		return data.trainedHave() >= data.trainedNeed() && data.examDone()
				&& (creative() || marks() >= data.price());
	}

	/**
	 * Half-open rectangle test in dialog-relative coordinates.
	 */
	private boolean in(double mx, double my, int x, int y, int w, int h) {
		return mx >= left + x && mx < left + x + w && my >= top + y && my < top + y + h;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
		// Rechecked every frame because the inventory can change while the screen is open without
		// a new payload.
		if (promote != null) promote.active = ready();
		// UV 0..1 stretches the whole texture over the W×H area.
		g.blit(BACKGROUND, left, top, left + W, top + H, 0, 1, 0, 1);
		// The hover glow is drawn as a 14×16 inset inside the 20×19 close area.
		if (in(mouseX, mouseY, CLOSE_X, CLOSE_Y, CLOSE_W, CLOSE_H))
			g.blit(CLOSE_GLOW, left + CLOSE_X + 3, top + CLOSE_Y + 1, left + CLOSE_X + 17, top + CLOSE_Y + 17, 0, 1, 0, 1);

		Component guild = data.guildName().isEmpty()
				? Component.translatable("gui.mcpets.guild.unnamed")
				: Component.translatable("gui.mcpets.guild.named", data.guildName());
		guild = guild.copy().withStyle(ChatFormatting.BOLD);
		// Centred within the TITLE_W span using the bold text's width.
		ExpText.draw(g, guild, left + TITLE_X + (TITLE_W - ExpText.width(guild)) / 2, top + TITLE_Y, INK, false);

		// UV 0.125..0.25 on both axes is the face square (8..16 of 64) of a standard player skin.
		g.blit(SKIN, left + PORTRAIT_X, top + PORTRAIT_Y,
				left + PORTRAIT_X + PORTRAIT, top + PORTRAIT_Y + PORTRAIT, 0.125f, 0.25f, 0.125f, 0.25f);

		int y = top + PANEL_Y;
		if (!data.guildMode()) {
			lines(g, Component.translatable("gui.mcpets.guild.mode_off"), y, MUTED);
		} else if (!data.member()) {
			y = lines(g, Component.translatable("gui.mcpets.guild.join_info"), y, TEXT);
			if (data.guildName().isEmpty())
				lines(g, Component.translatable("gui.mcpets.guild.found_info"), y + 2, GOLD);
		} else {
			Guild.Rank rank = Guild.Rank.byIndex(data.rank());
			badge(g, rank, left + MEDAL_X, top + MEDAL_Y, MEDAL);
			if (in(mouseX, mouseY, MEDAL_X, MEDAL_Y, MEDAL, MEDAL))
				g.setTooltipForNextFrame(font, ExpText.wrapTooltip(java.util.List.of(rank.displayName()), ExpText.TOOLTIP_WIDTH), mouseX, mouseY);
			ExpText.draw(g, Component.translatable("gui.mcpets.retinue.rank", rank.displayName()).withStyle(ChatFormatting.BOLD),
					left + PANEL_X, y, GOLD, false);
			y += ExpText.lineHeight() + 3;
			if (data.nextRank() < 0) {
				lines(g, Component.translatable("gui.mcpets.guild.top"), y, GREEN);
			} else {
				Guild.Rank next = Guild.Rank.byIndex(data.nextRank());
				Component limit = next.limit < 0 ? Component.translatable("gui.mcpets.guild.no_limit")
						: Component.translatable("gui.mcpets.guild.limit", next.limit);
				// Returns the y below the wrapped text, plus a 2 px gap before the checklist.
				y = lines(g, Component.translatable("gui.mcpets.guild.next", next.displayName(), limit), y, TEXT) + 2;
				boolean marksOk = creative() || marks() >= data.price();
				y = check(g, marksOk, Component.translatable("gui.mcpets.guild.req_marks", data.price(), marks()), y);
				y = check(g, data.trainedHave() >= data.trainedNeed(),
						Component.translatable("gui.mcpets.guild.req_trained",
								data.trainedNeed(), data.trainedLevel(), data.trainedHave()), y);
				// The exam's translation key is built from the payload's exam id.
				check(g, data.examDone(), Component.translatable("gui.mcpets.guild.exam." + data.exam()), y);
			}
		}
		super.extractRenderState(g, mouseX, mouseY, a);
	}

	/**
	 * Picks the medal texture by the rank's ordinal, e.g. rank_0.png for the first rank.
	 */
	static void badge(GuiGraphicsExtractor g, Guild.Rank r, int x, int y, int size) {
		g.blit(Identifier.fromNamespaceAndPath("mcpets", "textures/gui/guild/rank_" + r.ordinal() + ".png"),
				x, y, x + size, y + size, 0, 1, 0, 1);
	}

	/**
	 * Wraps to the panel width and returns the y below the last line, so callers can stack blocks.
	 */
	private int lines(GuiGraphicsExtractor g, Component c, int y, int color) {
		for (FormattedCharSequence line : ExpText.split(c, PANEL_W)) {
			ExpText.draw(g, line, left + PANEL_X, y, color, false);
			y += ExpText.lineHeight();
		}
		return y;
	}

	private int check(GuiGraphicsExtractor g, boolean ok, Component c, int y) {
		// A tick prefix and green colour mark a met requirement; a bullet and the normal text
		// colour mark an unmet one.
		List<FormattedCharSequence> l = ExpText.split(Component.literal(ok ? "✔ " : "• ").append(c), PANEL_W);
		for (FormattedCharSequence line : l) {
			ExpText.draw(g, line, left + PANEL_X, y, ok ? GREEN : TEXT, false);
			y += ExpText.lineHeight();
		}
		// The extra pixel separates checklist items.
		return y + 1;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// The close button is painted into the background, so clicks on it are hit-tested by hand
		// here.
		if (in(event.x(), event.y(), CLOSE_X, CLOSE_Y, CLOSE_W, CLOSE_H)) {
			minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
			onClose();
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// While the name box has focus, keys go to it, so typing the inventory key's letter does
		// not close the screen; Escape still closes.
		if (nameBox != null && nameBox.isFocused() && !event.isEscape()) return super.keyPressed(event);
		if (event.isEscape() || minecraft.options.keyInventory.matches(event)) {
			onClose();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
