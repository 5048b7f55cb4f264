/*
 * Checks that a reward action of the form "[VAULT] amount" deposits money into the winner's
 * account through the Vault hook. Alice alone joins at the spawn inside the zone, captures the
 * single required second, and her balance is then read from console output.
 */
package com.dorledex.hook;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.TestServer;
import com.dorledex.api.DorleDexProvider;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VaultTest {
    private TestServer test;

    @AfterEach
    void stop() {
        if (test != null) test.close();
    }

    @Test
    void vaultRewardCreditsTheWinner() {
        test = TestServer.start("Vault");
        TestServer.set(test.root, "rewards.yml", "rewards.money.actions", List.of("[VAULT] 250"));
        TestServer.set(test.root, "koths/example.yml", "rewards", List.of("money"));
        TestServer.set(test.root, "koths/example.yml", "capture.required-seconds", 1);
        test.console("dorledex reload");
        test.join("Alice");
        test.console("dorledex start example");
        assertTrue(test.server.tickUntil(() -> !DorleDexProvider.get().isRunning("example"), 200));
        // Two more ticks let the reward run after the KOTH stops, before the balance command is
        // sent.
        test.server.tick(2);
        test.console("balance Alice");
        assertTrue(test.server.consoleOutput().contains("Alice: 250.00"), test.server.consoleOutput().toString());
    }
}
