// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.server.packs.repository;

import net.minecraft.world.level.validation.DirectoryValidator;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BiConsumer;

public class FolderRepositorySource {
    /** Finds no packs: pack files are not read here. */
    public static void discoverPacks(Path folder, DirectoryValidator validator, BiConsumer<Path, Pack.ResourcesSupplier> output)
            throws IOException {
    }
}
