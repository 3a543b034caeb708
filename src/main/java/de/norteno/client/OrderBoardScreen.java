/*
 * Draws the order board from the client's copy of the orders in ClientPetState and sends the
 * player's button presses to the server as action payloads. init centres the board and runs layout
 * to place one slip rectangle per order in the notes list, which runs parallel to the order list.
 * It then adds reroll and deliver buttons whose positions come from those rectangles.
 * extractRenderState draws the board, the timer and each slip, either as an item order with its
 * reward and progress bar or as a rescue poster. It shows a slip tooltip only when no button is
 * hovered. Slips and buttons reflect the list as it was at init, so rebuild reruns init to pick up
 * a changed list.
 */
package de.norteno.client;

import de.norteno.net.Network;
import de.norteno.pet.Orders;
import de.norteno.pet.RescueOrders;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The order board: item orders to deliver for marks and emeralds, and rescue notices for lost animals.
 */
public class OrderBoardScreen extends Screen {

	/**
	 * Board size in GUI pixels; init centres this rectangle and the background is stretched over
	 * it.
	 */
	private static final int W = 416, H = 262;
	/**
	 * Offset of the cork area inside the board; every slip position in layout is measured from it.
	 */
	private static final int CORK_X = 30, CORK_Y = 37;
	private static final int PLAQUE_CX = 207, PLAQUE_Y = 12;           // title plaque
	private static final int TIMER_X = 314, TIMER_Y = 13;              // gold hourglass cell
	private static final int CLOSE_X = 392, CLOSE_Y = 5, CLOSE_W = 21, CLOSE_H = 20;
	/**
	 * Texture for the close button; the other button faces are resolved by name through tex.
	 */
	private static final Identifier BTN_CLOSE = Identifier.fromNamespaceAndPath("mcpets", "textures/gui/orders/close.png");

	// note box sizes per tier
	private static final int SMALL_H = 88;
	private static final int EASY_W = 78, MEDIUM_W = 84;
	private static final int HARD_W = 163, HARD_H = 180;

	private static final int INK = 0xFF3A2814, MUTED = 0xFF6E5A40, GOLD = 0xFFF0C850;
	private static final int PLATE = 0xFFF0E6D2, GREEN = 0xFF3E7A26;

	/**
	 * Indexed by the clamped tier, so it holds one colour per tier from easy to hard.
	 */
	private static final ChatFormatting[] TIER_TEXT =
			{ChatFormatting.DARK_GREEN, ChatFormatting.BLUE, ChatFormatting.DARK_PURPLE};
	/**
	 * Tier suffixes for texture names, such as note_ plus a suffix and fill_ plus a suffix, also
	 * indexed by the clamped tier.
	 */
	private static final String[] TIER = {"easy", "medium", "hard"};

	/**
	 * Top-left corner of the centred board, recomputed on every init.
	 */
	private int left, top;
	/**
	 * Entry i belongs to order i, so this list stays in step with orders() only until the order
	 * list changes.
	 */
	private final List<int[]> notes = new ArrayList<>();     // {x, y, w, h} per slip, built in layout()

	public OrderBoardScreen() {
		super(Component.translatable("block.mcpets.order_board"));
	}

	private static Identifier tex(String name) {
		return Identifier.fromNamespaceAndPath("mcpets", "textures/gui/orders/" + name + ".png");
	}

	/**
	 * Every read goes to the shared client state, so the list can differ from the one the current
	 * slips and buttons were built from.
	 */
	private static List<Network.OrderEntry> orders() {
		return ClientPetState.orders;
	}

