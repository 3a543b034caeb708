// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/** A structure kind. Nothing generates here; the codec and the generation hooks work as plain code. */
public abstract class Structure {
	/** A structure written with the id of its type under "type" and its own fields beside it. */
	public static final Codec<Structure> DIRECT_CODEC = new Codec<>() {
		@Override
		@SuppressWarnings("unchecked")
		public DataResult<JsonElement> encodeJson(Structure value) {
			StructureType<Structure> type = (StructureType<Structure>) value.type();
			Identifier id = BuiltInRegistries.STRUCTURE_TYPE.getKey(type);
			if (id == null) return DataResult.error(() -> "Unregistered structure type " + type);
			JsonObject obj = new JsonObject();
			obj.add("type", new JsonPrimitive(id.toString()));
			return type.codec().encode(value, obj).map(o -> o);
		}

		@Override
		public DataResult<Structure> decodeJson(JsonElement json) {
			if (!json.isJsonObject() || !json.getAsJsonObject().has("type")) return DataResult.error(() -> "No structure type in " + json);
			JsonObject obj = json.getAsJsonObject();
			StructureType<?> type = BuiltInRegistries.STRUCTURE_TYPE.getValue(Identifier.parse(obj.get("type").getAsString()));
			if (type == null) return DataResult.error(() -> "Unknown structure type " + obj.get("type"));
			return type.codec().decode(obj).map(s -> (Structure) s);
		}
	};

	private static final MapCodec<StructureSettings> SETTINGS_CODEC = new MapCodec<>() {
		@Override
		public DataResult<StructureSettings> decode(JsonObject obj) {
			return DataResult.success(new StructureSettings());
		}

		@Override
		public DataResult<JsonObject> encode(StructureSettings value, JsonObject obj) {
			return DataResult.success(obj);
		}
	};

	protected final StructureSettings settings;

	protected Structure(StructureSettings settings) {
		this.settings = settings;
	}

	public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
		return SETTINGS_CODEC.forGetter(s -> s.settings);
	}

	public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) {
		return findGenerationPoint(context);
	}

	protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

	public abstract StructureType<?> type();

	/** Biomes, spawns and terrain adaptation of a structure: world generation, not kept here. */
	public record StructureSettings() {
	}

	public record GenerationContext(ChunkGenerator chunkGenerator, LevelHeightAccessor heightAccessor, RandomState randomState) {
	}

	/** Where a structure starts and how its pieces are laid out. */
	public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
		public StructurePiecesBuilder getPiecesBuilder() {
			StructurePiecesBuilder builder = new StructurePiecesBuilder();
			generator.accept(builder);
			return builder;
		}
	}
}
