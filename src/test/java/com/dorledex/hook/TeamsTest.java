/*
 * Checks that with capture owner-type TEAM, players grouped by a team or clan plugin capture as
 * one owner, and that a rival team inside the zone contests. The start helper loads the named
 * plugin and points teams.provider at it. It then writes the KOTH settings, reloads, parks three
 * players outside the zone and starts the KOTH. Each test then assigns teams by console command
 * and walks players in.
 */
package com.dorledex.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.TestServer;
import com.dorledex.api.DorleDexAPI;
import com.dorledex.api.DorleDexProvider;
import com.dorledex.model.KothStatus;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class TeamsTest {
    private TestServer test;

    @AfterEach
    void stop() {
        if (test != null) test.close();
    }

    /** Starts with the stand-in, owner-type TEAM, players Alice, Bob, Carol outside the zone, then the KOTH. */
    private DorleDexAPI start(String standIn, String provider) {
        // The settings are written after the server is running and take effect only through the
        // reload below, which is why the start comes after it.
        test = TestServer.start(standIn);
        TestServer.set(test.root, "config.yml", "teams.provider", provider);
        TestServer.set(test.root, "koths/example.yml", "capture.owner-type", "TEAM");
        TestServer.set(test.root, "koths/example.yml", "capture.required-seconds", 3);
        test.console("dorledex reload");
        // Players join at the spawn, which lies inside the zone, so each one is walked out to 30
        // 64 30 before the start.
        for (String name : new String[] {"Alice", "Bob", "Carol"}) test.join(name).walkTo(30, 64, 30);
        test.console("dorledex start example");
        return DorleDexProvider.get();
    }

    private StandInPlayer player(String name) {
        return test.server.getOnlinePlayers().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void justTeamsTeammatesCaptureTogetherWhileAnotherTeamContests() {
        DorleDexAPI api = start("justTeams", "justteams");
        test.console("team Alice red");
        test.console("team Bob red");
        test.console("team Carol blue");
        player("Alice").walkTo(1, 64, 1);
        player("Bob").walkTo(2, 64, 2);
        test.server.tick(20);
        assertEquals(KothStatus.CAPTURING, api.status("example"));
        assertEquals("red", api.capturingTeam("example"));
        player("Carol").walkTo(0, 64, 0);
        test.server.tick(20);
        assertEquals(KothStatus.CONTESTED, api.status("example"));
        player("Carol").walkTo(30, 64, 30);
        // With Carol gone the red team captures unopposed, and 100 ticks easily cover the 3
        // required seconds. The win is announced under Alice's name, not the team's.
        test.server.tick(100);
        assertEquals(KothStatus.FINISHED, api.status("example"));
        assertTrue(player("Carol").received().contains("[DorleDex] Alice captured Example!"), player("Carol").received().toString());
    }

    @Test
    void ultimateClansClanmatesCaptureTogether() {
        DorleDexAPI api = start("UltimateClans", "uclans");
        test.console("clan Alice knights");
        test.console("clan Bob knights");
        player("Alice").walkTo(1, 64, 1);
        player("Bob").walkTo(2, 64, 2);
        test.server.tick(20);
        assertEquals(KothStatus.CAPTURING, api.status("example"));
        // The UltimateClans provider reports the clan name with its colour code prefix, so the
        // capturing team reads &6knights.
        assertEquals("&6knights", api.capturingTeam("example"));
    }
}
