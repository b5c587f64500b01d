/*
 * Captures standard output while KeybindExample.main runs and restores the original stream in
 * finally. It then expects exactly two greeting lines followed by the registration summary.
 */
package com.garlania.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** 002_dev's job: a mapping given to the registrar consumes its key's presses on the client's tick. */
class KeybindExampleTest {

    @Test
    void aRegisteredKeysPressesAreConsumedOnTheClientTick() {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush and UTF-8 match the way the captured bytes are decoded below.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            KeybindExample.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals(List.of("Hello from the key.example.greet key", "Hello from the key.example.greet key",
                "1 keybind(s) registered: [greet]"), captured.toString(StandardCharsets.UTF_8).lines().toList());
    }
}
