// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.server.packs.repository;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.world.level.validation.DirectoryValidator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

public class FolderRepositorySource {
    /** Hands on each pack in the folder, a folder or a .zip file, by name; its files are not read here. */
    public static void discoverPacks(Path folder, DirectoryValidator validator, BiConsumer<Path, Pack.ResourcesSupplier> output)
            throws IOException {
        List<Path> packs;
        try (Stream<Path> entries = Files.list(folder)) {
            packs = entries.filter(p -> Files.isDirectory(p) || p.getFileName().toString().endsWith(".zip")).sorted().toList();
        }
        for (Path pack : packs) {
            output.accept(pack, new Pack.ResourcesSupplier() {
                @Override
                public PackResources openPrimary(PackLocationInfo location) { return new PathPackResources(location, pack); }

                @Override
                public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) { return openPrimary(location); }
            });
        }
    }
}
