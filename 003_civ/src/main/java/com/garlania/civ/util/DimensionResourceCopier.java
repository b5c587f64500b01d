/*
 * Copies preset dimension folders and a skin database from the mod's classpath resources into
 * world save folders, writing only files whose SHA-256 content differs from what is already there.
 * copyDimensionToSaves picks the world folders, copyToDimSave handles one dimension in one world,
 * and both it and copySkinDatabase hand a resource root to copyFileTree, going through
 * copyJarResources when the resources sit inside a jar. copySingle compares each file against a
 * hash from the bundled manifest, or against a hash of the source file when the manifest has none.
 * After an error-free dimension copy the manifest hashes are stored in the target, so later starts
 * can skip an unchanged dimension entirely.
 */
package com.garlania.civ.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garlania.civ.CIVCoreMod;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Copies mod resource directories into save-based location: saves/{world}/dimensions/{modid}/{dim}.
 * Compares file hashes before copying and only replaces files whose content differs.
 */
public class DimensionResourceCopier {

    /**
     * Used as a folder name, giving targets such as
     * saves/{world}/dimensions/incandescentveritycore/gyms_dim.
     */
    private static final String MOD_ID = "incandescentveritycore";

    // Resource root inside the mod jar
    private static final String PRESET_ROOT = "/civ_dim_preset";
    private static final String SKIN_DATABASE_ROOT = "/skin-database";
    /**
     * Classpath JSON read by loadHashes: an object keyed by dimension name, each value mapping a
     * relative file path with forward slashes to a SHA-256 hex string.
     */
    private static final String HASH_MANIFEST = "/civ_dim_preset_hashes.json";
    private static final Logger LOGGER = CIVCoreMod.LOGGER;
    private static final Gson GSON = new Gson();

    // Add more dimension names here when needed.
    private static final String[] DIMENSION_NAMES = {
            "research_institute",
            "gyms_dim",
            "lapilaz_city_dim"
    };

    /**
     * Main entry: copy all dimensions to save folder.
     */
    public static void copyDimensionToSaves(MinecraftServer server) {
        Path gameDir = FMLPaths.GAMEDIR.get();
        // Only the integrated-server branch scans this folder.
        Path savesDir = gameDir.resolve("saves");

        if (server.isDedicatedServer()) {
            // Dedicated server: only one world
            Path saveFolder = gameDir.resolve(server.getWorldData().getLevelName());
            copyAllDimensions(saveFolder);
        } else {
            // Integrated server: scan all save folders (may have multiple)
            // Note: This runs on every world start, but existing files are only replaced when their hash differs.
            try (Stream<Path> stream = Files.list(savesDir)) {
                // Every subdirectory of saves is treated as a world and receives every dimension;
                // plain files are skipped. If listing fails, the error is logged and the skin copy
                // below still runs.
                stream.filter(Files::isDirectory)
                        .forEach(DimensionResourceCopier::copyAllDimensions);
            } catch (IOException e) {
                LOGGER.error("CIV Core: Failed to list save directories: {}", e.getMessage());
            }
        }

        // Whichever branch ran, the skin database goes only to the running server's own world
        // root. It passes an empty hash map, so every skin file is compared by hashing its source.
        copySkinDatabase(server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize());
    }

    private static void copySkinDatabase(Path saveFolder) {
        Path targetPath = saveFolder.resolve("skin-database");
        try {
            Files.createDirectories(targetPath);
            URL resourceUrl = CIVCoreMod.class.getResource(SKIN_DATABASE_ROOT);
        if (resourceUrl == null) {
                LOGGER.error("CIV Core: Resource directory not found: {}", SKIN_DATABASE_ROOT);
            return;
        }

            List<String> errors = new ArrayList<>();
            int copiedCount;
            // Resources inside a packaged jar have the "jar" protocol and must be read through a
            // zip file system; otherwise the URL converts straight to a filesystem Path.
            if ("jar".equals(resourceUrl.getProtocol())) {
                copiedCount = copyJarResources(resourceUrl, SKIN_DATABASE_ROOT, targetPath, errors, Map.of());
            } else {
                Path rootPath = Paths.get(resourceUrl.toURI());
                copiedCount = copyFileTree(rootPath, rootPath, targetPath, errors, Map.of());
            }

            if (errors.isEmpty()) {
                LOGGER.info("CIV Core: Copied {} skin database file(s) to {}", copiedCount, targetPath);
            } else {
                LOGGER.warn("CIV Core: Copied {} skin database file(s) with {} error(s) to {}", copiedCount, errors.size(), targetPath);
                for (String error : errors) {
                    LOGGER.warn("CIV Core:   - {}", error);
                }
            }
        } catch (IOException | URISyntaxException e) {
            LOGGER.error("CIV Core: Failed to copy skin database to {}: {}", targetPath, e.getMessage());
        }
    }

    private static void copyAllDimensions(Path saveFolder) {
        // Each dimension logs its own failures inside copyToDimSave, so one failing dimension does
        // not stop the next.
        for (String dimName : DIMENSION_NAMES) {
            copyToDimSave(saveFolder, dimName);
        }
    }

