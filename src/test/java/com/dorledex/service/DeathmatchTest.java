/*
 * Runs the example KOTH into sudden death on a test server. The tests check the countdown
 * messages, the closed zone and the wall of red glass, which is either sent only to players or
 * really built and later restored. They also check how a disconnect ends or keeps a participant.
 * Each test first calls suddenDeath, which writes the config, reloads, joins three players and
 * waits for the start message. Message order is checked by comparing indexes in the list of
 * messages a player received.
 */
package com.dorledex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.TestServer;
import com.dorledex.api.DorleDexProvider;
import com.dorledex.model.KothStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;
import standin.server.StandInWorld;

class DeathmatchTest {
    /**
     * STARTED and WON are matched exactly against Alice's messages, so any change to the plugin's
     * wording breaks these tests.
     */
    private static final String STARTED = "[DorleDex] Sudden death! The zone is closed. Finish the capture or eliminate the other participants.";
    private static final String WON = "[DorleDex] Alice captured Example!";
    private TestServer test;
    private StandInPlayer alice;
    private StandInPlayer bob;
    private StandInPlayer carol;

    @AfterEach
    void stop() {
        if (test != null) test.close();
    }

    /** Alice and Bob stand in example's zone, Carol outside, when its 1 s of event time runs out with deathmatch on. */
    private void suddenDeath(Map<String, Object> deathmatch) throws InterruptedException {
        test = TestServer.start();
        TestServer.set(test.root, "config.yml", "deathmatch.enabled", true);
        // Each entry becomes a key under deathmatch in config.yml, e.g. "countdown.seconds"
        // becomes deathmatch.countdown.seconds; all are written before the single reload.
        deathmatch.forEach((key, value) -> TestServer.set(test.root, "config.yml", "deathmatch." + key, value));
        // A one-second event duration makes the normal capture run out almost at once, so sudden
        // death follows without a winner.
        TestServer.set(test.root, "koths/example.yml", "capture.event-duration-seconds", 1);
        test.console("dorledex reload");
        alice = test.join("Alice");
        bob = test.join("Bob");
        carol = test.join("Carol");
        // Carol moves to x 20.5, outside the zone, before the start, so only Alice and Bob at the
        // spawn take part.
        carol.walkTo(20.5, 64, 0.5);
        test.console("dorledex start example");
        // await returns false instead of throwing when the message never arrives, so this
        // assertion is what fails the setup.
        assertTrue(test.await(() -> alice.received().contains(STARTED)));
    }

    /**
     * Returns the file's text, or an empty string when it is absent or unreadable, so polling can
     * simply retry until the file is written.
     */
    private static String read(File file) {
        try {
            return file.exists() ? Files.readString(file.toPath()) : "";
        } catch (IOException exception) {
            return "";
        }
    }

    @Test
    void countdownClosesTheZoneUntilTheLastOneAliveWins() throws InterruptedException {
        suddenDeath(Map.of("countdown.seconds", 2));
        List<String> seen = alice.received();
        int two = seen.indexOf("[DorleDex] Nobody completed the capture! Sudden death starts in 2 seconds.");
        int one = seen.indexOf("[DorleDex] Nobody completed the capture! Sudden death starts in 1 seconds.");
        // indexOf gives -1 for a missing line, so two >= 0 plus the strict chain catch a missing
        // countdown message or one out of order before STARTED.
        assertTrue(two >= 0 && two < one && one < seen.indexOf(STARTED), seen::toString);
        assertTrue(carol.received().contains("title: Sudden death | The zone is closed."));
        // VIRTUAL: the wall is only sent to the players
        assertTrue(carol.received().contains("blockchange: 5 64 0 RED_STAINED_GLASS"));
        // In virtual mode Carol gets a block change at 5 64 0 while the world block itself stays
        // air.
        assertEquals(Material.AIR, test.server.world().getBlockAt(5, 64, 0).getType());
        alice.walkTo(8.5, 64, 0.5);
        carol.walkTo(0.5, 64, 0.5);
        carol.teleportTo(0.5, 64, 0.5);
        // Crossing the wall is refused both ways: Alice, inside, stays at x 0.5 and Carol,
        // outside, stays at 20.5 after both walking and teleporting.
        assertEquals(0.5, alice.getLocation().getX());
        assertEquals(20.5, carol.getLocation().getX());
        // Bob's death leaves Alice as the last participant, which ends sudden death with her win.
        bob.die(null);
        assertTrue(test.await(() -> alice.received().contains(WON)));
        assertEquals(KothStatus.FINISHED, DorleDexProvider.get().status("example"));
        // Ending sends air at the wall position to clear the virtual glass for onlookers.
        assertTrue(carol.received().contains("blockchange: 5 64 0 AIR"));
    }

