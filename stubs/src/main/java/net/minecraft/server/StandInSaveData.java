// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The world's saved attachments, one JSON file: {"players": {uuid: {type: value}},
 * "levels": {dimension: {"attachments": {type: value}, "chunks": {"x,z": {type: value}}}}}.
 * Persistent attachment types are written through their codecs; entries of players who are
 * offline are kept as read.
 */
public class StandInSaveData {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private final Path file;
	private JsonObject players = new JsonObject();
	private JsonObject levels = new JsonObject();

	public StandInSaveData(Path file) {
		this.file = file;
	}

	public void read() {
		if (!Files.exists(file)) return;
		try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			JsonObject root = GSON.fromJson(r, JsonObject.class);
			if (root.has("players")) players = root.getAsJsonObject("players");
			if (root.has("levels")) levels = root.getAsJsonObject("levels");
		} catch (IOException e) {
			throw new RuntimeException("Cannot read " + file, e);
		}
	}

	public void write() {
		JsonObject root = new JsonObject();
		root.add("players", players);
		root.add("levels", levels);
		try {
			Files.createDirectories(file.toAbsolutePath().getParent());
			try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
				GSON.toJson(root, w);
			}
		} catch (IOException e) {
			throw new RuntimeException("Cannot write " + file, e);
		}
	}

	public void loadPlayer(ServerPlayer player) {
		JsonElement saved = players.get(player.getUUID().toString());
		if (saved != null) decodeInto(saved.getAsJsonObject(), player);
	}

	public void savePlayer(ServerPlayer player) {
		players.add(player.getUUID().toString(), encode(player));
	}

	public void loadLevel(ServerLevel level) {
		JsonElement saved = levels.get(level.dimension().identifier().toString());
		if (saved == null) return;
		JsonObject o = saved.getAsJsonObject();
		if (o.has("attachments")) decodeInto(o.getAsJsonObject("attachments"), level);
		if (o.has("chunks")) {
			for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("chunks").entrySet()) {
				String[] xz = e.getKey().split(",");
				LevelChunk chunk = level.getChunkAt(new BlockPos(Integer.parseInt(xz[0]) * 16, 0, Integer.parseInt(xz[1]) * 16));
				decodeInto(e.getValue().getAsJsonObject(), chunk);
			}
		}
	}

	public void saveLevel(ServerLevel level) {
		JsonObject o = new JsonObject();
		o.add("attachments", encode(level));
		JsonObject chunks = new JsonObject();
		for (Map.Entry<ChunkPos, LevelChunk> e : level.loadedChunks().entrySet()) {
			JsonObject c = encode(e.getValue());
			if (!c.isEmpty()) chunks.add(e.getKey().x() + "," + e.getKey().z(), c);
		}
		o.add("chunks", chunks);
		levels.add(level.dimension().identifier().toString(), o);
	}

	@SuppressWarnings("unchecked")
	private static JsonObject encode(AttachmentTarget target) {
		JsonObject out = new JsonObject();
		for (Map.Entry<AttachmentType<?>, Object> e : target.getAttachments().entrySet()) {
			AttachmentType<Object> type = (AttachmentType<Object>) e.getKey();
			if (!type.persistent()) continue;
			DataResult<JsonElement> r = type.codec().encodeJson(e.getValue());
			// A value that fails to encode stops the save here, whereas Fabric's attachment saving
			// logs the failure and leaves that value out.
			if (r.isError()) throw new IllegalStateException("Cannot save attachment " + type.identifier() + ": " + r.error().get());
			out.add(type.identifier().toString(), r.getOrThrow());
		}
		return out;
	}

	private static void decodeInto(JsonObject saved, AttachmentTarget target) {
		for (Map.Entry<String, JsonElement> e : saved.entrySet()) {
			AttachmentType<?> type = AttachmentRegistry.get(Identifier.parse(e.getKey()));
			if (type == null || !type.persistent()) continue;
			DataResult<?> r = type.codec().decodeJson(e.getValue());
			// A value that fails to decode stops loading here, whereas Fabric's attachment loading
			// logs the failure and skips that value.
			if (r.isError()) throw new IllegalStateException("Cannot load attachment " + type.identifier() + ": " + r.error().get());
			target.getAttachments().put(type, r.getOrThrow());
		}
	}
}
