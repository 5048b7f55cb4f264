/*
 * End-to-end tests of the capture loop. Each test starts a server on a copy of the bundled
 * koths/example.yml with chosen overrides, parks players outside the zone and starts the KOTH by
 * console command. It then walks players in and out while advancing ticks. Progress from
 * DorleDexAPI counts whole seconds, so at 20 ticks per second, 40 ticks in the zone give 2 and 30
 * ticks give 1. Results are checked through received messages, counts of reward items, saved
 * player files and console output. reload lets one test try several configurations in turn,
 * because a reload stops the running KOTH.
 */
package com.dorledex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.TestServer;
import com.dorledex.api.DorleDexAPI;
import com.dorledex.api.DorleDexProvider;
import com.dorledex.model.KothStatus;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class CaptureTest {
    private TestServer test;

    @AfterEach
    void stop() {
        if (test != null) test.close();
    }

    /** Starts on a copy of koths/example.yml with the given values (keys under the koth file, or "config.yml:path"). */
    static TestServer example(Map<String, Object> values) throws IOException {
        Path root = Files.createTempDirectory("dorledex");
        // The copy must exist before TestServer.start, so the first load already sees the
        // overrides written into it.
        Path koth = root.resolve("plugins/DorleDex/koths/example.yml");
        Files.createDirectories(koth.getParent());
        try (InputStream in = CaptureTest.class.getResourceAsStream("/koths/example.yml")) {
            Files.copy(in, koth);
        }
        write(root, values);
        return TestServer.start(root);
    }

    static void write(Path root, Map<String, Object> values) {
        values.forEach((key, value) -> {
            // A key with a colon names its file and path, for example
            // config.yml:bossbar.visibility. A plain key such as required-seconds becomes
            // capture.required-seconds in koths/example.yml.
            String[] file = key.contains(":") ? key.split(":") : new String[] {"koths/example.yml", "capture." + key};
            TestServer.set(root, file[0], file[1], value);
        });
    }

    /** Writes the values and reloads: a running KOTH is then stopped, the next start uses them. */
    void reload(Map<String, Object> values) {
        write(test.root, values);
        test.console("dorledex reload");
        // Ten ticks let the reload and the stop of any running KOTH settle before the test goes
        // on.
        test.server.tick(10);
    }

    static DorleDexAPI api() {
        return DorleDexProvider.get();
    }

    static boolean got(StandInPlayer player, String text) {
        return player.received().stream().anyMatch(line -> line.contains(text));
    }

    /** Joins and stands outside the zone (players spawn inside it, at 0.5 64 0.5). */
    StandInPlayer join(String name) {
        StandInPlayer player = test.join(name);
        player.walkTo(30, 64, 30);
        return player;
    }

    static int count(StandInPlayer player, Material material) {
        int amount = 0;
        // Slots 0 to 40 of a player inventory cover storage, armour and off-hand, so a reward is
        // counted wherever it lands.
        for (int slot = 0; slot < 41; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item != null && item.getType() == material) amount += item.getAmount();
        }
        return amount;
    }

    @Test
    void timeCaptureWinsAndPaysOut() throws Exception {
        test = example(Map.of("required-seconds", 2));
        StandInPlayer alice = join("Alice");
        StandInPlayer bob = join("Bob");
        test.console("dorledex start example");
        alice.walkTo(1.5, 64, 1.5);
        // 30 ticks are 1.5 seconds, which counts as 1. Twenty more ticks reach the 2 required
        // seconds and end the run.
        test.server.tick(30);
        assertEquals(KothStatus.CAPTURING, api().status("example"));
        assertEquals(1, api().progress("example"));
        test.server.tick(20);

        assertEquals(KothStatus.FINISHED, api().status("example"));
        assertTrue(got(bob, "Alice captured Example!") && got(bob, "The KOTH Example has ended."));
        assertEquals(5, count(alice, Material.DIAMOND));
        assertEquals(3, count(alice, Material.EMERALD));
        assertTrue(got(alice, "You received an item reward from Example.") && got(alice, "sound: entity.player.levelup"));
        // totalCaptureSeconds is 2, the whole seconds Alice held the zone before winning.
        assertEquals(2, api().cachedPlayerStats(alice.getUniqueId()).orElseThrow().totalCaptureSeconds());
        // back before the save of the quit is done: the win stays
        test.server.quit(alice);
        alice = test.server.join("Alice", "en_US");
        // The player file is named by UUID. Waiting until it exists keeps the stats command from
        // running before the save has landed.
        Path saved = test.data("data/players/" + alice.getUniqueId() + ".json").toPath();
        assertTrue(test.await(() -> Files.exists(saved)));
        alice.command("dorledex stats");
        assertTrue(got(alice, "Your stats: wins 1, participations 1, points 10"));
        test.console("dorledex history example");
        assertTrue(test.await(() -> test.server.consoleOutput().stream().anyMatch(line -> line.endsWith("Example - Alice"))));
        test.server.consoleOutput().clear();
        test.console("dorledex history other");
        assertTrue(test.await(() -> !test.server.consoleOutput().isEmpty()));
        // For a KOTH with no recorded winners, only the header line is printed.
        assertEquals(List.of("[DorleDex] Latest KOTH winners:"), test.server.consoleOutput());
    }

    @Test
    void pointsModeKeepsEachOwnersPoints() throws Exception {
        test = example(Map.of("mode", "POINTS", "required-points", 3, "points-per-second", 2.0, "progress-mode", "TRANSFER", "reset-on-leave", false));
        StandInPlayer alice = join("Alice");
        StandInPlayer bob = join("Bob");
        test.console("dorledex start example");
        alice.walkTo(1.5, 64, 1.5);
        test.server.tick(20);
        assertEquals(2, api().progress("example"));
        alice.walkTo(30, 64, 30);
        test.server.tick(10);
        // With nobody in the zone the reported progress is 0. Alice's 2 points are still kept,
        // because reset-on-leave is false.
        assertEquals(0, api().progress("example"));
        bob.walkTo(1.5, 64, 1.5);
        test.server.tick(10);
        // Bob has his own count: half a second at 2 points per second gives 1.
        assertEquals(1, api().progress("example"));
        bob.walkTo(-30, 64, 1.5);
        alice.walkTo(1.5, 64, 1.5);
        // Alice resumes from her kept 2 points, and half a second adds the 1 point that reaches
        // the required 3.
        test.server.tick(10);

        assertEquals(KothStatus.FINISHED, api().status("example"));
        assertTrue(got(bob, "Alice captured Example!"));
        alice.command("dorledex stats");
        assertTrue(got(alice, "Your stats: wins 1,") && got(alice, "points 3"));
    }

    @Test
    void contestedZoneUnderEachBehaviour() throws Exception {
        test = example(Map.of("required-seconds", 30));
        StandInPlayer alice = join("Alice");
        StandInPlayer bob = join("Bob");
        // In each round Alice holds the zone alone for 2 seconds, then Bob contests for one
        // second. PAUSE keeps 2, RESET drops to 0 and clears the capturer, and DECAY loses 1 over
        // that second. Alice steps out at the end so that the next round starts with an empty
        // zone.
        for (String behaviour : List.of("PAUSE", "RESET", "DECAY")) {
            reload(Map.of("contested-behavior", behaviour));
            test.console("dorledex start example");
            alice.walkTo(1.5, 64, 1.5);
            test.server.tick(40);
            assertEquals(2, api().progress("example"));
            bob.walkTo(2.5, 64, 2.5);
            test.server.tick(20);
            assertEquals(KothStatus.CONTESTED, api().status("example"));
            assertEquals(Map.of("PAUSE", 2, "RESET", 0, "DECAY", 1).get(behaviour), api().progress("example"), behaviour);
            assertEquals(behaviour.equals("RESET") ? "" : "Alice", api().capturingPlayer("example"), behaviour);
            bob.walkTo(30, 64, 30);
            test.server.tick(10);
            assertEquals(KothStatus.CAPTURING, api().status("example"));
            alice.walkTo(30, 64, 30);
        }
    }

    @Test
    void ownerRemovalFollowsResetRulesAndProgressMode() throws Exception {
        test = example(Map.of("required-seconds", 30, "progress-mode", "TRANSFER", "reset-on-leave", false, "reset-on-teleport", false));
        StandInPlayer alice = join("Alice");
        StandInPlayer bob = join("Bob");
        test.console("dorledex start example");
        alice.walkTo(1.5, 64, 1.5);
        test.server.tick(40);
        alice.walkTo(30, 64, 30);
        assertEquals(2, api().progress("example"));
        // The progress stays at 2 although no one is capturing, because reset-on-leave is false.
        assertEquals("", api().capturingPlayer("example"));
        bob.walkTo(1.5, 64, 1.5);
        test.server.tick(20);
        // Under TRANSFER, Bob continues from Alice's 2 instead of starting over, so one second
        // gives 3.
        assertEquals(3, api().progress("example"));
        bob.teleportTo(30, 64, 30);
        test.server.tick(1);
        // With reset-on-teleport false, teleporting out keeps the 3.
        assertEquals(3, api().progress("example"));
        alice.walkTo(1.5, 64, 1.5);
        test.server.tick(20);
        alice.die(null);
        // Death clears the progress even though both reset options are off.
        assertEquals(0, api().progress("example"));
        bob.walkTo(1.5, 64, 1.5);
        test.server.tick(20);
        assertEquals(1, api().progress("example"));
        test.server.quit(bob);
        // Quitting clears it as well.
        assertEquals(0, api().progress("example"));

        reload(Map.of("progress-mode", "RESET"));
        test.console("dorledex start example");
        alice.walkTo(1.5, 64, 1.5);
        test.server.tick(40);
        alice.walkTo(30, 64, 30);
        // With progress-mode RESET, the 2 seconds are lost when the only capturer walks out.
        assertEquals(0, api().progress("example"));
    }

    @Test
    void timeoutAwardsHighestProgressOrEndsWithoutWinner() throws Exception {
        // event-duration-seconds 1 ends each run after one second. In this first run nobody is
        // inside, so it ends without a winner.
        test = example(Map.of("required-seconds", 30, "event-duration-seconds", 1));
        StandInPlayer alice = join("Alice");
        StandInPlayer bob = join("Bob");
        test.console("dorledex start example");
        assertTrue(test.await(() -> api().status("example") == KothStatus.FINISHED));
        assertTrue(got(alice, "The KOTH Example has ended."));
        assertFalse(got(alice, "captured"));

        test.console("dorledex start example");
        alice.walkTo(1.5, 64, 1.5);
        test.server.tick(20);
        bob.walkTo(2.5, 64, 2.5);
        // When time runs out Alice leads with 1 second and Bob has none, so the highest-progress
        // rule makes Alice the winner.
        assertTrue(test.await(() -> api().status("example") == KothStatus.FINISHED));
        assertTrue(got(bob, "Alice captured Example!"));
        assertEquals(5, count(alice, Material.DIAMOND));
        assertEquals(4, count(bob, Material.IRON_INGOT));

        bob.walkTo(30, 64, 30);
        bob.received().clear();
        reload(Map.of("award-highest-progress-on-timeout", false));
        test.console("dorledex start example");
        alice.walkTo(1.5, 64, 1.5);
        test.server.tick(20);
        assertTrue(test.await(() -> api().status("example") == KothStatus.FINISHED));
        assertTrue(got(bob, "The KOTH Example has ended."));
        assertFalse(got(bob, "captured"));
        // Alice's diamonds stay at 5, which shows that no winner reward was paid once the timeout
        // award was turned off.
        assertEquals(5, count(alice, Material.DIAMOND));
    }

    @Test
    void pauseResumeStopAndReset() throws Exception {
        test = example(Map.of("required-seconds", 30));
        StandInPlayer alice = join("Alice");
        test.console("dorledex start example");
        alice.walkTo(1.5, 64, 1.5);
        test.server.tick(40);
        test.console("dorledex pause example");
        test.server.tick(40);
        // Starting a paused KOTH leaves it paused with its 2 seconds.
        test.console("dorledex start example");
        assertEquals(KothStatus.PAUSED, api().status("example"));
        assertEquals(2, api().progress("example"));
        test.console("dorledex resume example");
        test.server.tick(20);
        // One second after the resume the progress is 3, so the 40 paused ticks added nothing.
        assertEquals(3, api().progress("example"));
        assertTrue(test.server.consoleOutput().containsAll(List.of("[DorleDex] KOTH Example paused.", "[DorleDex] KOTH Example resumed.")));

        test.console("dorledex stop example");
        assertEquals(KothStatus.STOPPED, api().status("example"));
        assertTrue(got(alice, "The KOTH Example was stopped.") && got(alice, "bossbar hidden"));
        // A stop pays no reward, so Alice holds no diamonds.
        assertEquals(0, count(alice, Material.DIAMOND));
        test.console("dorledex start example");
        test.console("dorledex reset example");
        assertEquals(KothStatus.INACTIVE, api().status("example"));
        assertTrue(test.server.consoleOutput().contains("[DorleDex] KOTH Example reset."));
    }

    /**
     * Ticking before the click lets the menu open, and ticking after lets the click take effect
     * before the next assertion.
     */
    void click(StandInPlayer player, int slot, ClickType type) {
        test.server.tick(2);
        player.clickTop(slot, type);
        test.server.tick(2);
    }

    @Test
    void restartAndForceWinnerFromRunActionsMenu() throws Exception {
        test = example(Map.of("required-seconds", 30));
        StandInPlayer alice = join("Alice");
        StandInPlayer admin = join("Admin");
        admin.setOp(true);
        test.console("dorledex start example");
        alice.walkTo(1.5, 64, 1.5);
        test.server.tick(40);
        admin.command("dorledex menu koth-run-list");
        click(admin, 10, ClickType.LEFT);
        // The shift-left click on slot 13 restarts the run: it is reset and stopped, the progress
        // goes to 0, and with Alice still inside it is capturing again within a second.
        click(admin, 13, ClickType.SHIFT_LEFT);
        assertTrue(got(admin, "KOTH Example reset.") && got(alice, "The KOTH Example was stopped."));
        assertEquals(0, api().progress("example"));
        test.server.tick(20);
        assertEquals(KothStatus.CAPTURING, api().status("example"));

        click(admin, 14, ClickType.LEFT);
        // The click on slot 14 followed by slot 11 ends the run with Alice as the winner, and she
        // is paid the 5 diamonds.
        click(admin, 11, ClickType.LEFT);
        assertEquals(KothStatus.FINISHED, api().status("example"));
        assertTrue(got(admin, "Alice captured Example!") && got(admin, "Done: Example."));
        assertEquals(5, count(alice, Material.DIAMOND));
    }

    @Test
    void bossBarTitlesSoundsAndCaptureArmour() throws Exception {
        // The bossbar is shown only to participants and shows capture progress. After 2 of the 4
        // seconds Alice sees 50%, while Bob, who stays outside, sees none.
        test = example(Map.of("required-seconds", 4, "config.yml:announcements.title.enabled", true,
                "config.yml:bossbar.visibility", "PARTICIPANTS", "config.yml:bossbar.progress-mode", "CAPTURE"));
        StandInPlayer alice = join("Alice");
        StandInPlayer bob = join("Bob");
        alice.getInventory().setItem(39, new ItemStack(Material.DIAMOND_HELMET));
        test.console("dorledex start example");
        assertTrue(got(bob, "title: KOTH | Example") && got(bob, "sound: block.note_block.pling 1.0 1.0"));
        alice.walkTo(1.5, 64, 1.5);
        test.server.tick(40);
        assertTrue(got(alice, "bossbar: KOTH: Example - ") && got(alice, " 50%"));
        assertFalse(got(bob, "bossbar"));
        // While Alice captures, others see her in a leather helmet and boots, but she is not sent
        // her own changed equipment. Once she leaves, Bob sees her real diamond helmet and empty
        // chest again.
        assertTrue(got(bob, "equipment: Alice HEAD LEATHER_HELMET") && got(bob, "equipment: Alice FEET LEATHER_BOOTS"));
        assertFalse(got(alice, "equipment"));
        alice.walkTo(30, 64, 30);
        test.server.tick(10);
        assertTrue(got(bob, "equipment: Alice HEAD DIAMOND_HELMET") && got(bob, "equipment: Alice CHEST AIR"));
        assertTrue(got(alice, "bossbar hidden"));
    }
}
