// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** The client's assets: {@code ns:path} is the class path file {@code /assets/ns/path}. */
public class ResourceManager {
	public Optional<Resource> getResource(Identifier id) {
		String path = "/assets/" + id.getNamespace() + "/" + id.getPath();
		return ResourceManager.class.getResource(path) == null ? Optional.empty() : Optional.of(new Resource(path));
	}

	public InputStream open(Identifier id) throws IOException {
		Optional<Resource> r = getResource(id);
		if (r.isEmpty()) throw new IOException("missing resource " + id);
		return r.get().open();
	}
}
