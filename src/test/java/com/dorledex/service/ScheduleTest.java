/*
 * Checks that schedule entries in koths/example.yml start the KOTH. It covers a fixed clock time
 * with its announcement, and interval entries in a chosen fixed-offset time zone, including the
 * minimum-player check and the disabling of an entry that does not repeat. schedule writes one
 * entry and reloads. Each test picks a start a few seconds ahead of the real clock and relies on
 * await to wait for it.
 */
package com.dorledex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.TestServer;
import com.dorledex.api.DorleDexProvider;
import com.dorledex.model.KothStatus;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class ScheduleTest {
    private TestServer test;

    @AfterEach
    void stop() {
        if (test != null) test.close();
    }

    /** Makes entry the only schedule time of koths/example.yml. */
    private void schedule(Map<String, Object> entry) {
        // The list is replaced whole, so any other entries are dropped.
        TestServer.set(test.root, "koths/example.yml", "schedule.times", List.of(entry));
        test.console("dorledex reload");
    }

    @Test
    void entryStartsTheKothAfterItsAnnouncement() throws InterruptedException {
        test = TestServer.start();
        StandInPlayer alice = test.join("Alice");
        // Six seconds ahead in UTC, so the 3-second announcement falls three seconds after the
        // reload.
        String time = LocalTime.now(ZoneOffset.UTC).plusSeconds(6).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        schedule(Map.of("time", time, "enabled", true, "announcements", List.of(3)));
        assertTrue(test.await(() -> DorleDexProvider.get().status("example") == KothStatus.ACTIVE));
        // Two ticks let the start broadcast arrive after the status change.
        test.server.tick(2);
        List<String> seen = alice.received();
        int announced = seen.indexOf("[DorleDex] The KOTH Example starts in 3 seconds!");
        assertTrue(announced >= 0 && announced < seen.indexOf("[DorleDex] The KOTH Example has started! Capture it at 1, 64, 1."), seen::toString);
    }

    @Test
    void intervalEntryInItsOwnZoneAnnouncesOnceLacksPlayersAndIsDisabled() throws InterruptedException {
        test = TestServer.start();
        StandInPlayer alice = test.join("Alice");
        // With only Alice online, requiring two players makes the scheduled start fail.
        TestServer.set(test.root, "config.yml", "schedule.minimum-online-players", 2);
        // an offset zone whose clock is 6 s before a :00 or :30 and on another date than UTC
        long now = Instant.now().getEpochSecond();
        // Searches offsets within ±18 hours for local time 6 s before a multiple of 30 minutes on
        // a different date than UTC. For example, at 100 s past a half hour, o ≡ -106 mod 1800.
        // getAsInt throws if nothing fits.
        int offset = IntStream.rangeClosed(-64800, 64800).filter(o -> (now + o + 6) % 1800 == 0 && (now + o) / 86400 != now / 86400).findFirst().getAsInt();
        String zone = ZoneOffset.ofTotalSeconds(offset).getId();
        // With repeat false, the entry runs once and is then switched off.
        schedule(Map.of("interval-minutes", 30, "timezone", zone, "enabled", true, "repeat", false, "announcements", List.of(3)));
        assertTrue(test.await(() -> alice.received().contains("[DorleDex] The KOTH Example did not start: not enough players online.")));
        // The announcement is sent exactly once even though the start fails.
        assertEquals(1, Collections.frequency(alice.received(), "[DorleDex] The KOTH Example starts in 3 seconds!"), alice.received()::toString);
        assertEquals(KothStatus.INACTIVE, DorleDexProvider.get().status("example"));
        // The disabled flag is written back into the KOTH file.
        assertEquals(false, test.yaml("koths/example.yml").getMapList("schedule.times").get(0).get("enabled"));
    }

    @Test
    void intervalOfTwoHoursStartsOnTheEvenHours() {
        test = TestServer.start();
        test.join("Alice");
        // an offset zone whose clock is 6 s before an even hour
        long now = Instant.now().getEpochSecond();
        // The same search with 7200 s finds a zone whose clock is 6 s before an even hour, where a
        // 120-minute interval is expected to fire.
        int offset = IntStream.rangeClosed(-64800, 64800).filter(o -> (now + o + 6) % 7200 == 0).findFirst().getAsInt();
        schedule(Map.of("interval-minutes", 120, "timezone", ZoneOffset.ofTotalSeconds(offset).getId(), "enabled", true));
        assertTrue(test.await(() -> DorleDexProvider.get().status("example") == KothStatus.ACTIVE));
    }
}
