// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A level: entities in a list, blocks in a map (absent = air), block entities by position, game time. */
public class Level implements BlockGetter, AttachmentTarget {
	public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
	public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
	public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

	public final RandomSource random = RandomSource.create();
	private final ResourceKey<Level> dimension;
	private final boolean clientSide;
	private final List<Entity> entities = new ArrayList<>();
	private final Map<BlockPos, BlockState> blocks = new HashMap<>();
	private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
	private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
	private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
	private final DamageSources damageSources = new DamageSources();
	private Holder<Biome> biome;
	private long gameTime;
	private long dayTime;

	protected Level(ResourceKey<Level> dimension, boolean clientSide) {
		this.dimension = dimension;
		this.clientSide = clientSide;
	}

	public ResourceKey<Level> dimension() {
		return dimension;
	}

	public boolean isClientSide() {
		return clientSide;
	}

	/** The server this level belongs to; a server level overrides this. */
	public MinecraftServer getServer() {
		return null;
	}

	public net.minecraft.core.RegistryAccess registryAccess() {
		MinecraftServer server = getServer();
		return server == null ? null : server.registryAccess();
	}

	@Override
	public Map<AttachmentType<?>, Object> getAttachments() {
		return attachments;
	}

	public DamageSources damageSources() {
		return damageSources;
	}

	public RandomSource getRandom() {
		return random;
	}

	// ---- time

	public long getGameTime() {
		return gameTime;
	}

	public long getDayTime() {
		return dayTime;
	}

	/** One tick of time: game time always advances, the day clock when {@code advanceDay}. */
	public void tickTime(boolean advanceDay) {
		gameTime++;
		if (advanceDay) dayTime++;
	}

	// ---- entities

	public boolean addFreshEntity(Entity entity) {
		if (!entities.contains(entity)) entities.add(entity);
		entity.setLevel(this);
		return true;
	}

	/** Takes the entity out of this level's list (on removal or change of level). */
	public void removeEntity(Entity entity) {
		entities.remove(entity);
	}

	private Stream<Entity> live() {
		return new ArrayList<>(entities).stream().filter(e -> !e.isRemoved());
	}

	public Iterable<Entity> getAllEntities() {
		return live().toList();
	}

	public List<? extends Player> players() {
		return live().filter(e -> e instanceof Player).map(e -> (Player) e).toList();
	}

	public Entity getEntity(int id) {
		return live().filter(e -> e.getId() == id).findFirst().orElse(null);
	}