    /**
     * Copy one dimension resource directory to save folder.
     *
     * @param saveFolder  game-dir/saves/world/
     * @param dimName     dimension name, e.g. research_institute
     */
    private static void copyToDimSave(Path saveFolder, String dimName) {
        // Target: saves/{world}/dimensions/{modId}/{dimName}
        Path targetPath = saveFolder
                .resolve("dimensions")
                .resolve(MOD_ID)
                .resolve(dimName);

        String sourceRoot = PRESET_ROOT + "/" + dimName;

        try {
            // The target is created before the resource lookup, so an empty directory remains even
            // when the resource is missing.
            Files.createDirectories(targetPath);

            URL resourceUrl = CIVCoreMod.class.getResource(sourceRoot);

            if (resourceUrl == null) {
                LOGGER.error("CIV Core: Resource directory not found: {}", sourceRoot);
                return;
            }

            List<String> errors = new ArrayList<>();
            Map<String, String> expectedHashes = loadHashes(dimName);
            Path hashFile = targetPath.resolve(".civ_dim_preset_hashes.json");
            Map<String, String> existingHashes = loadTargetHashes(hashFile);
            // The skip needs a non-empty match, so when the manifest is missing (both maps empty)
            // every start falls through to per-file comparison. Files edited or deleted in the
            // save are not restored while the stored hashes still match the manifest.
            if (!existingHashes.isEmpty() && existingHashes.equals(expectedHashes)) {
                LOGGER.info("CIV Core: Preset hashes for '{}' are unchanged; skipping update", dimName);
                return;
            }

            int copiedCount;
            if ("jar".equals(resourceUrl.getProtocol())) {
                copiedCount = copyJarResources(resourceUrl, sourceRoot, targetPath, errors, expectedHashes);
            } else {
                Path rootPath = Paths.get(resourceUrl.toURI());
                copiedCount = copyFileTree(rootPath, rootPath, targetPath, errors, expectedHashes);
            }
            // Written only when every file copied without error; the next start compares
            // against this file.
            if (errors.isEmpty()) {
                writeTargetHashes(hashFile, expectedHashes);
                LOGGER.info("CIV Core: Checked/synchronized {} file(s) in dimension '{}'", copiedCount, dimName);
            } else {
                LOGGER.warn("CIV Core: Checked/synchronized {} file(s) with {} error(s) in '{}'", copiedCount, errors.size(), dimName);
                for (String err : errors) {
                    LOGGER.warn("CIV Core:   - {}", err);
                }
            }

        } catch (IOException | URISyntaxException e) {
            LOGGER.error("CIV Core: Failed to copy dimension '{}': {}", dimName, e.getMessage());
        }
    }

    /**
     * Copy resources from jar.
     */
    private static int copyJarResources(URL jarUrl, String resourcePath, Path targetPath, List<String> errors, Map<String, String> expectedHashes) throws IOException {
        // A jar URL path looks like "file:/mods/x.jar!/civ_dim_preset/gyms_dim"; cutting from
        // index 5 up to '!' drops "file:" and leaves "/mods/x.jar", whose percent-escapes such as
        // %20 are decoded next.
        String jarPath = jarUrl.getPath().substring(5, jarUrl.getPath().indexOf("!"));
        jarPath = URLDecoder.decode(jarPath, StandardCharsets.UTF_8);
        // A new zip file system is opened on each call and closed when the try ends, so all
        // copying from its paths has to finish inside this block.
        try (FileSystem fs = FileSystems.newFileSystem(Path.of(jarPath), (ClassLoader) null)) {
            Path rootInJar = fs.getPath(resourcePath);
            return copyFileTree(rootInJar, rootInJar, targetPath, errors, expectedHashes);
        }
    }

    /**
     * Copy one file tree from source path to target path.
     */
    private static int copyFileTree(Path source, Path rootOfSource, Path rootOfTarget, List<String> errors, Map<String, String> expectedHashes) {
        // A one-element array lets the lambda increment the count, since a lambda cannot reassign
        // a local variable.
        int[] count = {0};
        // The walk visits the root itself first; its relative path is empty and maps onto
        // rootOfTarget.
        try (Stream<Path> walk = Files.walk(source)) {
            walk.forEach(p -> {
                // Directories are neither counted nor reported as errors, since copySingle returns
                // false for them.
                if (Files.isDirectory(p)) {
                    copySingle(p, rootOfSource, rootOfTarget, expectedHashes);
                } else {
                    if (copySingle(p, rootOfSource, rootOfTarget, expectedHashes)) {
                        // Files that were already identical and left untouched are counted too, so
                        // the logged number is files checked, not files written.
                        count[0]++;
                    } else {
                        errors.add("Failed to copy: " + rootOfSource.relativize(p));
                    }
                }
            });
        } catch (IOException e) {
            // Only a failure to open the walk is recorded here, as a single error; the count stays
            // at zero.
            errors.add("Failed to walk directory: " + source + " (" + e.getMessage() + ")");
        }
        return count[0];
    }

