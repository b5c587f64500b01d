// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.data;

import java.nio.file.Path;

/** Where a data run writes what its providers generate. */
public class PackOutput {
    private final Path outputFolder;

    public PackOutput(Path outputFolder) { this.outputFolder = outputFolder; }

    public Path getOutputFolder() { return outputFolder; }
}
