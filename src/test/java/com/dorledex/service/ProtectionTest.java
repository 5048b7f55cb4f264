/*
 * Checks that a running KOTH blocks building, buckets, flight, gliding, ender pearls, chorus
 * fruit, teleports, listed commands, PvP and entity damage inside its zone. It also checks that
 * the bypass permission, creative mode, being outside the zone, an idle KOTH and the command
 * whitelist lift them. protect turns every restriction on, reloads and starts example. The helpers
 * then either act as a player and inspect the world, or fire a Bukkit event and read whether a
 * listener cancelled it.
 */
package com.dorledex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.TestServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;
import standin.server.StandInWorld;

class ProtectionTest {
    /**
     * The reply expected for every command the protections refuse.
     */
    private static final String BLOCKED = "[DorleDex] You cannot use that command inside a KOTH.";
    private TestServer test;
    private StandInWorld world;

    @AfterEach
    void stop() {
        if (test != null) test.close();
    }

    /** example runs with every restriction on and these command lists. */
    private void protect(List<String> whitelist, List<String> blacklist) {
        test = TestServer.start();
        // Each key becomes protections.block-<key> set to true.
        for (String key : List.of("place", "break", "buckets", "flight", "elytra", "ender-pearls", "chorus-fruit", "teleport", "commands")) {
            TestServer.set(test.root, "config.yml", "protections.block-" + key, true);
        }
        // Switching these off makes player and entity damage in the zone restricted too.
        TestServer.set(test.root, "config.yml", "protections.allow-pvp", false);
        TestServer.set(test.root, "config.yml", "protections.allow-entity-damage", false);
        TestServer.set(test.root, "config.yml", "protections.command-whitelist", whitelist);
        TestServer.set(test.root, "config.yml", "protections.command-blacklist", blacklist);
        test.console("dorledex reload");
        test.console("dorledex start example");
        world = test.server.world();
    }

    private static boolean cancelled(Event event) {
        // Firing through the plugin manager lets the plugin's listeners see the event; the cast
        // fails on events that cannot be cancelled, so only cancellable ones are passed here.
        Bukkit.getPluginManager().callEvent(event);
        return ((Cancellable) event).isCancelled();
    }

    /** Right-clicks the air with the item; true when its use is denied. */
    private static boolean use(StandInPlayer player, Material item) {
        player.getInventory().setItem(0, new ItemStack(item));
        // rightClickAir reports whether the use went ahead, so its result is negated.
        return !player.rightClickAir();
    }

    /** Places dirt on the block below x, z; true when it stands there. */
    private boolean places(StandInPlayer player, int x, int z) {
        player.getInventory().setItem(0, new ItemStack(Material.DIRT));
        // Clicks the ground at y 63; the dirt counts as placed only if y 64 holds it afterwards.
        player.rightClickBlock(x, 63, z);
        return world.getBlockAt(x, 64, z).getType() == Material.DIRT;
    }

    @Test
    void everyRestrictionHoldsInsideARunningKoth() {
        protect(List.of(), List.of("spawn"));
        StandInPlayer alice = test.join("Alice");
        StandInPlayer bob = test.join("Bob");
        assertFalse(places(alice, 1, 1));
        alice.leftClickBlock(1, 63, 1);
        // Breaking the ground is refused, leaving the stone.
        assertEquals(Material.STONE, world.getBlockAt(1, 63, 1).getType());
        Block block = world.getBlockAt(1, 64, 1);
        assertTrue(cancelled(new PlayerBucketEmptyEvent(alice, block)) && cancelled(new PlayerBucketFillEvent(alice, block)));
        alice.setAllowFlight(true);
        alice.setFlying(true);
        assertTrue(cancelled(new PlayerToggleFlightEvent(alice, true)));
        // Even with flight allowed, the toggle is cancelled and Alice ends up not flying.
        assertFalse(alice.isFlying());
        assertTrue(cancelled(new EntityToggleGlideEvent(alice, true)));
        assertTrue(use(alice, Material.ENDER_PEARL) && use(alice, Material.CHORUS_FRUIT));
        alice.command("spawn");
        alice.command("essentials:spawn");
        alice.command("warp");
        // Both the plain and namespaced spawn are refused, while warp is not blacklisted and
        // reaches the server, which has no such command.
        assertEquals(List.of(BLOCKED, BLOCKED, "Unknown or incomplete command: warp"), alice.received().subList(alice.received().size() - 3, alice.received().size()));
        alice.teleportTo(30, 64, 30);
        // The teleport out of the zone is refused, so Alice stays at x 0.5.
        assertEquals(0.5, alice.getLocation().getX());
        assertTrue(cancelled(new EntityDamageByEntityEvent(bob, alice)));
        Entity item = world.dropItemNaturally(alice.getLocation(), new ItemStack(Material.DIRT));
        // A dropped item is protected both from general damage and from a player's hit.
        assertTrue(cancelled(new EntityDamageEvent(item)) && cancelled(new EntityDamageByEntityEvent(alice, item)));
        // The list must be mutable because the listener removes blocks from it.
        List<Block> blocks = new ArrayList<>(List.of(world.getBlockAt(0, 63, 0), world.getBlockAt(9, 63, 0)));
        Bukkit.getPluginManager().callEvent(new EntityExplodeEvent(item, blocks));
        // Only the block at 9 63 0 survives the filter, so the listener removes the zone block at
        // 0 63 0 instead of cancelling the whole explosion.
        assertEquals(List.of(world.getBlockAt(9, 63, 0)), blocks);
        // A piston pushing a block into the zone is cancelled.
        assertTrue(cancelled(new BlockPistonExtendEvent(world.getBlockAt(7, 64, 0), List.of(world.getBlockAt(6, 64, 0)), BlockFace.WEST)));
    }

    @Test
    void bypassCreativeOutsideIdleAndTheWhitelist() {
        // Only dorledex commands are whitelisted and nothing is blacklisted.
        protect(List.of("dorledex"), List.of());
        StandInPlayer alice = test.join("Alice");
        StandInPlayer admin = test.join("Admin");
        admin.setPermission("dorledex.admin.bypass.restrictions", true);
        StandInPlayer builder = test.join("Builder");
        builder.setGameMode(GameMode.CREATIVE);
        StandInPlayer outsider = test.join("Outsider");
        outsider.walkTo(20.5, 64, 20.5);
        // The bypass permission, creative mode and standing outside the zone each allow placing.
        assertTrue(places(admin, 1, 1) && places(builder, 2, 2) && places(outsider, 20, 20));
        // The admin's hit on Alice is allowed, so the bypass also covers the PvP rule.
        assertFalse(cancelled(new EntityDamageByEntityEvent(admin, alice)));
        // the whitelist is exclusive
        alice.command("warp");
        alice.command("dorledex help");
        // warp is refused as not whitelisted and dorledex help goes through, giving exactly one
        // refusal.
        assertEquals(1, Collections.frequency(alice.received(), BLOCKED));
        assertFalse(places(alice, 3, 3));
        test.console("dorledex stop example");
        // Alice can place only after the KOTH stops.
        assertTrue(places(alice, 3, 3));
    }
}