	public Entity getEntity(UUID uuid) {
		return live().filter(e -> e.getUUID().equals(uuid)).findFirst().orElse(null);
	}

	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
		return live().filter(type::isInstance).map(type::cast)
				.filter(e -> e.getBoundingBox().intersects(box) && filter.test(e)).toList();
	}

	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
		return getEntitiesOfClass(type, box, e -> true);
	}

	/** True when no block that stops movement overlaps the box (full-block collision). */
	public boolean noCollision(Entity entity, AABB box) {
		return getBlockStates(box).noneMatch(BlockState::blocksMotion);
	}

	// ---- blocks

	@Override
	public BlockState getBlockState(BlockPos pos) {
		BlockState s = blocks.get(pos);
		return s == null ? Blocks.AIR.defaultBlockState() : s;
	}

	/**
	 * The flags are ignored, so unlike Minecraft no neighbour shape updates, placement callbacks
	 * or client syncing follow a change here.
	 */
	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		BlockPos at = pos.immutable();
		BlockState old = getBlockState(at);
		if (old == state) return false;
		if (state.isAir()) blocks.remove(at);
		else blocks.put(at, state);
		if (old.getBlock() != state.getBlock()) {
			BlockEntity be = blockEntities.remove(at);
			if (be != null) be.setLevel(null);
			if (this instanceof ServerLevel sl && !old.isAir()) old.affectNeighborsAfterRemoval(sl, at, false);
		}
		return true;
	}

	/** Removes the block; a waterlogged block leaves its water. */
	public boolean removeBlock(BlockPos pos, boolean moving) {
		FluidState fluid = getFluidState(pos);
		BlockState left = fluid.is(Fluids.WATER) ? Blocks.WATER.defaultBlockState()
				: fluid.is(Fluids.LAVA) ? Blocks.LAVA.defaultBlockState() : Blocks.AIR.defaultBlockState();
		return setBlock(pos, left, 3);
	}

	public Stream<BlockState> getBlockStatesIfLoaded(AABB box) {
		return getBlockStates(box);
	}

	private Stream<BlockState> getBlockStates(AABB box) {
		List<BlockState> out = new ArrayList<>();
		int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX - 1.0E-7);
		int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY - 1.0E-7);
		int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ - 1.0E-7);
		for (int x = x0; x <= x1; x++)
			for (int y = y0; y <= y1; y++)
				for (int z = z0; z <= z1; z++)
					out.add(getBlockState(new BlockPos(x, y, z)));
		return out.stream();
	}

	/**
	 * The bottom is fixed by key, -64 for the overworld and 0 for any other, while Minecraft reads
	 * it from the dimension type.
	 */
	public int getMinY() {
		return dimension == OVERWORLD ? -64 : 0;
	}

	/** One above the highest stored block of the column (fluids are skipped for the ocean-floor types), else the bottom. */
	public int getHeight(Heightmap.Types type, int x, int z) {
		boolean solidOnly = type == Heightmap.Types.OCEAN_FLOOR || type == Heightmap.Types.OCEAN_FLOOR_WG;
		int top = getMinY();
		for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
			BlockPos p = e.getKey();
			if (p.getX() != x || p.getZ() != z || p.getY() + 1 <= top) continue;
			if (solidOnly && !e.getValue().blocksMotion()) continue;
			top = p.getY() + 1;
		}
		return top;
	}

	/**
	 * Every position counts as loaded here, whereas Minecraft answers from the chunks actually
	 * loaded.
	 */
	public boolean hasChunkAt(BlockPos pos) {
		return true;
	}

	public boolean isLoaded(BlockPos pos) {
		return true;
	}

	public LevelChunk getChunkAt(BlockPos pos) {
		return chunk(ChunkPos.containing(pos));
	}

	public ChunkAccess getChunk(int x, int z, ChunkStatus status) {
		return chunk(new ChunkPos(x, z));
	}

	/** The chunks touched so far, by position (for the server's save). */
	public Map<ChunkPos, LevelChunk> loadedChunks() {
		return chunks;
	}

	private LevelChunk chunk(ChunkPos pos) {
		return chunks.computeIfAbsent(pos, p -> new LevelChunk(this, p));
	}

	/** No world generation: every position has the same plain biome. */
	public Holder<Biome> getBiome(BlockPos pos) {
		if (biome == null) biome = Holder.direct(new Biome());
		return biome;
	}

	/** Steps along the ray and stops at the first block it may hit (solid ones for COLLIDER, any for OUTLINE; fluids unless NONE). */
	public BlockHitResult clip(ClipContext ctx) {
		Vec3 from = ctx.getFrom(), to = ctx.getTo();
		Vec3 d = to.subtract(from);
		// The ray is sampled ten times per block of length and each sample tests a whole block.
		// Minecraft walks every crossed block, tests its shape and returns the exact point and
		// face hit, so thin gaps or corners can be missed here.
		int steps = Math.max(1, (int) Math.ceil(d.length() * 10));
		for (int i = 0; i <= steps; i++) {
			Vec3 p = from.add(d.scale((double) i / steps));
			BlockPos at = BlockPos.containing(p.x, p.y, p.z);
			BlockState s = getBlockState(at);
			boolean blockHit = ctx.block() == ClipContext.Block.COLLIDER ? s.blocksMotion() : !s.isAir() && !s.liquid();
			// SOURCE_ONLY acts like ANY here, while Minecraft stops only at source fluids for it.
			boolean fluidHit = ctx.fluid() != ClipContext.Fluid.NONE && !s.getFluidState().isEmpty();
			if (blockHit || fluidHit) {
				return new BlockHitResult(p, facing(d.scale(-1)), at, false);
			}
		}
		return BlockHitResult.miss(to, facing(d), BlockPos.containing(to.x, to.y, to.z));
	}

	private static Direction facing(Vec3 v) {
		double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
		if (ay >= ax && ay >= az) return v.y >= 0 ? Direction.UP : Direction.DOWN;
		if (ax >= az) return v.x >= 0 ? Direction.EAST : Direction.WEST;
		return v.z >= 0 ? Direction.SOUTH : Direction.NORTH;
	}

	// ---- sound and particles: nothing happens

	public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
	}

	public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
	}

	public void levelEvent(Entity except, int type, BlockPos pos, int data) {
	}
}
