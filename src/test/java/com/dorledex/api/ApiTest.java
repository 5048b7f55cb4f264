/*
 * Loads a second plugin, KothWatcher, next to DorleDex and uses the public API from outside. The
 * tests query and control a KOTH, veto its start through the cancellable start event and check the
 * order of the events heard. They also cover the extension points for team providers, reward
 * actions and placeholders. Each test starts its own TestServer, and the AfterEach hook closes it.
 */
package com.dorledex.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.TestServer;
import com.dorledex.api.event.KothCaptureStartEvent;
import com.dorledex.api.event.KothStartEvent;
import com.dorledex.api.event.KothStopEvent;
import com.dorledex.api.event.KothWinEvent;
import com.dorledex.model.KothStatus;
import com.dorledex.team.TeamIdentity;
import com.dorledex.team.TeamProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class ApiTest {
    private TestServer test;

    @AfterEach
    void stop() {
        // The first test closes the server itself and sets the field to null, so close is skipped
        // then.
        if (test != null) test.close();
    }

    /** Another plugin, written for these tests: it reaches DorleDex only through DorleDexAPI and its events. */
    public static final class KothWatcher extends JavaPlugin implements Listener {
        /**
         * Events and rewards are recorded in the order they arrive, so the tests compare the whole
         * sequence.
         */
        final List<String> seen = new ArrayList<>();
        /**
         * While true, onStart cancels every start.
         */
        boolean vetoStarts;
        DorleDexAPI api;

        @Override
        public void onEnable() {
            // Gets the API through the provider with this plugin. The first test checks that it is
            // the same instance DorleDexProvider.get() returns.
            api = DorleDexProvider.get(this);
            getServer().getPluginManager().registerEvents(this, this);
            // The second test refers to this action as [WATCH] place <position>, and its recorded
            // argument shows <position> filled in as 1.
            api.registerRewardAction("WATCH", (player, koth, argument) -> seen.add("reward " + player.getName() + " " + argument));
            api.registerPlaceholder("watch_note", context -> "watched " + context.koth().id());
            // Resolves every player to one team, House. It is used only where config.yml sets
            // teams.provider to its id, houses.
            api.registerTeamProvider(new TeamProvider() {
                public String id() {
                    return "houses";
                }

                public boolean available() {
                    return true;
                }

                public TeamIdentity resolve(Player player) {
                    return new TeamIdentity("house:all", "House");
                }
            });
        }

        @EventHandler
        public void onStart(KothStartEvent event) {
            seen.add("start " + event.koth().id());
            event.setCancelled(vetoStarts);
        }

        @EventHandler
        public void onCapture(KothCaptureStartEvent event) {
            seen.add("capture " + event.playerName() + " " + event.teamName());
        }

        @EventHandler
        public void onWin(KothWinEvent event) {
            seen.add("win " + event.winnerName());
        }

        @EventHandler
        public void onStop(KothStopEvent event) {
            seen.add("stop " + event.finalStatus());
        }
    }

    private KothWatcher watcher() {
        // The watcher loads after DorleDex is already running and is then enabled, so its onEnable
        // registers with the live API.
        KothWatcher watcher = (KothWatcher) test.server.load("KothWatcher", KothWatcher.class.getName());
        test.server.enablePlugins();
        return watcher;
    }

    @Test
    void anotherPluginQueriesAndControlsKothsAndHearsTheirEvents() {
        test = TestServer.start();
        KothWatcher watcher = watcher();
        DorleDexAPI api = watcher.api;
        assertSame(DorleDexProvider.get(), api);
        assertEquals(List.of("example"), List.copyOf(api.kothIds()));
        // An unknown id throws instead of returning false.
        assertThrows(IllegalArgumentException.class, () -> api.startKoth("nowhere"));
        StandInPlayer alice = test.join("Alice");
        // While the veto is on, startKoth returns false and the KOTH does not run, yet the start
        // event has still been recorded.
        watcher.vetoStarts = true;
        assertFalse(api.startKoth("example"));
        assertFalse(api.isRunning("example"));
        watcher.vetoStarts = false;
        assertTrue(api.startKoth("example"));
        test.server.tick(30);
        assertEquals("Alice", api.capturingPlayer("example"));
        assertEquals(List.of(alice.getUniqueId()), List.copyOf(api.participants("example")));
        assertTrue(api.pauseKoth("example"));
        // Progress is read right after pausing and must stay the same across 40 paused ticks.
        int progress = api.progress("example");
        test.server.tick(40);
        assertEquals(KothStatus.PAUSED, api.getKothSnapshot("example").orElseThrow().status());
        assertEquals(progress, api.progress("example"));
        assertTrue(api.resumeKoth("example"));
        assertTrue(api.stopKoth("example"));
        assertEquals(KothStatus.STOPPED, api.status("example"));
        // "start" appears twice because the vetoed attempt also fired the event. The team name
        // equals the player name because config.yml does not select the houses provider here.
        // There is no win event, since the KOTH was stopped.
        assertEquals(List.of("start example", "start example", "capture Alice Alice", "stop STOPPED"), watcher.seen);
        test.close();
        test = null;
        // Once the server stops, the provider reports no API available.
        assertFalse(DorleDexProvider.isAvailable());
    }

    @Test
    void anotherPluginsTeamProviderRewardActionAndPlaceholder() throws Exception {
        Path root = Files.createTempDirectory("dorledex");
        // Written before start, so the start announcement uses the watcher's placeholder. It
        // resolves once the watcher has registered it.
        TestServer.set(root, "config.yml", "announcements.messages.start", "<watch_note>");
        test = TestServer.start(root);
        KothWatcher watcher = watcher();
        // These settings name things the watcher registers, so they are written after it has
        // loaded and take effect on the reload below.
        TestServer.set(root, "config.yml", "teams.provider", "houses");
        TestServer.set(root, "rewards.yml", "rewards.watch.actions", List.of("[WATCH] place <position>"));
        TestServer.set(root, "koths/example.yml", "rewards", List.of("watch"));
        TestServer.set(root, "koths/example.yml", "capture.required-seconds", 2);
        test.console("dorledex reload");
        StandInPlayer alice = test.join("Alice"), bob = test.join("Bob");
        // Bob starts outside the region, which leaves Alice capturing alone.
        bob.walkTo(30, 64, 30);
        watcher.api.startKoth("example");
        test.server.tick(15);
        assertTrue(alice.received().contains("watched example"), alice.received().toString());
        // Bob then walks in. Both players resolve to team House, and the expected sequence still
        // has Alice capturing and winning within 100 ticks.
        bob.walkTo(1, 64, 1);
        assertTrue(test.server.tickUntil(() -> !watcher.api.isRunning("example"), 100));
        test.server.tick(2);
        // A single start, the capture with the provider's team name, the win, the WATCH reward
        // with <position> as 1, then the stop with FINISHED.
        assertEquals(List.of("start example", "capture Alice House", "win Alice", "reward Alice place 1", "stop FINISHED"), watcher.seen);
    }
}
