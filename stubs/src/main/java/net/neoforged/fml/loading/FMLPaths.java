// Stand-in for NeoForge 21.1 for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The game's folders: the game folder ({@link #gameDir}, under the working directory) and its config folder. */
public enum FMLPaths {
    GAMEDIR("");

    /** Set by the loader before any mod is constructed. */
    public static Path gameDir = Path.of("run");

    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    /** The folder, created if missing. */
    public Path get() {
        Path path = gameDir.toAbsolutePath().resolve(relative).normalize();
        try {
            return Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
