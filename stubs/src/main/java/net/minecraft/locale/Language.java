// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/** The en_us translations of every mod and library on the class path. */
public class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static Language instance;

    private final Map<String, String> entries = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            instance.load();
        }
        return instance;
    }

    /** Reads every assets/NAMESPACE/lang/en_us.json under each "assets" root the class loader knows, in folders or jars. */
    private void load() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        if (LANG_FILE.matcher(entry.getName()).matches()) {
                            try (Reader reader = new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8)) {
                                read(reader);
                            }
                        }
                    }
                } else {
                    Path assets = Path.of(root.toURI());
                    try (var files = Files.walk(assets)) {
                        for (Path file : (Iterable<Path>) files::iterator) {
                            String relative = "assets/" + assets.relativize(file).toString().replace('\\', '/');
                            if (LANG_FILE.matcher(relative).matches()) {
                                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                                    read(reader);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not read translations", e);
        }
    }

    private void read(Reader reader) {
        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
        // Each value is stored exactly as written, while Minecraft rewrites %d and %f style
        // placeholders to %s as it loads a language file.
        json.entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
    }

    public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public boolean has(String key) { return entries.containsKey(key); }
}
