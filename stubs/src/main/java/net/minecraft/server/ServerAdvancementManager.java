// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

/** The advancements the server knows, by id: read from {@code data/<namespace>/advancement/<path>.json}. */
public class ServerAdvancementManager {
	private static final String DIR = "data/";
	private static final String KIND = "/advancement/";

	private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

	public AdvancementHolder get(Identifier id) {
		return advancements.get(id);
	}

	/** Reads every advancement file of the class path (directories and jars). */
	public void load() {
		advancements.clear();
		try {
			// Advancements come from the class path in this stub, unlike Minecraft, which loads
			// them from the enabled data packs on each reload.
			Enumeration<URL> roots = ServerAdvancementManager.class.getClassLoader().getResources("data");
			while (roots.hasMoreElements()) {
				URL root = roots.nextElement();
				if (root.getProtocol().equals("file")) readDirectory(Path.of(root.toURI()).getParent());
				else if (root.getProtocol().equals("jar")) readJar(root.getPath().substring("file:".length(), root.getPath().indexOf('!')));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	private void readDirectory(Path base) throws IOException {
		List<Path> files;
		try (Stream<Path> s = Files.walk(base.resolve("data"))) {
			files = s.filter(p -> p.toString().endsWith(".json")).toList();
		}
		for (Path f : files) {
			String name = base.relativize(f).toString().replace('\\', '/');
			try (InputStream in = Files.newInputStream(f)) {
				read(name, in);
			}
		}
	}

	private void readJar(String jarPath) throws IOException {
		try (JarFile jar = new JarFile(java.net.URLDecoder.decode(jarPath, StandardCharsets.UTF_8))) {
			for (JarEntry e : java.util.Collections.list(jar.entries())) {
				if (!e.getName().startsWith(DIR) || !e.getName().endsWith(".json")) continue;
				try (InputStream in = jar.getInputStream(e)) {
					read(e.getName(), in);
				}
			}
		}
	}

	/** {@code name} is {@code data/<namespace>/advancement/<path>.json}; other data files are skipped. */
	private void read(String name, InputStream in) throws IOException {
		int kind = name.indexOf(KIND);
		if (!name.startsWith(DIR) || kind < 0 || name.indexOf('/', DIR.length()) != kind) return;
		String namespace = name.substring(DIR.length(), kind);
		String path = name.substring(kind + KIND.length(), name.length() - ".json".length());
		JsonObject json;
		try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			json = JsonParser.parseReader(r).getAsJsonObject();
		}
		// Only the criterion names are kept in this stub; Minecraft also parses triggers,
		// requirements, rewards, parent and display, and rejects invalid advancement files.
		List<String> criteria = new ArrayList<>(json.has("criteria") ? json.getAsJsonObject("criteria").keySet() : List.of());
		Identifier id = Identifier.fromNamespaceAndPath(namespace, path);
		advancements.put(id, new AdvancementHolder(id, criteria));
	}
}
