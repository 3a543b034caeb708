// Stand-in for Fabric Loader (not served here): only the members this mod calls.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

/** The loader's state, set up by the launcher: the game directory and the mods read from fabric.mod.json. */
public final class FabricLoaderImpl implements FabricLoader {
	public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

	private final Map<String, ModContainer> mods = new LinkedHashMap<>();
	private Path gameDir = Path.of("run");

	private FabricLoaderImpl() {
	}

	public void setGameDir(Path gameDir) {
		this.gameDir = gameDir;
	}

	/** The config directory, created when missing, as the loader does. */
	@Override
	public Path getConfigDir() {
		Path dir = gameDir.resolve("config");
		try {
			java.nio.file.Files.createDirectories(dir);
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		return dir;
	}

	@Override
	public Optional<ModContainer> getModContainer(String id) {
		return Optional.ofNullable(mods.get(id));
	}

	public void addMod(String id, String version) {
		Version v = () -> version;
		ModMetadata meta = () -> v;
		mods.put(id, () -> meta);
	}
}
