// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.level;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** A level of the server: ticks its entities and fires ENTITY_LOAD / START_TRACKING as they come in. */
public class ServerLevel extends Level {
	public static final BlockPos END_SPAWN_POINT = new BlockPos(100, 50, 0);

	private final MinecraftServer server;
	private final ServerChunkCache chunkSource = new ServerChunkCache();
	private final StructureManager structureManager = new StructureManager();

	public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
		super(dimension, false);
		this.server = server;
	}

	@Override
	public MinecraftServer getServer() {
		return server;
	}

	@Override
	public List<ServerPlayer> players() {
		return super.players().stream().filter(p -> p instanceof ServerPlayer).map(p -> (ServerPlayer) p).toList();
	}

	@Override
	public boolean addFreshEntity(Entity entity) {
		super.addFreshEntity(entity);
		ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
		for (ServerPlayer p : players()) if (p != entity) EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(entity, p);
		return true;
	}

	public void addNewPlayer(ServerPlayer player) {
		super.addFreshEntity(player);
		ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(player, this);
	}

	public void removePlayer(ServerPlayer player) {
		removeEntity(player);
	}

	/** One tick: time advances (the day clock as the game rule says), then every live entity ticks. */
	public void tick() {
		tickTime(getGameRules().get(GameRules.ADVANCE_TIME));
		for (Entity e : getAllEntities()) {
			if (!e.isRemoved()) e.tick();
		}
	}

	public GameRules getGameRules() {
		return server.getGameRules();
	}

	public Difficulty getDifficulty() {
		return server.getDifficulty();
	}

	/** The local difficulty for a mob's spawn setup. */
	public net.minecraft.world.DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
		return new net.minecraft.world.DifficultyInstance();
	}

	public long getSeed() {
		return server.getSeed();
	}

	/** The overworld's day clock (all levels share it). */
	public long getOverworldClockTime() {
		return server.overworld().getDayTime();
	}

	public boolean isPositionEntityTicking(BlockPos pos) {
		return true;
	}

	public StructureManager structureManager() {
		return structureManager;
	}

	public ServerChunkCache getChunkSource() {
		return chunkSource;
	}

	/** No world generation here: no structure is ever found. */
	public BlockPos findNearestMapStructure(TagKey<Structure> tag, BlockPos from, int radius, boolean skipKnown) {
		return null;
	}

	public MapItemSavedData getMapData(MapId id) {
		return server.getMapData(id);
	}

	public MapId getFreeMapId() {
		return server.getFreeMapId();
	}

	public void setMapData(MapId id, MapItemSavedData data) {
		server.setMapData(id, data);
	}

	/** Client-side effects (animations, particles): nothing to do here. */
	public void broadcastEntityEvent(Entity entity, byte event) {
	}

	public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
		return 0;
	}

	public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, boolean important, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
		return false;
	}
}
