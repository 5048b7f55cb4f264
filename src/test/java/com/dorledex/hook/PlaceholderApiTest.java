/*
 * Checks that DorleDex placeholders resolve both inside the plugin's own announcement text and
 * through the papi console command when PlaceholderAPI is loaded. The start message is written to
 * config.yml before the server starts, so the first announcement already uses it.
 */
package com.dorledex.hook;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class PlaceholderApiTest {
    private TestServer test;

    @AfterEach
    void stop() {
        if (test != null) test.close();
    }

    @Test
    void dorledexPlaceholdersThroughPlaceholderApiAndItsTextInMessages() throws Exception {
        Path root = Files.createTempDirectory("dorledex");
        TestServer.set(root, "config.yml", "announcements.messages.start", "<b>Go</b> %dorledex_active_id% as %dorledex_player_language%, %other_x%");
        test = TestServer.start(root, "PlaceholderAPI");
        StandInPlayer alice = test.join("Alice");
        test.console("dorledex start example");
        // The bold tags are rendered away in the received plain text, and the unknown %other_x%
        // passes through unchanged.
        assertTrue(alice.received().contains("Go example as en_US, %other_x%"), alice.received().toString());
        test.server.tick(30);
        // Alice joined at the spawn inside the zone, so after the ticks she is capturing. The
        // expected output lists the four values in order: the capturer, the status, an active
        // count of 1 and her 0 wins.
        test.console("papi Alice %dorledex_capture_player_example% %dorledex_status_example% %dorledex_active_count% %dorledex_player_wins%");
        assertTrue(test.server.consoleOutput().contains("Alice CAPTURING 1 0"), test.server.consoleOutput().toString());
    }
}
