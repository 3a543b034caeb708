// Stand-in for Fabric Loader (not served here): only the members this mod calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
	static FabricLoader getInstance() {
		return FabricLoaderImpl.INSTANCE;
	}

	/** {@code <game dir>/config}. */
	Path getConfigDir();

	Optional<ModContainer> getModContainer(String id);
}
