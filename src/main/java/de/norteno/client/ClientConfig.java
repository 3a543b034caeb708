/*
 * Holds client-only settings in static fields and moves them to and from a properties file. load
 * clamps the volume to 0–100 and logs bad input rather than throwing. save writes all six fields
 * back, so a change made in memory persists only once save is called.
 */
package de.norteno.client;

import de.norteno.NorteNo;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Persisted client-only settings (pet-companions-client.properties). */
final class ClientConfig {
    /** Sound volume 0–100. */
    static int volume = 100;
    static boolean hud = true;
    /** Saved HUD position; -1 when none is set. */
    static double hudX = -1;
    static double hudY = -1;

    /** Whether to draw spawn-egg icons. */
    static boolean eggIcons = false;

    /** Whether skin particles are shown. */
    static boolean skinParticles = true;

    private ClientConfig() {}

    private static Path file() {
        return NorteNo.configFile("pet-companions-client.properties", "mcpets-client.properties");
    }

    static void load() {
        Path f = file();
        // A missing file leaves the field defaults in place.
        if (!Files.exists(f)) return;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(f)) {
            p.load(r);
            // Fields are assigned in order, so a malformed number stops the rest: a bad volume
            // leaves every field unchanged, while a bad hud_x leaves only the HUD position
            // unchanged. A volume of 150 becomes 100.
            volume = Math.max(0, Math.min(100, Integer.parseInt(p.getProperty("volume", "100").trim())));
            hud = Boolean.parseBoolean(p.getProperty("hud", "true").trim());
            eggIcons = Boolean.parseBoolean(p.getProperty("egg_icons", "false").trim());
            skinParticles = Boolean.parseBoolean(p.getProperty("skin_particles", "true").trim());
            hudX = Double.parseDouble(p.getProperty("hud_x", "-1").trim());
            hudY = Double.parseDouble(p.getProperty("hud_y", "-1").trim());
        } catch (IOException | NumberFormatException e) {
            NorteNo.LOGGER.warn("Pet Companions: could not read {}", f, e);
        }
    }

    static void save() {
        Properties p = new Properties();
        p.setProperty("volume", String.valueOf(volume));
        p.setProperty("hud", String.valueOf(hud));
        p.setProperty("egg_icons", String.valueOf(eggIcons));
        p.setProperty("skin_particles", String.valueOf(skinParticles));
        p.setProperty("hud_x", String.valueOf(hudX));
        p.setProperty("hud_y", String.valueOf(hudY));
        // A write failure is only logged, and the in-memory values stay as they are.
        try (Writer w = Files.newBufferedWriter(file())) {
            p.store(w, "Pet Companions client settings");
        } catch (IOException e) {
            NorteNo.LOGGER.warn("Pet Companions: could not save client settings", e);
        }
    }
}
