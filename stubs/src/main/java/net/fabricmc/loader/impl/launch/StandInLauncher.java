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
import net.minecraft.commands.CommandSourceStack;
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
 * <li>{@code tick [n]} runs n server ticks (default 1).</li>
 * </ul>
 * After each line it prints what the player received and clears it. End of input stops the
 * server, which saves.
 * <p>Arguments: {@code [game dir (default run)] [--op-level N (default 4: single player with cheats)] [--seed N (default 0)]}.
 */
public final class StandInLauncher {
	public static final String PLAYER_NAME = "Player";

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
		FabricLoaderImpl.INSTANCE.setGameDir(gameDir);

		List<String> mainEntrypoints = new ArrayList<>();
		List<String> clientEntrypoints = new ArrayList<>();
		readModJsons(mainEntrypoints, clientEntrypoints);
		for (String cls : mainEntrypoints) ((ModInitializer) instantiate(cls)).onInitialize();
		for (String cls : clientEntrypoints) {
			if (!classExists(cls)) {
				System.out.println("[launcher] client entrypoint " + cls + " not found, skipped");
				continue;
			}
			((ClientModInitializer) instantiate(cls)).onInitializeClient();
		}

		MinecraftServer server = new MinecraftServer(gameDir.resolve("world"), seed);
		server.start();
		UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
		ServerPlayer joined = server.getPlayerList().placeNewPlayer(PLAYER_NAME, id, new PermissionSet(opLevel));
		System.out.println("[launcher] " + PLAYER_NAME + " joined " + server.getWorldPath());
		report(joined);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			if (line.startsWith("/")) {
				if (player == null) System.out.println("[launcher] the player is not connected");
				else server.getCommands().performPrefixedCommand(new CommandSourceStack(server, player, player.permissions()), line);
			} else if (line.equals("tick") || line.startsWith("tick ")) {
				int n = line.equals("tick") ? 1 : Integer.parseInt(line.substring(5).strip());
				for (int i = 0; i < n; i++) {
					server.tick();
					respawnIfDead(server, id);
				}
			} else {
				System.out.println("[launcher] unknown input (use /<command> or tick [n])");
			}
			respawnIfDead(server, id);
			player = server.getPlayerList().getPlayer(id);
			if (player != null) report(player);
		}
		ServerPlayer last = server.getPlayerList().getPlayer(id);
		server.stop();
		if (last != null) report(last);
		System.out.println("[launcher] server stopped, saved to " + server.getWorldPath());
	}

	/** Prints what the player received since the last report, then clears it. */
	private static void report(ServerPlayer player) {
		for (Component c : player.chatLog) System.out.println("[chat] " + c.getString());
		for (Component c : player.overlayLog) System.out.println("[overlay] " + c.getString());
		for (CustomPacketPayload p : player.receivedPayloads) System.out.println("[payload] " + p.type().id() + " " + shorten(p.toString()));
		for (Packet p : player.connection.sentPackets) System.out.println("[packet] " + p.getClass().getSimpleName());
		if (player.connection.getDisconnectReason() != null)
			System.out.println("[disconnected] " + player.connection.getDisconnectReason().getString());
		player.chatLog.clear();
		player.overlayLog.clear();
		player.receivedPayloads.clear();
		player.connection.sentPackets.clear();
	}

	private static void respawnIfDead(MinecraftServer server, UUID id) {
		ServerPlayer p = server.getPlayerList().getPlayer(id);
		if (p != null && p.isDeadOrDying()) {
			report(p);
			System.out.println("[launcher] " + PLAYER_NAME + " died and respawns");
			server.getPlayerList().respawn(p, false);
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
