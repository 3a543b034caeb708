// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

/**
 * The server: its levels (overworld, nether, end), the players, the commands and a tick counter.
 * It runs on the thread that created it; tasks handed to {@link #execute} run at the next tick.
 */
public class MinecraftServer {
	private final Path worldPath;
	private final Thread serverThread = Thread.currentThread();
	private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
	private final PlayerList playerList = new PlayerList(this);
	private final Queue<Runnable> tasks = new ArrayDeque<>();
	private final ServerAdvancementManager advancements = new ServerAdvancementManager();
	private final StandInSaveData saveData;
	private final GameRules gameRules = new GameRules();
	private final StructureTemplateManager structureTemplates = new StructureTemplateManager();
	private final Map<MapId, MapItemSavedData> maps = new HashMap<>();
	private final long seed;
	/**
	 * Difficulty is fixed at normal here with no setter, unlike Minecraft, which takes it from the
	 * world's saved data.
	 */
	private Difficulty difficulty = Difficulty.NORMAL;
	private Commands commands;
	private int tickCount;
	private boolean running;

	public MinecraftServer(Path worldPath, long seed) {
		this.worldPath = worldPath;
		this.seed = seed;
		// Attachments live in one JSON file in the world folder in this stub, unlike Fabric on
		// Minecraft, which stores them with each player's, level's and chunk's own saved data.
		this.saveData = new StandInSaveData(worldPath.resolve("attachments.json"));
		for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(key, new ServerLevel(this, key));
	}

	/** Builds the commands, fires SERVER_STARTING, loads the saved level data, fires SERVER_STARTED. */
	public void start() {
		commands = new Commands(Commands.CommandSelection.INTEGRATED, new CommandBuildContext());
		ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
		advancements.load();
		saveData.read();
		for (ServerLevel level : levels.values()) saveData.loadLevel(level);
		running = true;
		ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
	}

	/** One server tick: START_SERVER_TICK, queued tasks, every level, END_SERVER_TICK. */
	public void tick() {
		tickCount++;
		ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
		runAllTasks();
		for (ServerLevel level : levels.values()) level.tick();
		ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
	}

	/** SERVER_STOPPING, players leave (and are saved), levels are saved, SERVER_STOPPED. */
	public void stop() {
		if (!running) return;
		running = false;
		ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
		playerList.removeAll();
		runAllTasks();
		for (ServerLevel level : levels.values()) saveData.saveLevel(level);
		saveData.write();
		ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
	}

	private void runAllTasks() {
		Runnable task;
		while ((task = tasks.poll()) != null) task.run();
	}

	public void execute(Runnable task) {
		tasks.add(task);
	}

	public boolean isSameThread() {
		return Thread.currentThread() == serverThread;
	}

	public Path getWorldPath() {
		return worldPath;
	}

	public ServerLevel overworld() {
		return levels.get(Level.OVERWORLD);
	}

	public ServerLevel getLevel(ResourceKey<Level> key) {
		return levels.get(key);
	}

	public Iterable<ServerLevel> getAllLevels() {
		// Returns a copy in this stub, while Minecraft returns a live view of its level map.
		return new ArrayList<>(levels.values());
	}

	public PlayerList getPlayerList() {
		return playerList;
	}

	public int getTickCount() {
		return tickCount;
	}

	public Commands getCommands() {
		return commands;
	}

	public ServerAdvancementManager getAdvancements() {
		return advancements;
	}

	public RegistryAccess registryAccess() {
		return RegistryAccess.BUILTIN;
	}

	public GameRules getGameRules() {
		return gameRules;
	}

	public Difficulty getDifficulty() {
		return difficulty;
	}

	public long getSeed() {
		return seed;
	}

	public StructureTemplateManager getStructureManager() {
		return structureTemplates;
	}

	/** Map data is kept for the whole server, by map id. */
	public MapItemSavedData getMapData(MapId id) {
		return maps.get(id);
	}

	public MapId getFreeMapId() {
		// The new id is the count of stored maps in this stub, unlike Minecraft, which keeps a
		// saved counter of map ids.
		return new MapId(maps.size());
	}

	public void setMapData(MapId id, MapItemSavedData data) {
		maps.put(id, data);
	}

	public StandInSaveData getSaveData() {
		return saveData;
	}
}
