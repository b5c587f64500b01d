/*
 * Runs the example host's data generation in a child JVM, once for the server side and once for
 * the client side, and checks the files written into a temporary directory. The server run must
 * produce exactly the story dimensions, their types and the void biome, with two of them matching
 * the copies on the classpath. The client run must produce English and Chinese language files with
 * identical key sets. Each run must leave the other side's output folder absent.
 */
package com.garlania.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/** The data run of the example host, in a process of its own as NeoForge's is. */
class DataRunTest {

    @Test
    void theServerDataRunWritesTheStoryDimensions(@TempDir Path out) throws Exception {
        dataRun(out, "--server");

        Path data = out.resolve("data/incandescentveritycore");
        try (Stream<Path> files = Files.walk(data)) {
            // Paths are made relative, normalised to forward slashes and sorted, so the comparison
            // holds on any platform. log.txt sits outside the walked folder and is not counted.
            assertEquals(List.of("dimension/gyms_dim.json", "dimension/jirachi_dream.json", "dimension/lapilaz_city_dim.json",
                            "dimension/research_institute.json", "dimension_type/gyms_dim_type.json",
                            "dimension_type/jirachi_dream_type.json", "dimension_type/lapilaz_city_dim_type.json",
                            "dimension_type/research_institute_type.json", "worldgen/biome/void.json"),
                    files.filter(Files::isRegularFile).map(f -> data.relativize(f).toString().replace('\\', '/')).sorted().toList());
        }
        // Spot-checks a few generated values in the dream dimension and its type.
        JsonObject dream = JsonParser.parseString(Files.readString(data.resolve("dimension/jirachi_dream.json"))).getAsJsonObject();
        assertEquals("incandescentveritycore:jirachi_dream_type", dream.get("type").getAsString());
        assertEquals("incandescentveritycore:void", dream.getAsJsonObject("generator").getAsJsonObject("settings").get("biome").getAsString());
        JsonObject dreamType = JsonParser.parseString(Files.readString(data.resolve("dimension_type/jirachi_dream_type.json"))).getAsJsonObject();
        assertEquals(18000, dreamType.get("fixed_time").getAsLong());
        assertEquals("#minecraft:infiniburn_end", dreamType.get("infiniburn").getAsString());
        assertFalse(Files.exists(out.resolve("assets")), "the client's part was not asked for");
        for (String file : List.of("dimension/research_institute.json", "dimension_type/research_institute_type.json")) {
            // Each listed output file must equal, as UTF-8 text, the file at the same path read
            // from the test classpath.
            try (var shipped = DataRunTest.class.getResourceAsStream("/data/incandescentveritycore/" + file)) {
                assertEquals(Files.readString(data.resolve(file)), new String(shipped.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8),
                        file + " in the mod's jar is what the data run writes");
            }
        }
    }

    @Test
    void theClientDataRunWritesBothLanguagesWithTheSameKeys(@TempDir Path out) throws Exception {
        dataRun(out, "--client");

        Path lang = out.resolve("assets/incandescentveritycore/lang");
        JsonObject english = JsonParser.parseString(Files.readString(lang.resolve("en_us.json"))).getAsJsonObject();
        JsonObject chinese = JsonParser.parseString(Files.readString(lang.resolve("zh_cn.json"))).getAsJsonObject();
        // Both languages must define the same keys; a few English strings are then checked
        // verbatim.
        assertEquals(english.keySet(), chinese.keySet());
        assertEquals("Sitting NPC Coordinate Rod", english.get("item.incandescentveritycore.npc_sitting_coordinate_rod").getAsString());
        assertEquals("Trainer Basics", english.get("guide.incandescentveritycore.catalog.category.basics").getAsString());
        assertTrue(chinese.has("guide.incandescentveritycore.catalog.category.basics"));
        assertFalse(Files.exists(out.resolve("data")), "the server's part was not asked for");
    }

    /** Runs the host's data run for one side into out, in a process of its own, and checks that it ends well. */
    private static void dataRun(Path out, String side) throws Exception {
        // Starts the running JVM's java binary with the test classpath and ExampleHost as main
        // class. stderr is merged into stdout, which is written to log.txt under out.
        Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ExampleHost.class.getName(), "--data", out.toString(), side)
                .redirectErrorStream(true).redirectOutput(out.resolve("log.txt").toFile()).start();
        // Exit code 0 is required. The log is read only if the assertion fails, and becomes its
        // message.
        assertEquals(0, run.waitFor(), () -> readLog(out));
    }

    private static String readLog(Path out) {
        try {
            // An unreadable log yields the exception's text, so the failure still has a message.
            return Files.readString(out.resolve("log.txt"));
        } catch (java.io.IOException e) {
            return e.toString();
        }
    }
}
