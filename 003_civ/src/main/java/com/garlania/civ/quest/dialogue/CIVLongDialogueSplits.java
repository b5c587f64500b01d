/*
 * Loads the reviewed long-dialogue continuations from a bundled UTF-8 TSV once, during class
 * initialization, and serves them as an unmodifiable, file-ordered map from base key to its
 * ordered parts. Any catalog problem throws IllegalStateException from the static initializer, so
 * the class fails to initialize. Callers register DialogueText instances whose key has splits
 * through capture, read them back with captured, and use splitKey with addTranslations so that
 * generated per-part keys match between translation registration and lookup.
 */
package com.garlania.civ.quest.dialogue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import org.arcadia.arc_quest.dialogue.api.DialogueText;

/**
 * Durable storage for reviewed long-text continuations. Reviewers edit plain TSV cells,
 * with literal "\n", "\r", "\t", and "\\" escapes for the two languages.
 */
public final class CIVLongDialogueSplits {
    private static final String CATALOG = "/assets/incandescentveritycore/story/dialogue_splits.tsv";
    /**
     * loadSplits requires the number of distinct base keys to equal this value exactly.
     */
    private static final int EXPECTED_DIALOGUE_COUNT = 0;
    private static final Map<String, List<Part>> SPLITS = loadSplits();
    /**
     * Weak keys let an entry disappear once its DialogueText is no longer strongly referenced
     * elsewhere. The synchronized wrapper guards access from more than one thread.
     */
    private static final Map<DialogueText, CapturedText> CAPTURED_TEXTS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private CIVLongDialogueSplits() {
    }

    public record Part(String zhText, String enText) {
    }

    public record CapturedText(String key, DialogueText.DialogueArg[] args) {
        /**
         * Returns a copy so callers cannot change the stored argument array.
         */
        public DialogueText.DialogueArg[] args() {
            return args.clone();
        }
    }

    /**
     * Records nothing unless the key has split parts. A null args array is stored as an empty one,
     * and a non-null array is cloned.
     */
    public static void capture(DialogueText text, String key, DialogueText.DialogueArg[] args) {
        if (text == null || !SPLITS.containsKey(key)) {
            return;
        }
        CAPTURED_TEXTS.put(text, new CapturedText(key, args == null ? new DialogueText.DialogueArg[0] : args.clone()));
    }

    public static CapturedText captured(DialogueText text) {
        return CAPTURED_TEXTS.get(text);
    }

    public static List<Part> parts(String key) {
        return SPLITS.getOrDefault(key, List.of());
    }

    /**
     * The suffix is one-based, so ("intro", 0) gives "intro.split_1".
     */
    public static String splitKey(String baseKey, int zeroBasedIndex) {
        return baseKey + ".split_" + (zeroBasedIndex + 1);
    }

    /**
     * Only Han-script code points are counted, at 200 ms each, with a 1000 ms floor: 3 Han
     * characters give 600, raised to 1000, while 10 give 2000.
     */
    public static int delayFor(Part part) {
        long hanCharacters = part.zhText().codePoints()
                .filter(codePoint -> Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN)
                .count();
        return (int) Math.max(1000L, hanCharacters * 200L);
    }

    public static void addTranslations(BiConsumer<String, String> add, boolean chinese) {
        SPLITS.forEach((baseKey, parts) -> {
            for (int index = 0; index < parts.size(); index++) {
                Part part = parts.get(index);
                add.accept(splitKey(baseKey, index), chinese ? part.zhText() : part.enText());
            }
        });
    }

    private static Map<String, List<Part>> loadSplits() {
        Map<String, List<Part>> result = new LinkedHashMap<>();
        try (InputStream stream = CIVLongDialogueSplits.class.getResourceAsStream(CATALOG)) {
            if (stream == null) {
                throw new IllegalStateException("Missing long-dialogue split catalog: " + CATALOG);
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                reader.lines()
                        .filter(line -> !line.isBlank() && !line.startsWith("#"))
                        .forEach(line -> addRow(result, line));
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read long-dialogue split catalog", exception);
        }
        if (result.size() != EXPECTED_DIALOGUE_COUNT) {
            throw new IllegalStateException("Expected " + EXPECTED_DIALOGUE_COUNT
                    + " reviewed long dialogues, found " + result.size());
        }
        result.forEach((key, parts) -> {
            if (parts.size() < 2) {
                throw new IllegalStateException("Long dialogue must have at least two parts: " + key);
            }
        });

        // The lists are frozen only after all rows are in, because addRow appends to the mutable
        // lists.
        result.replaceAll((key, parts) -> List.copyOf(parts));
        return Collections.unmodifiableMap(result);
    }

    private static void addRow(Map<String, List<Part>> result, String line) {
        // The limit of 4 keeps any further tabs inside the English column instead of rejecting the
        // row.
        String[] columns = line.split("\\t", 4);
        if (columns.length != 4) {
            throw new IllegalStateException("Invalid long-dialogue split row: " + line);
        }
        final int partNumber;
        try {
            partNumber = Integer.parseInt(columns[1]);
        } catch (NumberFormatException exception) {
            throw new IllegalStateException("Invalid long-dialogue part number: " + line, exception);
        }
        List<Part> parts = result.computeIfAbsent(columns[0], ignored -> new ArrayList<>());
        // Parts must appear in order starting at 1, so rows 1 then 3 for the same key fail.
        if (partNumber != parts.size() + 1) {
            throw new IllegalStateException("Non-contiguous long-dialogue parts for " + columns[0]);
        }
        parts.add(new Part(unescape(columns[2]), unescape(columns[3])));
    }

    private static String unescape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only \n, \r, \t and \\ are decoded. Any other backslash, and a trailing one, is
            // copied as is, so "a\tb" becomes a tab between a and b.
            int code = c == '\\' && i + 1 < value.length() ? "nrt\\".indexOf(value.charAt(i + 1)) : -1;
            if (code >= 0) {
                out.append("\n\r\t\\".charAt(code));
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
