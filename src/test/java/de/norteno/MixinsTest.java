/*
 * Checks that each mixin config on the test classpath lists exactly the top-level classes compiled
 * into its package, and that each listed class can be loaded. The test calls the helper once per
 * config file. The helper reads the JSON, collects the names from the "mixins", "client" and
 * "server" arrays, and lists the package directory's .class files. It then compares the two sorted
 * sets and loads every listed name.
 */
package de.norteno;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MixinsTest {
    @Test
    void everyMixinClassIsListedInItsConfigAndLoads() throws Exception {
        mixinConfig("norteno.mixins.json");
        mixinConfig("norteno.client.mixins.json");
    }

    private static void mixinConfig(String name) throws Exception {
        JsonObject json;
        try (var in = new InputStreamReader(MixinsTest.class.getResourceAsStream("/" + name), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(in).getAsJsonObject();
        }
        String pkg = json.get("package").getAsString();
        Set<String> listed = new TreeSet<>();
        for (String key : List.of("mixins", "client", "server")) {
            // The names go into a set, so a class listed in two arrays counts once and still
            // matches the single compiled file.
            if (json.has(key)) for (JsonElement e : json.getAsJsonArray(key)) listed.add(e.getAsString());
        }
        // The "package" value becomes a resource path by swapping dots for slashes, so "a.b" is
        // looked up as "/a/b".
        Path dir = Path.of(MixinsTest.class.getResource("/" + pkg.replace('.', '/')).toURI());
        Set<String> compiled;
        try (var files = Files.list(dir)) {
            // Names containing '$' are nested or anonymous classes and are left out. The substring
            // drops the six characters of ".class", so "FooMixin.class" becomes "FooMixin".
            compiled = files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".class") && !f.contains("$"))
                    .map(f -> f.substring(0, f.length() - 6)).collect(Collectors.toCollection(TreeSet::new));
        }
        // Both sides are TreeSets, so the failure message shows the names in sorted order,
        // labelled with the config's file name.
        assertEquals(compiled, listed, name);
        // Class.forName throws ClassNotFoundException for a listed name that cannot be loaded,
        // which fails the test.
        for (String cls : listed) Class.forName(pkg + "." + cls);
    }
}
