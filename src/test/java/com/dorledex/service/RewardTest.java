/*
 * Checks how winner rewards from rewards.yml run and how their filters pick groups when Alice wins
 * example. win turns a map of reward groups into config keys and passes them to
 * CaptureTest.example together with the group names as the KOTH's reward list. It then joins
 * Alice, grants permissions, starts the KOTH and waits for her capture. The tests read the results
 * through CaptureTest's count and got helpers.
 */
package com.dorledex.service;

import static com.dorledex.service.CaptureTest.count;
import static com.dorledex.service.CaptureTest.example;
import static com.dorledex.service.CaptureTest.got;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.TestServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class RewardTest {
    private TestServer test;

    @AfterEach
    void stop() {
        if (test != null) test.close();
    }

    /** Alice stands in the zone (the spawn) and wins example, whose winner rewards are the given groups of rewards.yml. */
    StandInPlayer win(Map<String, Map<String, Object>> groups, String... permissions) throws Exception {
        // A HashMap because Map.of is immutable and the group keys are added next; a one-second
        // capture keeps the win short.
        Map<String, Object> values = new HashMap<>(Map.of("required-seconds", 1, "koths/example.yml:rewards", List.copyOf(groups.keySet())));
        // For example, group "one" with key "mode" becomes "rewards.yml:rewards.one.mode".
        groups.forEach((group, keys) -> keys.forEach((key, value) -> values.put("rewards.yml:rewards." + group + "." + key, value)));
        test = example(values);
        StandInPlayer alice = test.join("Alice");
        // Permissions are granted before the start so permission filters see them when rewards are
        // handed out.
        for (String permission : permissions) alice.setPermission(permission, true);
        test.console("dorledex start example");
        // Thirty ticks cover the one-second capture.
        test.server.tick(30);
        assertTrue(got(alice, "Alice captured Example!"));
        return alice;
    }

    @Test
    void actionLinesRun() throws Exception {
        StandInPlayer alice = win(Map.of(
                "lines", Map.of("actions", List.of("[CONSOLE] give %player% diamond 2", "[PLAYER] dorledex stats",
                        "[MESSAGE] <green>Well done %player%, place %position% in <koth_name>", "[SOUND] ENTITY_PLAYER_LEVELUP 1 2",
                        "[TITLE] <gold>Winner|<koth_name>", "[XP] 30", "[ITEM] GOLD_INGOT 3", "/give <player> bread 1", "[NOPE] x")),
                "one", Map.of("mode", "RANDOM", "actions", List.of("[XP] 1", "[XP] 2")),
                "cmd", Map.of("type", "COMMAND", "commands", List.of("give %player% emerald 4"), "message", "Delivered to %player%")));

        // Diamonds come from the console line, gold from [ITEM], bread from the plain "/give
        // <player>" line and emeralds from the COMMAND group.
        assertEquals(2, count(alice, Material.DIAMOND));
        assertEquals(3, count(alice, Material.GOLD_INGOT));
        assertEquals(1, count(alice, Material.BREAD));
        assertEquals(4, count(alice, Material.EMERALD));
        for (String line : List.of("Your stats: wins 1", "Well done Alice, place 1 in Example", "Delivered to Alice", "sound: entity.player.levelup 1.0 2.0",
                "title: Winner | Example", "exp: +30")) {
            assertTrue(got(alice, line), line);
        }
        // RANDOM mode runs exactly one of its two actions, so only one XP message appears.
        assertTrue(got(alice, "exp: +1") != got(alice, "exp: +2"));
        // An unknown action type is logged while the group's other lines still run.
        assertTrue(test.logged("Unknown reward action type [NOPE] in line: [NOPE] x"));
    }

    @Test
    void filtersChooseTheGroups() throws Exception {
        StandInPlayer alice = win(Map.of(
                "never", Map.of("probability", 0.0, "actions", List.of("[XP] 900")),
                "second", Map.of("position", 2, "actions", List.of("[XP] 901")),
                "first", Map.of("position", 1, "actions", List.of("[XP] 902")),
                "vip", Map.of("permission", "reward.vip", "actions", List.of("[XP] 903")),
                "member", Map.of("permission", "reward.member", "actions", List.of("[XP] 904")),
                "arena", Map.of("koths", List.of("arena"), "actions", List.of("[XP] 905")),
                "off", Map.of("enabled", false, "actions", List.of("[XP] 906"))), "reward.member");

        // Probability 0, position 2, a missing permission, another KOTH and a disabled group each
        // keep their XP from being given.
        for (String line : List.of("exp: +900", "exp: +901", "exp: +903", "exp: +905", "exp: +906")) {
            assertFalse(got(alice, line), line);
        }
        // Only first, for position 1, and member, whose permission Alice holds, pay out.
        assertTrue(got(alice, "exp: +902") && got(alice, "exp: +904"));
    }
}
