// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.VillagerRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/**
 * The client. A 1280x720 window at GUI scale 2, so screens are 640x360. In this single-player
 * stand-in {@link #player} and {@link #level} are set by the host to the joined player and its level.
 *
 * <p>Host entry points for the launcher: {@link #tick()}, {@link #pressKey(String)},
 * {@link #click(double, double)}, {@link #typeText(String)}, {@link #describeScreen()},
 * {@link #renderHud()} and {@link #createEntityRenderers()}.
 */
public class Minecraft {
	private static Minecraft instance;

	public final Font font = new Font();
	public final Options options = new Options();
	public final MouseHandler mouseHandler = new MouseHandler();
	public final Gui gui = new Gui(this);
	public Screen screen;
	public Player player;
	public Level level;
	/** What the crosshair points at; null unless the host sets it. */
	public HitResult hitResult;
	private final Window window = new Window(1280, 720, 2);
	private final SoundManager soundManager = new SoundManager();
	private final ResourceManager resourceManager = new ResourceManager();
	private final Map<EntityType<?>, EntityRenderer<?, ?>> entityRenderers = new LinkedHashMap<>();
	private boolean shiftDown;

	public static Minecraft getInstance() {
		if (instance == null) instance = new Minecraft();
		return instance;
	}

	public Window getWindow() {
		return window;
	}

	public SoundManager getSoundManager() {
		return soundManager;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	public boolean hasShiftDown() {
		return shiftDown;
	}

	/** A single-player game pauses while a pausing screen is open. */
	public boolean isPaused() {
		return screen != null && screen.isPauseScreen();
	}

	/** Shows a screen (null closes it): the screen is sized to the window and builds its widgets. */
	public void setScreen(Screen screen) {
		this.screen = screen;
		if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
	}

	// ---- host side -----------------------------------------------------------------------------

	/** One client tick: the start event, the open screen's tick, the end event. */
	public void tick() {
		ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
		if (screen != null) screen.tick();
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
	}

	/**
	 * Presses and releases the key mapping with this translation key, with one client tick while it
	 * is held. With a screen open the screen gets the key events, as in the game; otherwise the
	 * mapping goes down and counts a click.
	 *
	 * @return false when no mapping has that name
	 */
	public boolean pressKey(String name) {
		KeyMapping mapping = KeyMapping.byName(name);
		if (mapping == null) return false;
		KeyEvent event = new KeyEvent(mapping.key, 0, shiftDown ? 1 : 0);
		if (screen != null) screen.keyPressed(event);
		else mapping.press();
		tick();
		mapping.release();
		if (screen != null) screen.keyReleased(event);
		return true;
	}

	/** Left click (press and release) at a point of the open screen; false when nothing took it. */
	public boolean click(double x, double y) {
		mouseHandler.xpos = x * window.getGuiScale();
		mouseHandler.ypos = y * window.getGuiScale();
		if (screen == null) return false;
		MouseButtonEvent event = new MouseButtonEvent(x, y, 0, shiftDown ? 1 : 0);
		boolean taken = screen.mouseClicked(event, false);
		if (screen != null) screen.mouseReleased(event);
		return taken;
	}

	/** Types text into the focused text box of the open screen; false when there is none. */
	public boolean typeText(String text) {
		if (screen == null || !(screen.getFocused() instanceof EditBox box)) return false;
		box.insertText(text);
		return true;
	}

	/** Draws the open screen (background, then the screen) at the cursor; null when none is open. */
	public GuiGraphicsExtractor renderScreen() {
		if (screen == null) return null;
		GuiGraphicsExtractor g = new GuiGraphicsExtractor(screen.width, screen.height);
		int mx = (int) mouseHandler.getScaledXPos(window), my = (int) mouseHandler.getScaledYPos(window);
		screen.extractBackground(g, mx, my, 0);
		screen.extractRenderState(g, mx, my, 0);
		return g;
	}

	/** Draws the HUD elements. */
	public GuiGraphicsExtractor renderHud() {
		GuiGraphicsExtractor g = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
		HudElementRegistry.renderAll(g, DeltaTracker.ZERO);
		return g;
	}

	/**
	 * The open screen as text: its class, the text it drew (with positions), its widgets (message,
	 * bounds, inactive/hidden marks) and the tooltip under the cursor; null when no screen is open.
	 */
	public String describeScreen() {
		GuiGraphicsExtractor g = renderScreen();
		if (g == null) return null;
		StringBuilder sb = new StringBuilder();
		sb.append("screen ").append(screen.getClass().getName()).append(" (").append(screen.width).append('x')
				.append(screen.height).append(")\n");
		for (GuiGraphicsExtractor.Text t : g.texts()) {
			if (t.text().isBlank()) continue;
			sb.append("  text ").append(t.x()).append(',').append(t.y()).append(' ').append(t.text()).append('\n');
		}
		for (AbstractWidget w : screen.children()) {
			Class<?> kind = w.getClass();
			while (kind.isAnonymousClass()) kind = kind.getSuperclass();
			sb.append("  widget ").append(kind.getSimpleName()).append(" [").append(w.getX()).append(',')
					.append(w.getY()).append(' ').append(w.getWidth()).append('x').append(w.getHeight()).append("] \"")
					.append(w instanceof EditBox box ? box.getValue() : w.getMessage().getString()).append('"');
			if (!w.active) sb.append(" inactive");
			if (!w.visible) sb.append(" hidden");
			sb.append('\n');
		}
		for (String line : g.tooltip()) sb.append("  tooltip ").append(line).append('\n');
		return sb.toString();
	}

	/**
	 * Builds a renderer for every registered entity renderer factory, as the game does when it loads
	 * its resources, and lets the feature callback add layers to the living ones.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public Map<EntityType<?>, EntityRenderer<?, ?>> createEntityRenderers() {
		entityRenderers.clear();
		EntityRendererProvider.Context context = new EntityRendererProvider.Context();
		// The vanilla renderers the mod adds layers to, then the mods' own.
		Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();
		providers.put(EntityTypes.VILLAGER, (EntityRendererProvider<Villager>) VillagerRenderer::new);
		providers.putAll(EntityRendererRegistry.providers());
		providers.forEach((type, provider) -> {
			EntityRenderer<?, ?> renderer = provider.create(context);
			entityRenderers.put(type, renderer);
			if (renderer instanceof LivingEntityRenderer living) {
				LivingEntityFeatureRendererRegistrationCallback.EVENT.invoker().registerRenderers(
						(EntityType<? extends LivingEntity>) type, living, living::addLayer, context);
			}
		});
		return entityRenderers;
	}
}
