/*
 * Checks that a KOTH still runs when config.yml names plugins that are not installed. A
 * percent-sign placeholder stays as literal text, and the AXOHOLOGRAM hologram setting creates no
 * AxoHologram folder. With the justteams provider, players who share no team contest each other. A
 * VAULT reward action does not stop the MESSAGE action after it from reaching the winner.
 */
package com.dorledex.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.TestServer;
import com.dorledex.api.DorleDexAPI;
import com.dorledex.api.DorleDexProvider;
import com.dorledex.model.KothStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class AbsentPluginsTest {
    private TestServer test;

    @AfterEach
    void stop() {
        if (test != null) test.close();
    }

    @Test
    void withoutTheOtherPluginsTheirPartsFallBack() throws Exception {
        Path root = Files.createTempDirectory("dorledex");
        TestServer.set(root, "config.yml", "announcements.messages.start", "Go %dorledex_active_id%");
        TestServer.set(root, "config.yml", "holograms.provider", "AXOHOLOGRAM");
        // Provider settings are written before start so enabling reads them. The KOTH and reward
        // settings written after start take effect on the reload.
        TestServer.set(root, "config.yml", "teams.provider", "justteams");
        test = TestServer.start(root);
        TestServer.set(root, "rewards.yml", "rewards.money.actions", List.of("[VAULT] 250", "[MESSAGE] paid"));
        TestServer.set(root, "koths/example.yml", "rewards", List.of("money"));
        TestServer.set(root, "koths/example.yml", "capture.owner-type", "TEAM");
        TestServer.set(root, "koths/example.yml", "capture.required-seconds", 1);
        test.console("dorledex reload");
        StandInPlayer alice = test.join("Alice"), bob = test.join("Bob");
        test.console("team Alice red");
        test.console("team Bob red");
        // No plugin provides /team, so neither player gets a team.
        assertEquals("Unknown or incomplete command: team", test.server.consoleOutput().getLast());
        test.console("dorledex start example");
        assertTrue(alice.received().contains("Go %dorledex_active_id%"), alice.received().toString());
        DorleDexAPI api = DorleDexProvider.get();
        test.server.tick(20);
        // Both players stand in the region without a shared team, so the KOTH is contested.
        assertEquals(KothStatus.CONTESTED, api.status("example"));
        // Once Bob leaves, Alice captures for the one required second and wins, which sends her
        // the reward's message.
        bob.walkTo(30, 64, 30);
        assertTrue(test.server.tickUntil(() -> alice.received().contains("paid"), 100));
        assertFalse(Files.exists(root.resolve("plugins/AxoHologram")));
    }
}
