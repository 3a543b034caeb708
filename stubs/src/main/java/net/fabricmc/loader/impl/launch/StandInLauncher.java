// Stand-in for Fabric Loader (not served here): only the members this mod calls.
package net.fabricmc.loader.impl.launch;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

/**
 * The host's start, in one process: reads every fabric.mod.json on the class path, calls the
 * "main" (and, when their classes exist, "client") entrypoints, starts the server in
 * {@code <game dir>/world}, joins one player "Player" and reads standard input:
 * <ul>
 * <li>{@code /<command>} runs a command as that player;</li>
 * <li>{@code key <mapping>} presses a key mapping, by its translation key;</li>
 * <li>{@code click <x> <y>} clicks the open screen;</li>
 * <li>{@code tick [n]} runs n server and client ticks (default 1).</li>
 * </ul>
 * After each line it prints what the player received, clears it, and prints the open screen. End of input stops the
 * server, which saves.
 * <p>Arguments: {@code [game dir (default run)] [--op-level N (default 4: single player with cheats)] [--seed N (default 0)]}.
 */
public final class StandInLauncher {
	public static final String PLAYER_NAME = "Player";
	private static boolean initialized;

	private StandInLauncher() {
	}

	public static void main(String[] args) throws Exception {
		Path gameDir = Path.of("run");
		int opLevel = 4;
		long seed = 0;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--op-level")) opLevel = Integer.parseInt(args[++i]);
			else if (args[i].equals("--seed")) seed = Long.parseLong(args[++i]);
			else gameDir = Path.of(args[i]);
		}
		initialize(gameDir);
		Session session = start(gameDir, opLevel, seed);
		System.out.print(session.report());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			System.out.print(session.run(line));
		}
		System.out.print(session.stop());
	}

	/**
	 * Once per process: reads the mods' fabric.mod.json and language files, then calls the "main"
	 * entrypoints and, when their classes exist, the "client" ones. Config lives in {@code <game dir>/config}.
	 */
	public static synchronized void initialize(Path gameDir) throws Exception {
		if (initialized) return;
		initialized = true;
		FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
		List<String> mainEntrypoints = new ArrayList<>();
		List<String> clientEntrypoints = new ArrayList<>();
		readModJsons(mainEntrypoints, clientEntrypoints);
		readLanguage();
		for (String cls : mainEntrypoints) ((ModInitializer) instantiate(cls)).onInitialize();
		for (String cls : clientEntrypoints) {
			if (!classExists(cls)) {
				System.out.println("[launcher] client entrypoint " + cls + " not found, skipped");
				continue;
			}
			((ClientModInitializer) instantiate(cls)).onInitializeClient();
		}
	}

	/** Starts a server in {@code <game dir>/world} and joins "Player" with the given op level, client side included. */
	public static Session start(Path gameDir, int opLevel, long seed) {
		MinecraftServer server = new MinecraftServer(gameDir.resolve("world"), seed);
		server.start();
		UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
		ServerPlayer joined = server.getPlayerList().placeNewPlayer(PLAYER_NAME, id, new PermissionSet(opLevel));
		Minecraft client = Minecraft.getInstance();
		client.player = joined;
		client.level = joined.level();
		ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(new ClientPacketListener(), ServerPlayNetworking.getSender(joined), client);
		System.out.println("[launcher] " + PLAYER_NAME + " joined " + server.getWorldPath());
		return new Session(server, id);
	}

	/** One running game: the server, its one player and the client of the same process. */
	public static final class Session {
		public final MinecraftServer server;
		private final UUID id;
		private final StringBuilder out = new StringBuilder();

		Session(MinecraftServer server, UUID id) {
			this.server = server;
			this.id = id;
		}

		public ServerPlayer player() {
			return server.getPlayerList().getPlayer(id);
		}

		/**
		 * Runs one input line: {@code /<command>}, {@code key <mapping>}, {@code click <x> <y>} or
		 * {@code tick [n]}; returns what the player received and the open screen.
		 */
		public String run(String line) {
			Minecraft client = Minecraft.getInstance();
			ServerPlayer player = player();
			String[] a = line.split("\\s+");
			if (line.startsWith("/")) {
				if (player == null) out.append("[launcher] the player is not connected\n");
				else server.getCommands().performPrefixedCommand(new CommandSourceStack(server, player, player.permissions()), line);
			} else if (a[0].equals("key") && a.length == 2) {
				if (!client.pressKey(a[1])) out.append("[launcher] no key mapping ").append(a[1]).append('\n');
			} else if (a[0].equals("click") && a.length == 3) {
				if (!client.click(Double.parseDouble(a[1]), Double.parseDouble(a[2]))) out.append("[launcher] nothing was clicked\n");
			} else if (a[0].equals("tick") && a.length <= 2) {
				int n = a.length == 1 ? 1 : Integer.parseInt(a[1]);
				for (int i = 0; i < n; i++) {
					server.tick();
					client.tick();
					respawnIfDead();
				}
			} else {
				out.append("[launcher] unknown input (use /<command>, key <mapping>, click <x> <y> or tick [n])\n");
			}
			respawnIfDead();
			return report();
		}

		/** Stops the server (which saves) and closes the client side. */
		public String stop() {
			ServerPlayer last = player();
			server.stop();
			ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), Minecraft.getInstance());
			Minecraft.getInstance().setScreen(null);
			if (last != null) collect(last);
			out.append("[launcher] server stopped, saved to ").append(server.getWorldPath()).append('\n');
			return flush();
		}

		/** What the player received since the last report, then the open screen; clears the logs. */
		public String report() {
			ServerPlayer player = player();
			if (player != null) collect(player);
			String screen = Minecraft.getInstance().describeScreen();
			if (screen != null) out.append(screen);
			return flush();
		}

		private void collect(ServerPlayer player) {
			for (Component c : player.chatLog) out.append("[chat] ").append(c.getString()).append('\n');
			for (Component c : player.overlayLog) out.append("[overlay] ").append(c.getString()).append('\n');
			for (CustomPacketPayload p : player.receivedPayloads) out.append("[payload] ").append(p.type().id()).append(' ').append(shorten(p.toString())).append('\n');
			for (Packet p : player.connection.sentPackets) out.append("[packet] ").append(p.getClass().getSimpleName()).append('\n');
			if (player.connection.getDisconnectReason() != null)
				out.append("[disconnected] ").append(player.connection.getDisconnectReason().getString()).append('\n');
			player.chatLog.clear();
			player.overlayLog.clear();
			player.receivedPayloads.clear();
			player.connection.sentPackets.clear();
		}

		private void respawnIfDead() {
			ServerPlayer p = player();
			if (p != null && p.isDeadOrDying()) {
				collect(p);
				out.append("[launcher] ").append(PLAYER_NAME).append(" died and respawns\n");
				Minecraft.getInstance().player = server.getPlayerList().respawn(p, false);
			}
		}

		private String flush() {
			String s = out.toString();
			out.setLength(0);
			return s;
		}
	}

	private static String shorten(String s) {
		return s.length() <= 300 ? s : s.substring(0, 300) + "...";
	}

	private static void readModJsons(List<String> main, List<String> client) throws Exception {
		Enumeration<URL> urls = StandInLauncher.class.getClassLoader().getResources("fabric.mod.json");
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			JsonObject mod;
			try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
				mod = JsonParser.parseReader(r).getAsJsonObject();
			}
			String modId = mod.get("id").getAsString();
			FabricLoaderImpl.INSTANCE.addMod(modId, mod.has("version") ? mod.get("version").getAsString() : "0");
			System.out.println("[launcher] mod " + modId + " from " + url);
			JsonObject entrypoints = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
			addEntrypoints(entrypoints, "main", main);
			addEntrypoints(entrypoints, "client", client);
		}
	}

	/** Fills the translation table from every assets/<namespace>/lang/en_us.json on the class path. */
	private static void readLanguage() throws Exception {
		Enumeration<URL> urls = StandInLauncher.class.getClassLoader().getResources("assets");
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			if (!url.getProtocol().equals("file")) continue;
			try (var dirs = java.nio.file.Files.list(Path.of(url.toURI()))) {
				for (Path ns : dirs.toList()) {
					Path lang = ns.resolve("lang/en_us.json");
					if (!java.nio.file.Files.exists(lang)) continue;
					try (Reader r = java.nio.file.Files.newBufferedReader(lang)) {
						JsonParser.parseReader(r).getAsJsonObject().entrySet()
								.forEach(e -> TranslatableContents.LANGUAGE.put(e.getKey(), e.getValue().getAsString()));
					}
				}
			}
		}
	}

	private static void addEntrypoints(JsonObject entrypoints, String key, List<String> out) {
		if (!entrypoints.has(key)) return;
		for (JsonElement e : entrypoints.getAsJsonArray(key)) {
			out.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
		}
	}

	private static boolean classExists(String name) {
		try {
			Class.forName(name, false, StandInLauncher.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	private static Object instantiate(String name) throws Exception {
		return Class.forName(name).getDeclaredConstructor().newInstance();
	}
}
