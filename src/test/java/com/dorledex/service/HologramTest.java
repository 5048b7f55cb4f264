/*
 * Checks the example KOTH's text-display holograms: their lines, positions and live updates during
 * a capture, their removal on stop, and per-viewer sets whose placeholders are filled for each
 * player. displays collects the world's text displays from top to bottom, and texts turns them
 * into plain strings so assertions compare whole lines in order.
 */
package com.dorledex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.TestServer;

import java.util.Comparator;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;
import standin.server.StandInTextDisplay;

class HologramTest {
    private TestServer test;

    @AfterEach
    void stop() {
        if (test != null) test.close();
    }

    /** The text displays in the world, top line first. */
    private List<StandInTextDisplay> displays() {
        // Sorting by negative Y puts the highest display first, so each list index matches a line
        // number.
        return test.server.entities().stream().filter(StandInTextDisplay.class::isInstance).map(StandInTextDisplay.class::cast)
                .sorted(Comparator.comparingDouble(display -> -display.getLocation().getY())).toList();
    }

    private static String text(StandInTextDisplay display) {
        // Plain serialization drops colours and formatting so lines compare as bare text.
        return PlainTextComponentSerializer.plainText().serialize(display.text());
    }

    private List<String> texts() {
        return displays().stream().map(HologramTest::text).toList();
    }

    @Test
    void displaysFollowTheCaptureAndGoOnStop() {
        test = TestServer.start();
        test.join("Alice");
        test.console("dorledex start example");
        List<StandInTextDisplay> shown = displays();
        // Right after the start the first four lines show an idle capture with no progress.
        assertEquals(List.of("Example", "Status: ACTIVE", "Capturing: Nobody", "Progress: 0/60 seconds (0.0%)"), texts().subList(0, 4));
        for (int line = 0; line < 5; line++) {
            assertEquals(0.5, shown.get(line).getLocation().getX());
            assertEquals(66.5 - 0.28 * line, shown.get(line).getLocation().getY(), 1e-9);
        }
        test.server.tick(40);
        // After 40 ticks with Alice in the zone, the same display entities are kept and only their
        // text changes.
        assertEquals(shown, displays());
        assertEquals(List.of("Example", "Status: CAPTURING", "Capturing: Alice"), texts().subList(0, 3));
        test.console("dorledex stop example");
        assertEquals(List.of(), displays());
    }

    @Test
    void viewerLinesGetAPrivateSetPerPlayer() {
        test = TestServer.start();
        StandInPlayer alice = test.join("Alice");
        // A line that uses <player_name> makes the hologram build a private set for each viewer.
        TestServer.set(test.root, "holograms/example.yml", "lines", List.of("<koth_name> for <player_name>"));
        test.console("dorledex hologram example reload");
        test.console("dorledex start example");
        StandInPlayer bob = test.join("Bob");
        // Bob joins after the start and still gets his own set.
        assertEquals(List.of("Example for Alice", "Example for Bob"), texts().stream().sorted().toList());
        for (StandInTextDisplay display : displays()) {
            boolean alices = text(display).endsWith("Alice");
            // Each display is visible only to the player named in its text.
            assertTrue(alice.canSee(display) == alices && bob.canSee(display) != alices);
        }
        test.server.quit(bob);
        test.server.tick(20);
        // Bob's set is removed once he quits.
        assertEquals(List.of("Example for Alice"), texts());
        test.console("dorledex stop example");
        assertEquals(List.of(), displays());
        // shown while the KOTH is idle, then reloaded with new lines
        test.console("dorledex hologram example show");
        TestServer.set(test.root, "holograms/example.yml", "lines", List.of("Hill of <player_name>", "<koth_name>"));
        test.console("dorledex hologram example reload");
        // Showing works while the KOTH is idle, and a reload rebuilds the lines in their new
        // order, filled in for Alice, who is the only player online.
        assertEquals(List.of("Hill of Alice", "Example"), texts());
    }
}