	private static ItemStack stack(Network.OrderEntry o) {
		// The order names its item by identifier string; the stack is rebuilt on each call, once
		// for every draw and tooltip.
		return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(o.item())));
	}

	private static int tier(Network.OrderEntry o) {
		// Clamps a tier from the network to 0..Orders.HARD so it can index TIER and TIER_TEXT; for
		// example -1 becomes 0.
		return Math.max(0, Math.min(Orders.HARD, o.tier()));
	}

	/** Where each slip goes. Easy and medium slips stack in two columns that start on the same line;
	 *  hard ones get a column of their own. */
	private void layout() {
		// Cleared first because init runs again on resize and rebuild.
		notes.clear();
		int easy = 0, medium = 0;
		for (Network.OrderEntry o : orders()) {
			int t = tier(o);
			// Each easy slip moves down by its height plus a 6 px gap; the third easy slip (easy =
			// 2) lands at top + 37 + 4 + 2 * 94 = top + 229.
			if (t == Orders.EASY)        notes.add(new int[]{left + CORK_X + 8,   top + CORK_Y + 4 + easy++ * (SMALL_H + 6), EASY_W, SMALL_H});
			else if (t == Orders.MEDIUM) notes.add(new int[]{left + CORK_X + 94,  top + CORK_Y + 4 + medium++ * (SMALL_H + 6), MEDIUM_W, SMALL_H});
			else             notes.add(new int[]{left + CORK_X + 186, top + CORK_Y + 6, HARD_W, HARD_H});
		}
	}

	@Override
	protected void init() {
		// Integer division centres the board; on a 900 by 500 screen this gives left 242 and top
		// 119.
		left = (width - W) / 2;
		top = (height - H) / 2;
		// Must run before the loop below, which reads notes.get(i) for every order.
		layout();
		addRenderableWidget(new ExpButton(left + CLOSE_X, top + CLOSE_Y, CLOSE_W, CLOSE_H,
				Component.translatable("gui.cancel"), ExpButton.Style.GHOST, b -> onClose()).image(BTN_CLOSE));
		List<Network.OrderEntry> l = orders();
		for (int i = 0; i < l.size(); i++) {
			Network.OrderEntry o = l.get(i);
			int[] n = notes.get(i);
			boolean big = tier(o) == Orders.HARD;
			// A lambda can't capture the loop variable, so the index is copied into an effectively
			// final local.
			int index = i;
			// The deliver button's width scales with its height: 12 gives round(31.625) = 32 and
			// 16 gives round(42.17) = 42.
			int bh = big ? 16 : 12, bw = Math.round(bh * 253 / 96f);
			int by = n[1] + n[3] - (big ? 40 : 18), bx = n[0] + (big ? 30 : 8);
			ImageButton reroll = new ImageButton(bx, by, bh, bh, "dice", Component.empty(),
					b -> send(Network.ActionPayload.ORDER_REROLL, index));
			ImageButton deliver = new ImageButton(bx + bh + 3, by, bw, bh, "deliver",
					Component.translatable("gui.mcpets.orders.deliver"), b -> send(Network.ActionPayload.ORDER_DELIVER, index));
			if (o.rescue()) {
				// Rescue notices at FAILED or beyond get no buttons at all.
				if (o.state() >= RescueOrders.FAILED) continue;
				// Centre the button row on the poster; the dice is part of the row only while the notice is offered.
				int[] r = posterRect(n[0], n[1], n[2], n[3], big);
				// Width of the visible row: the deliver-style button, plus the dice and a 3 px gap
				// only while offered.
				int group = (o.state() == RescueOrders.OFFERED ? bh + 3 : 0) + bw;
				by = r[1] + r[3] - (big ? 28 : 16);
				// When the dice is hidden, bx moves left by a dice width and a gap so the action
				// button, placed at bx + bh + 3, starts the centred row. On a small slip with a 72
				// px poster, offered gives bx = r0 + 12 and the action at r0 + 27; otherwise bx =
				// r0 + 5 and the action at r0 + 20.
				bx = r[0] + (r[2] - group) / 2 - (o.state() == RescueOrders.OFFERED ? 0 : bh + 3);
				reroll.setPosition(bx, by);
				ImageButton act = new ImageButton(bx + bh + 3, by, bw, bh, "deliver",
						Component.translatable(o.state() == RescueOrders.OFFERED ? "gui.mcpets.rescue.accept" : "gui.mcpets.rescue.map"),
						b -> send(Network.ActionPayload.ORDER_DELIVER, index));
				act.setTooltip(Tooltip.create(Component.translatable(
						o.state() == RescueOrders.OFFERED ? "gui.mcpets.rescue.accept_hint" : "gui.mcpets.rescue.map_hint")));
				addRenderableWidget(act);
				if (o.state() == RescueOrders.OFFERED) {
					// The reroll flag is one value for the whole board, not per order, so one
					// reroll greys out every dice.
					reroll.active = !ClientPetState.ordersRerolled;
					reroll.setTooltip(Tooltip.create(Component.translatable("gui.mcpets.orders.reroll").withStyle(ChatFormatting.GOLD)
							.append("\n").append(Component.translatable(ClientPetState.ordersRerolled
									? "gui.mcpets.orders.reroll_used" : "gui.mcpets.orders.reroll_hint").withStyle(ChatFormatting.GRAY))));
					addRenderableWidget(reroll);
				}
				// Rescue notices skip the item-order buttons below; the preset reroll and deliver
				// buttons built above are dropped unused.
				continue;
			}
			// Counts matching items across the player's inventory; with no player the count is 0
			// and deliver stays disabled.
			int have = minecraft.player == null ? 0 : minecraft.player.getInventory().countItem(stack(o).getItem());
			deliver.active = !o.done() && have > 0;
			MutableComponent tip = Component.translatable("gui.mcpets.orders.progress", o.delivered(), o.count()).withStyle(ChatFormatting.GRAY);
			tip.append("\n").append(o.done() ? Component.translatable("gui.mcpets.orders.done")
					: have > 0 ? Component.translatable("gui.mcpets.orders.deliver_hint",
							Math.min(have, o.count() - o.delivered()), stack(o).getHoverName())
					: Component.translatable("gui.mcpets.orders.missing", stack(o).getHoverName()));
			deliver.setTooltip(Tooltip.create(tip));
			// A reroll is allowed only before anything has been delivered on this order and while
			// the board's reroll is unused.
			reroll.active = !o.done() && o.delivered() == 0 && !ClientPetState.ordersRerolled;
			reroll.setTooltip(Tooltip.create(Component.translatable("gui.mcpets.orders.reroll").withStyle(ChatFormatting.GOLD)
					.append("\n").append(Component.translatable(ClientPetState.ordersRerolled ? "gui.mcpets.orders.reroll_used"
							: o.delivered() > 0 ? "gui.mcpets.orders.reroll_started" : "gui.mcpets.orders.reroll_hint").withStyle(ChatFormatting.GRAY))));
			// Finished orders get no buttons; their slip shows the stamp instead.
			if (!o.done()) {
				addRenderableWidget(reroll);
				addRenderableWidget(deliver);
			}
		}
	}

	private static void send(int action, int orderIndex) {
		// The order is named by its position in the client list, sent as a string, so the server
		// is expected to read the same list order.
		ClientPlayNetworking.send(new Network.ActionPayload(action, Integer.toString(orderIndex)));
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
		// Dims the game behind the board before the board is drawn.
		g.fill(0, 0, width, height, 0x90000000);
		g.blit(tex("background"), left, top, left + W, top + H, 0f, 1f, 0f, 1f);

		// The board is named on the wood.
		Component title = this.title.copy().withStyle(ChatFormatting.BOLD);
		// Centred on the plaque's x by subtracting half the bold title's width.
		g.text(font, title, left + PLAQUE_CX - font.width(title) / 2, top + PLAQUE_Y, 0xFF3A2410, false);

		// Gold hourglass and the time left until the next change
		g.blit(tex("hourglass"), left + TIMER_X, top + TIMER_Y - 1, left + TIMER_X + 8, top + TIMER_Y + 10, 0f, 1f, 0f, 1f);
		// The remaining seconds are formatted by ExpeditionScreen.clock and drawn right of the
		// hourglass.
		ExpText.draw(g, ExpeditionScreen.clock(ClientPetState.ordersSecondsLeft()), left + TIMER_X + 12, top + TIMER_Y + 2, PLATE, true);

		List<Network.OrderEntry> l = orders();
		if (l.isEmpty()) {
			ExpText.centered(g, Component.translatable("gui.mcpets.orders.empty"), left + W / 2, top + H / 2, PLATE);
		}

		Network.OrderEntry hovered = null;
		// Bounded by both lists so a changed order list between init and rendering can't index
		// past notes.
		for (int i = 0; i < l.size() && i < notes.size(); i++) {
			Network.OrderEntry o = l.get(i);
			int[] n = notes.get(i);
			drawNote(g, o, n[0], n[1], n[2], n[3]);
			if (mouseX >= n[0] && mouseX < n[0] + n[2] && mouseY >= n[1] && mouseY < n[1] + n[3]) {
				// Later slips win when rectangles overlap, matching the draw order where they end
				// up on top.
				hovered = o;
			}
		}

		// the slip tooltip is set after the widgets, and only when no button is hovered
		super.extractRenderState(g, mouseX, mouseY, partial);

		// Uses the widget list after super has drawn the widgets, so a button's own tooltip takes
		// priority over the slip's.
		if (hovered != null && children().stream().noneMatch(c -> c instanceof AbstractButton b && b.isHovered())) {
			g.setTooltipForNextFrame(font, ExpText.wrapTooltip(noteTip(hovered), ExpText.TOOLTIP_WIDTH), mouseX, mouseY);
		}
	}

	private void drawNote(GuiGraphicsExtractor g, Network.OrderEntry o, int x, int y, int w, int h) {
		int t = tier(o);
		boolean big = t == Orders.HARD;
		// The inset feeds inner, the text wrap width, and the bar width below.
		int pad = big ? 26 : 8;      // Hard slips are wider and get a deeper inset
		int inner = w - 2 * pad;

		if (!o.rescue()) {
			// TIER[t] picks the note texture; rescue notices draw their own poster instead.
			g.blit(tex("note_" + TIER[t]), x, y, x + w, y + h, 0f, 1f, 0f, 1f);
		}

		if (o.rescue()) {
			drawRescue(g, o, x, y, w, h, big);
			return;
		}

		ItemStack s = stack(o);
		int iy = y + (big ? 30 : 13);
		if (big) {
			g.pose().pushMatrix();
			g.pose().translate(x + pad, iy);
			// Hard slips show the item at double size, 32 px, by scaling the pose rather than the
			// item call.
			g.pose().scale(2f, 2f);
			g.fakeItem(s, 0, 0);
			g.pose().popMatrix();
		} else {
			g.fakeItem(s, x + pad, iy);
		}
		int iconW = big ? 32 : 16;
		Component count = Component.literal(o.count() + "×").withStyle(ChatFormatting.BOLD);
		// Places the count next to the icon, roughly centred on its height for both the 16 and 32
		// px icon.
		g.text(font, count, x + pad + iconW + 3, iy + iconW / 2 - 4, INK, false);

		// the item name wraps, and the area line follows it
		int ty = iy + iconW + 3;
		List<FormattedCharSequence> lines = new ArrayList<>(ExpText.split(s.getHoverName().copy().withStyle(TIER_TEXT[t]), inner));
		if (!o.area().isEmpty()) {
			lines.addAll(ExpText.split(Component.translatable("gui.mcpets.orders.from",
					Component.translatable("expedition.mcpets." + o.area())), inner));
		}
		// Text past two lines on small slips, or six on hard ones, is cut off.
		for (int k = 0, maxLines = big ? 6 : 2; k < Math.min(maxLines, lines.size()); k++) {
			ExpText.draw(g, lines.get(k), x + pad, ty, INK, false);
			ty += ExpText.lineHeight();
		}

		// Reward, above the progress bar
		int ry = y + h - (big ? 70 : 38), rx = x + pad;
		g.blit(Identifier.fromNamespaceAndPath("mcpets", "textures/item/expedition_mark.png"), rx, ry, rx + 9, ry + 9, 0f, 1f, 0f, 1f);
		Component marks = Component.literal("×" + o.marks());
		ExpText.draw(g, marks, rx + 11, ry + 2, INK, false);
		// Advances past the mark icon, its text and a 5 px gap before the emerald.
		rx += 11 + ExpText.width(marks) + 5;
		g.pose().pushMatrix();
		g.pose().translate(rx, ry);
		// 16 px item times 0.5625 is 9 px, the same size as the mark icon.
		g.pose().scale(0.5625f, 0.5625f);
		g.fakeItem(new ItemStack(Items.EMERALD), 0, 0);
		g.pose().popMatrix();
		Component ems = Component.literal("×" + o.emeralds());
		ExpText.draw(g, ems, rx + 11, ry + 2, INK, false);
		if (big) {
			ExpText.draw(g, Component.literal(o.delivered() + "/" + o.count()),
					rx + 11 + ExpText.width(ems) + 8, ry + 2, MUTED, false);
		}

		// progress bar; taller on hard slips, and shortened on medium and hard ones
		int bx = x + pad, bw = big ? inner - 40 : (t == Orders.MEDIUM ? inner - 16 : inner), bh = big ? 7 : 5;
		int byy = ry + (big ? 15 : 11);
		g.blit(tex("bar"), bx, byy, bx + bw, byy + bh, 0f, 1f, 0f, 1f);
		// max(1, count) avoids dividing by zero on an order with a count of 0, and min keeps
		// overdelivery at a full bar.
		double f = Math.min(1.0, o.delivered() / (double) Math.max(1, o.count()));
		// The fill is drawn inside the bar's frame rather than over it.
		int ix = bx + Math.max(1, Math.round(bw * 0.025f)), iw = bw - 2 * (ix - bx);
		int fw = (int) Math.round(iw * f);
		// A 5 px bar gets a 1 px inset and ih = 3; a 7 px bar gets round(1.89) = 2 and also ih =
		// 3.
		int iyb = byy + Math.max(1, Math.round(bh * 0.27f)), ih = Math.max(1, bh - 2 * (iyb - byy));
		// With 8 of 16 delivered on a 58 px fill, fw is 29 and the texture is drawn from u 0 to
		// 0.5.
		if (fw > 0) {
			// The fill texture is cropped to the progress rather than stretched.
			g.blit(tex("fill_" + TIER[t]), ix, iyb, ix + fw, iyb + ih, 0f, (float) f, 0f, 1f);
		}

		if (o.done()) {
			// The stamp is square, 62 percent of the slip's shorter side, and sits 4 px below
			// centre.
			int ss = (int) (Math.min(w, h) * 0.62f);
			int sx = x + (w - ss) / 2, sy = y + (h - ss) / 2 + 4;
			g.blit(tex("stamp"), sx, sy, sx + ss, sy + ss, 0f, 1f, 0f, 1f);
		}
	}

	/** The poster's area inside a slip, as x, y, w, h. The rescue buttons are centred on it too. */
	private static int[] posterRect(int x, int y, int w, int h, boolean big) {
		// The poster's width follows its height, so it keeps its shape; a small 88 px slip gets
		// round(72.5) = 72 px, and a hard 180 px one gets 148 px.
		int pw = Math.round(h * (big ? 0.8196544f : 0.8238095f));
		// Centred horizontally in the slip at full height; a 78 px slip with a 72 px poster gives
		// x + 3.
		return new int[]{x + (w - pw) / 2, y, pw, h};
	}

	/** A rescue notice: the missing-animal poster with its egg, name, status and reward. */
	private void drawRescue(GuiGraphicsExtractor g, Network.OrderEntry o, int x, int y, int w, int h, boolean big) {
		int[] r = posterRect(x, y, w, h, big);
		int px = r[0], py = r[1], pw = r[2], ph = r[3];
		g.blit(tex(big ? "missing_big" : "missing_small"), px, py, px + pw, py + ph, 0f, 1f, 0f, 1f);

		// The header sits on the poster's banner, centred on the paper and scaled to fit its band.
		float bannerMid = big ? 0.185f : 0.230f;
		Component head = Component.translatable("gui.mcpets.rescue.head").withStyle(ChatFormatting.BOLD);
		float banner = pw * (big ? 0.838f : 0.806f);
		// Shrinks the header to fit 60 percent of the banner width but never enlarges it past
		// scale 1.
		float k = Math.min(1f, banner * 0.6f / font.width(head));
		g.pose().pushMatrix();
		g.pose().translate(px + pw / 2f, py + ph * bannerMid);
		g.pose().scale(k, k);
		// Drawn around the translated origin, so the text is centred on the banner's middle line.
		g.text(font, head, -font.width(head) / 2, -4, 0xFFF6E7C1, true);
		g.pose().popMatrix();

		// The egg sits in the oval of the frame; these fractions are its edges.
		int fx0 = px + Math.round(pw * (big ? 0.281f : 0.270f)), fx1 = px + Math.round(pw * (big ? 0.735f : 0.748f));
		int fy0 = py + Math.round(ph * (big ? 0.286f : 0.340f)), fy1 = py + Math.round(ph * (big ? 0.637f : 0.711f));
		int icon = big ? 40 : 16;
		// On the big poster the egg is raised 6 px while searching so the direction text fits
		// under it.
		int ix = (fx0 + fx1) / 2 - icon / 2, iy = fy0 + (fy1 - fy0 - icon) / 2 - (big && o.state() == RescueOrders.SEARCHING ? 6 : 0);
		g.pose().pushMatrix();
		g.pose().translate(ix, iy);
		g.pose().scale(icon / 16f, icon / 16f);
		// The egg's ItemStack is scaled from its 16 px size to the icon size, 40 px on big
		// posters.
		g.fakeItem(egg(o), 0, 0);
		g.pose().popMatrix();
		// On the big poster, a searched-for animal's direction goes under the egg.
		if (big && o.state() == RescueOrders.SEARCHING) {
			// The direction is placed 12 px above the oval's bottom edge, inside the oval.
			ExpText.centered(g, shortWhere(o), (fx0 + fx1) / 2, fy1 - 12, MUTED);
		}

		// Name below the oval
		int ty = fy1 + 3;
		if (!big) {
			// Small posters have room for one line, so a searching notice shows the direction
			// instead of the pet's name.
			Component name = o.state() == RescueOrders.SEARCHING ? shortWhere(o) : petName(o);
			fitCentered(g, name, px + pw / 2, ty, pw - 16, INK, false);
			ty += ExpText.lineHeight();
		}
		// Only big posters wrap and print the bold name here; small ones get an empty list because
		// their name was drawn above.
		for (FormattedCharSequence line : big ? ExpText.split(petName(o).copy().withStyle(ChatFormatting.BOLD), pw - 12) : List.<FormattedCharSequence>of()) {
			ExpText.draw(g, line, px + (pw - Math.round(font.width(line) * ExpText.scale())) / 2, ty, INK, false);
			ty += ExpText.lineHeight();
			if (!big) break;
		}

		// A failed notice shows only the red failure text, with no status or reward rows.
		if (o.state() == RescueOrders.FAILED) {
			Component failed = Component.translatable("gui.mcpets.rescue.failed");
			for (FormattedCharSequence line : ExpText.split(failed, pw - 12)) {
				ExpText.draw(g, line, px + (pw - Math.round(font.width(line) * ExpText.scale())) / 2, ty + 2, 0xFFB0281E, false);
				ty += ExpText.lineHeight();
			}
		} else if (big) {
			for (FormattedCharSequence line : ExpText.split(status(o), pw - 24)) {
				ExpText.draw(g, line, px + 12, ty + 2, MUTED, false);
				ty += ExpText.lineHeight();
			}
			// Reward along the bottom
			int ry = py + ph - 46, rx = px + (pw - 60) / 2;
			g.blit(Identifier.fromNamespaceAndPath("mcpets", "textures/item/expedition_mark.png"), rx, ry, rx + 9, ry + 9, 0f, 1f, 0f, 1f);
			Component marks = Component.literal("×" + o.marks());
			ExpText.draw(g, marks, rx + 11, ry + 2, INK, false);
			rx += 11 + ExpText.width(marks) + 5;
			g.pose().pushMatrix();
			g.pose().translate(rx, ry);
			g.pose().scale(0.5625f, 0.5625f);
			g.fakeItem(new ItemStack(Items.EMERALD), 0, 0);
			g.pose().popMatrix();
			ExpText.draw(g, Component.literal("×" + o.emeralds()), rx + 11, ry + 2, INK, false);
		}

		if (o.done()) {
			// Same stamp rule as item slips, but sized and centred on the poster rather than the
			// slip.
			int ss = (int) (Math.min(pw, ph) * 0.62f);
			int sx = px + (pw - ss) / 2, sy = py + (ph - ss) / 2 + 4;
			g.blit(tex("stamp"), sx, sy, sx + ss, sy + ss, 0f, 1f, 0f, 1f);
		}
	}

	/** Shrinks a text (never grows it) until it fits maxW, centred on cx. */
	static void fitCentered(GuiGraphicsExtractor g, Component c, int cx, int y, int maxW, int color, boolean shadow) {
		Font font = Minecraft.getInstance().font;
		// Scale is ExpText.scale() times the fit ratio, capped at 1; the width floor of 1 avoids
		// dividing by zero. With scale 1, a 100 px text and maxW 50, s is 0.5.
		float s = ExpText.scale() * Math.min(1f, maxW / Math.max(1f, font.width(c) * ExpText.scale()));
		g.pose().pushMatrix();
		// A shrunk text moves down so it stays centred on its line.
		g.pose().translate(cx, y + (1f - s / ExpText.scale()) * 3f);
		g.pose().scale(s, s);
		// Drawn from minus half its width in scaled space, so it stays centred on cx at any scale.
		g.text(font, c, -font.width(c) / 2, 0, color, shadow);
		g.pose().popMatrix();
	}

	/** Short form of where to go: distance and direction, never the coordinates. */
	private Component shortWhere(Network.OrderEntry o) {
		// where reads the player's position, so it is only called when a player exists.
		if (minecraft.player == null) return Component.empty();
		int[] w = where(o);
		// Uses the way-back key when where reports back is 1, and the short direction keys under
		// gui.mcpets.dirs.
		return Component.translatable(w[2] == 1 ? "gui.mcpets.rescue.short_back" : "gui.mcpets.rescue.short",
				w[0], Component.translatable("gui.mcpets.dirs." + w[1]));
	}

	/** Distance (rounded to tens) and one of eight directions from the player to the animal, as
	 *  {dist, dir, back}. Within 64 blocks of the animal, if a way-back point is set, it points there
	 *  instead and back is 1. */
	private int[] where(Network.OrderEntry o) {
		double px = minecraft.player.getX(), pz = minecraft.player.getZ();
		// The + 0.5 aims at the block's centre; only x and z count, so height is ignored.
		double tx = o.x() + 0.5 - px, tz = o.z() + 0.5 - pz;
		// Compares squared distance with 64 squared to avoid a square root; a way-back point with
		// bx and bz both 0 counts as unset.
		boolean back = tx * tx + tz * tz < 64 * 64 && (o.bx() != 0 || o.bz() != 0);
		double dx = back ? o.bx() + 0.5 - px : tx, dz = back ? o.bz() + 0.5 - pz : tz;
		// Rounds to the nearest ten; a player at 0,0 and an animal at 99,-200 gives sqrt(49700.5)
		// = 222.9, then 22 tens, so 220.
		int dist = (int) Math.round(Math.sqrt(dx * dx + dz * dz) / 10) * 10;
		// atan2 over the circle, measured from north, rounded to the nearest of eight directions
		int dir = Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(dx, -dz)) / 45), 8);
		return new int[]{dist, dir, back ? 1 : 0};
	}

	private static ItemStack egg(Network.OrderEntry o) {
		// The egg item is looked up in the default namespace as the animal id plus _spawn_egg.
		return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(o.animal() + "_spawn_egg")));
	}

	private static Component petName(Network.OrderEntry o) {
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace(o.animal()));
		// The pet is named from the owner string and the animal's entity type description.
		return Component.translatable("gui.mcpets.rescue.pet", o.owner(), type.getDescription());
	}

	private Component status(Network.OrderEntry o) {
		// Only OFFERED, RETURNED and FAILED have fixed texts; every other state is treated as
		// searching and shows a live distance and direction.
		return switch (o.state()) {
			case RescueOrders.OFFERED -> Component.translatable("gui.mcpets.rescue.offered");
			case RescueOrders.RETURNED -> Component.translatable("gui.mcpets.rescue.returned");
			case RescueOrders.FAILED -> Component.translatable("gui.mcpets.rescue.failed");
			default -> {
				if (minecraft.player == null) yield Component.translatable("gui.mcpets.rescue.searching_plain");
				int[] w = where(o);
				// Uses the gui.mcpets.dir. keys, not the gui.mcpets.dirs. keys shortWhere uses.
				yield w[2] == 1 ? Component.translatable("gui.mcpets.rescue.back", w[0], Component.translatable("gui.mcpets.dir." + w[1]))
						: Component.translatable("gui.mcpets.rescue.searching", w[0], Component.translatable("gui.mcpets.dir." + w[1]));
			}
		};
	}

	/** Tooltip for a hovered slip. */
	private List<Component> noteTip(Network.OrderEntry o) {
		if (o.rescue()) {
			List<Component> tip = new ArrayList<>();
			tip.add(Component.translatable("gui.mcpets.rescue.title", petName(o)).withStyle(TIER_TEXT[tier(o)]));
			tip.add(Component.translatable("gui.mcpets.orders.tier." + tier(o)).withStyle(ChatFormatting.GRAY));
			// Red marks a failed notice; every other state is yellow.
			tip.add(status(o).copy().withStyle(o.state() == RescueOrders.FAILED ? ChatFormatting.RED : ChatFormatting.YELLOW));
			tip.add(Component.translatable("gui.mcpets.rescue.how").withStyle(ChatFormatting.GRAY));
			if (tier(o) == Orders.HARD) {
				// Hard rescues get an extra line of instructions.
				tip.add(Component.translatable("gui.mcpets.rescue.how_hard").withStyle(ChatFormatting.GRAY));
			}
			tip.add(Component.translatable("gui.mcpets.orders.reward", o.marks(), o.emeralds()).withStyle(ChatFormatting.GOLD));
			return tip;
		}
		int t = tier(o);
		ItemStack s = stack(o);
		List<Component> tip = new ArrayList<>();
		// The first line names the area as well when the order has one.
		tip.add(o.area().isEmpty()
				? Component.translatable("gui.mcpets.orders.bring", o.count(), s.getHoverName()).withStyle(TIER_TEXT[t])
				// with an area, the ask also names where to find it
				: Component.translatable("gui.mcpets.orders.find", o.count(), s.getHoverName(),
						Component.translatable("expedition.mcpets." + o.area())).withStyle(TIER_TEXT[t]));
		tip.add(Component.translatable("gui.mcpets.orders.tier." + t).withStyle(ChatFormatting.GRAY));
		tip.add(Component.translatable("gui.mcpets.orders.reward", o.marks(), o.emeralds()).withStyle(ChatFormatting.GOLD));
		// The last line shows the done text or the delivered and total counts.
		tip.add(o.done() ? Component.translatable("gui.mcpets.orders.done").withStyle(ChatFormatting.GREEN)
				: Component.translatable("gui.mcpets.orders.progress", o.delivered(), o.count()).withStyle(ChatFormatting.GRAY));
		return tip;
	}

	/** Button whose face is a blit of its own texture instead of the shared widget. */
	private static final class ImageButton extends AbstractButton {
		/**
		 * Texture base name; _hover and _disabled variants are chosen from it at draw time.
		 */
		private final String base;
		private final Consumer<ImageButton> onPress;

		ImageButton(int x, int y, int w, int h, String base, Component label, Consumer<ImageButton> onPress) {
			super(x, y, w, h, label);
			this.base = base;
			this.onPress = onPress;
		}

		@Override
		public void onPress(InputWithModifiers input) {
			// Passes the button itself to the callback.
			onPress.accept(this);
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
			int x = getX(), y = getY(), w = getWidth(), h = getHeight();
			// Disabled wins over hover, so an inactive button never shows the hover face even when
			// the mouse is on it.
			String t = !active ? base + "_disabled" : isHoveredOrFocused() ? base + "_hover" : base;
			g.blit(tex(t), x, y, x + w, y + h, 0f, 1f, 0f, 1f);
			// Buttons with an empty label, such as the dice, draw only their texture.
			if (!getMessage().getString().isEmpty()) {
				// shrink a long label instead of painting it past the button
				fitCentered(g, getMessage(), x + w / 2, y + (h - 6) / 2, w - 6, active ? 0xFFFFFFFF : 0xFFB0B0B0, true);
			}
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput output) {
			defaultButtonNarrationText(output);
		}
	}

	void rebuild() {
		// Rebuilding reruns init, so the layout and every button are recreated from the current
		// order list and reroll flag.
		rebuildWidgets();
	}

	@Override
	public boolean isPauseScreen() {
		// Returns false so the game isn't paused while the board is open.
		return false;
	}
}