    @Test
    void realBarrierIsBuiltKeptAndRestored() throws InterruptedException {
        // REAL mode with no countdown and no activation delay builds the wall as soon as sudden
        // death starts; two ticks give it time.
        suddenDeath(Map.of("barrier.mode", "REAL", "countdown.enabled", false, "activation-delay", 0));
        test.server.tick(2);
        StandInWorld world = test.server.world();
        assertEquals(Material.RED_STAINED_GLASS, world.getBlockAt(5, 64, 0).getType());
        assertEquals(Material.RED_STAINED_GLASS, world.getBlockAt(-5, 60, 3).getType());
        // Glass at 5 64 0 and -5 60 3 but air at 5 68 0 shows how far the wall reaches in height.
        assertEquals(Material.AIR, world.getBlockAt(5, 68, 0).getType());
        alice.leftClickBlock(5, 64, 0);
        // Breaking a wall block is refused and the glass stays.
        assertEquals(Material.RED_STAINED_GLASS, world.getBlockAt(5, 64, 0).getType());
        test.console("dorledex stop example");
        assertEquals(Material.AIR, world.getBlockAt(5, 64, 0).getType());
        // Stopping restores what the wall replaced: air at 5 64 0 and stone at -5 60 3.
        assertEquals(Material.STONE, world.getBlockAt(-5, 60, 3).getType());
    }

    @Test
    void eachDisconnectPolicy() throws InterruptedException {
        // For both policies Bob quitting leaves Alice alone so she wins; only KILL counts it as a
        // death in Bob's stats file.
        for (String policy : List.of("ELIMINATE", "KILL")) {
            suddenDeath(Map.of("disconnect.action", policy, "countdown.enabled", false, "activation-delay", 0));
            test.server.quit(bob);
            assertTrue(test.await(() -> alice.received().contains(WON)), policy);
            File stats = test.data("data/players/" + bob.getUniqueId() + ".json");
            String deaths = "\"deathsDuringEvents\": " + (policy.equals("KILL") ? 1 : 0);
            // Polled, since the stats file may be written after the win message.
            assertTrue(test.await(() -> read(stats).contains(deaths)), policy);
            // Closing here lets the next loop round start a fresh server; stop closes the last
            // one.
            test.close();
        }
        // ALLOW_RETURN: a player back within reconnect-time stays in after the window; one who stays away is out when it ends
        suddenDeath(Map.of("disconnect.action", "ALLOW_RETURN", "disconnect.reconnect-time", 1, "countdown.enabled", false, "activation-delay", 0));
        test.server.quit(bob);
        // Bob rejoins under the same name within the one-second reconnect time, as a new player
        // object.
        StandInPlayer back = test.server.join("Bob", "en_US");
        test.server.tick(25);
        assertTrue(back.received().contains("[DorleDex] You are back in the sudden death."));
        assertTrue(back.received().contains("blockchange: 5 64 0 RED_STAINED_GLASS"));
        // 1.5 s of real time passes the reconnect window, and the returned Bob still keeps sudden
        // death running.
        Thread.sleep(1500);
        test.server.tick(20);
        assertEquals(KothStatus.DEATHMATCH, DorleDexProvider.get().status("example"));
        // A second quit starts a new window: ten ticks later the status is still DEATHMATCH, and
        // Alice wins only once Bob stays away past it.
        test.server.quit(back);
        test.server.tick(10);
        assertEquals(KothStatus.DEATHMATCH, DorleDexProvider.get().status("example"));
        assertTrue(test.await(() -> alice.received().contains(WON)));
    }

}
