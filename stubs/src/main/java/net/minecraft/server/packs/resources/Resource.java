// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** One resource file, read from the class path. */
public class Resource {
	private final String path;

	Resource(String path) {
		this.path = path;
	}

	public InputStream open() throws IOException {
		InputStream in = Resource.class.getResourceAsStream(path);
		if (in == null) throw new IOException("missing resource " + path);
		return in;
	}
}
