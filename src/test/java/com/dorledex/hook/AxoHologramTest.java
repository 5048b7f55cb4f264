/*
 * Runs with PlaceholderAPI and AxoHologram loaded and the hologram provider set to AXOHOLOGRAM,
 * then follows the example KOTH's hologram through that plugin. The test checks the file written
 * with DorleDex placeholders, the text shown on start and the live capture line. It also checks a
 * move command, hiding on stop and removal of the file on delete. Assertions read the console
 * lines AxoHologram prints for each change.
 */
package com.dorledex.hook;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class AxoHologramTest {
    private TestServer test;

    @AfterEach
    void stop() {
        if (test != null) test.close();
    }

    private String lastConsoleLine() {
        return test.server.consoleOutput().getLast();
    }

    @Test
    void kothHologramThroughAxoHologram() throws Exception {
        Path root = Files.createTempDirectory("dorledex");
        TestServer.set(root, "config.yml", "holograms.provider", "AXOHOLOGRAM");
        test = TestServer.start(root, "PlaceholderAPI", "AxoHologram");
        // The hologram file written during start holds placeholders in percent form, so the other
        // plugin fills in live values.
        assertTrue(Files.readString(root.resolve("plugins/AxoHologram/holograms/example.yml")).contains("%dorledex_capture_player_example%"));
        StandInPlayer alice = test.join("Alice");
        test.console("dorledex start example");
        // On start every placeholder is filled: nobody is capturing, 0 of 60 seconds, 10 minutes
        // left.
        assertTrue(test.server.consoleOutput().contains("[AxoHologram] example shown at world 0.5 66.5 0.5: Example | Status: ACTIVE | Capturing: Nobody"
                + " | Progress: 0/60 seconds (0.0%) | Time: 10m 0s"), test.server.consoleOutput().toString());
        test.server.tick(30);
        // After 30 ticks Alice is the capturer with 1 second counted, and the holograms command
        // prints the current text.
        test.console("holograms");
        assertTrue(lastConsoleLine().contains("Capturing: Alice | Progress: 1/60"), lastConsoleLine());
        alice.setOp(true);
        alice.teleportTo(3.5, 64, 3.5);
        // move shows the hologram again at the player's position.
        alice.command("dorledex hologram example move");
        assertTrue(lastConsoleLine().startsWith("[AxoHologram] example shown at world 3.5 64.0 3.5: Example"), lastConsoleLine());
        // Stopping only hides the hologram; the file is removed only by delete.
        test.console("dorledex stop example");
        assertTrue(test.server.consoleOutput().contains("[AxoHologram] example hidden at world 3.5 64.0 3.5 (hidden)"), test.server.consoleOutput().toString());
        test.console("dorledex delete example");
        assertTrue(test.server.consoleOutput().contains("[AxoHologram] example deleted at world 3.5 64.0 3.5 (hidden)"));
        assertFalse(Files.exists(root.resolve("plugins/AxoHologram/holograms/example.yml")));
    }
}
