package de.norteno;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.StandInLauncher;

/** Starts the mod as the stand-in launcher does: once per JVM, then one game per test in its own folder. */
final class TestHost {
    static final Path GAME_DIR = temp("mcpets-game");

    private TestHost() {}

    /** A new game in a fresh folder: server started, "Player" joined with the given op level. */
    static StandInLauncher.Session start(int opLevel) {
        return start(temp("mcpets-world"), opLevel);
    }

    static StandInLauncher.Session start(Path dir, int opLevel) {
        try {
            StandInLauncher.initialize(GAME_DIR);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return StandInLauncher.start(dir, opLevel, 0);
    }

    static Path temp(String prefix) {
        try {
            return Files.createTempDirectory(prefix);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