    /**
     * Copy one source path to target path.
     * rootSource is the base root in source tree. Relative path is computed from it.
     * rootTarget (example: .../research_institute) is the base root for all copied files.
     *
     * Example:
     *   rootSource = a/b/c/research_institute
     *   rootTarget = d/e/f/g/research_institute
     *   actual source = a/b/c/research_institute/data/rp
     *   actual target = d/e/f/g/research_institute/data/rp
     */
    private static boolean copySingle(Path source, Path rootSource, Path rootTarget, Map<String, String> expectedHashes) {
        try {
            // Compute relative path from source root.
            Path relative = rootSource.relativize(source);
            // Resolving by string converts a zip-file-system relative path into the target's
            // default file system, since resolving a Path from a different provider is rejected.
            Path targetPath = rootTarget.resolve(relative.toString());

            if (Files.isDirectory(source)) {
                // Create directory directly; no existence check needed.
                Files.createDirectories(targetPath);
                return false;
            }

            // File case.
            // Create parent directories first (required before calling copy).
            Files.createDirectories(targetPath.getParent());

            // Backslashes become slashes so relative names on Windows, such as "data\rp", match
            // manifest keys like "data/rp".
            String relativeName = rootSource.relativize(source).toString().replace('\\', '/');
            String expectedHash = expectedHashes.get(relativeName);
            // With no manifest entry, the source file itself is hashed, so unlisted files and the
            // skin database are still compared by content.
            if (expectedHash == null) {
                expectedHash = sha256(source);
            }
            // A missing target, or one whose hash differs, falls through to the copy below.
            if (Files.exists(targetPath)) {
                String targetHash = sha256(targetPath);
                if (expectedHash.equals(targetHash)) {
                    return true;
                }
            }

            // Copy file.
            Files.copy(source, targetPath, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            // An I/O failure yields false, which copyFileTree turns into a "Failed to copy" error
            // for that file.
            return false;
        }
    }

    private static Map<String, String> loadHashes(String dimName) {
        Map<String, String> result = new HashMap<>();
        try (InputStream inputStream = CIVCoreMod.class.getResourceAsStream(HASH_MANIFEST)) {
            if (inputStream == null) {
                LOGGER.warn("CIV Core: Dimension hash manifest is missing; using source comparison");
                return result;
            }
            JsonObject root = GSON.fromJson(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            // A dimension absent from the manifest leaves the map empty, so every file is hashed
            // from its source.
            JsonObject dimension = root.has(dimName) ? root.getAsJsonObject(dimName) : null;
            if (dimension != null) {
                dimension.entrySet().forEach(entry -> result.put(entry.getKey(), entry.getValue().getAsString()));
            }
        } catch (Exception exception) {
            // Catching Exception also covers malformed JSON, a non-object root or non-string
            // values; the map may then be empty or only partly filled.
            LOGGER.warn("CIV Core: Failed to read dimension hash manifest: {}", exception.getMessage());
        }
        return result;
    }

    private static Map<String, String> loadTargetHashes(Path hashFile) {
        // A missing hash file gives an empty map, which never passes the skip check in
        // copyToDimSave.
        if (!Files.isRegularFile(hashFile)) {
            return new HashMap<>();
        }
        try (InputStream inputStream = Files.newInputStream(hashFile)) {
            JsonObject json = JsonParser.parseString(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, String> result = new HashMap<>();
            json.entrySet().forEach(entry -> result.put(entry.getKey(), entry.getValue().getAsString()));
            return result;
        } catch (Exception exception) {
            LOGGER.warn("CIV Core: Failed to read target dimension hash file {}: {}", hashFile, exception.getMessage());
            return new HashMap<>();
        }
    }

    private static void writeTargetHashes(Path hashFile, Map<String, String> hashes) {
        try {
            Files.createDirectories(hashFile.getParent());
            // TRUNCATE_EXISTING keeps an older, longer file from leaving trailing content after
            // the new JSON.
            Files.writeString(hashFile, GSON.toJson(hashes) + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        } catch (IOException exception) {
            LOGGER.warn("CIV Core: Failed to write target dimension hash file {}: {}", hashFile, exception.getMessage());
        }
    }

    private static String sha256(Path path) throws IOException {
        try (InputStream inputStream = Files.newInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The file is streamed in 8192-byte chunks, so large files are never held in memory
            // whole.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder builder = new StringBuilder(64);
            for (byte value : digest.digest()) {
                // Each of the 32 digest bytes becomes two lowercase hex digits (byte -1 gives
                // "ff"), 64 characters in all; manifest values must use the same lowercase form to
                // compare equal.
                builder.append(String.format("%02x", value));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException exception) {
            // Rethrowing as IOException lets callers treat a missing algorithm like any other copy
            // failure.
            throw new IOException("SHA-256 is unavailable", exception);
        }
    }
}
