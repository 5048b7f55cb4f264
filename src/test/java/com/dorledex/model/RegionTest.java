/*
 * Tests cuboid regions in three parts: lookups in RegionIndex, the rule that both corners must
 * share a world, and KothManager writing a region and centre to YAML and a second manager reading
 * them back. KOTHs built here use the default capture settings and icon, so only the region and
 * centre vary.
 */
package com.dorledex.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.TestServer;
import com.dorledex.configuration.ConfigManager;
import com.dorledex.koth.KothManager;
import com.dorledex.koth.RegionIndex;

import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RegionTest {
    private final TestServer test = TestServer.start();
    private final World world = test.server.world();

    @AfterEach
    void stop() {
        test.close();
    }

    private Koth koth(String id, CuboidRegion region) {
        return new Koth(id, id, true, region, region.center(), CaptureSettings.defaults(), KothIcon.defaults(), List.of("winner"),
                List.of("participation"), List.of());
    }

    @Test
    void regionIndexFindsLocationsInsideOnly() {
        World other = test.server.createWorld("other");
        // The small box and the huge box differ in size by orders of magnitude. The index must
        // handle both and still return only KOTHs whose box contains the point.
        RegionIndex index = new RegionIndex(64);
        // The corners are given maximum first. from orders them, as the read-back test below also
        // shows.
        Koth small = koth("small", CuboidRegion.from(new Location(world, 10, 70, 10), new Location(world, 0, 60, 0)));
        Koth huge = koth("huge", CuboidRegion.from(new Location(world, -2000, 0, -2000), new Location(world, 2000, 50, 2000)));
        index.rebuild(List.of(small, huge));

        // z 10.9 counts as inside a box whose maximum z is 10, so the whole top block is included.
        // x 11 and y 71 fall outside, and the same point in another world matches nothing.
        assertEquals(Set.of(small), index.candidates(new Location(world, 5.5, 60, 10.9)));
        assertEquals(Set.of(), index.candidates(new Location(world, 11, 65, 5)));
        assertEquals(Set.of(), index.candidates(new Location(world, 5, 71, 5)));
        assertEquals(Set.of(), index.candidates(new Location(other, 5, 65, 5)));
        // This point lies only in the huge box, and the same coordinates in the other world match
        // nothing.
        assertEquals(Set.of(huge), index.candidates(new Location(world, -1999, 10, 1999)));
        assertEquals(Set.of(), index.candidates(new Location(other, -1999, 10, 1999)));
    }

    @Test
    void positionsInDifferentWorldsAreRejected() {
        World other = test.server.createWorld("other");
        assertThrows(IllegalArgumentException.class, () -> CuboidRegion.from(new Location(world, 0, 0, 0), new Location(other, 1, 1, 1)));
    }

    @Test
    void kothManagerWritesRegionAndCenterAndReadsThemBack() {
        ConfigManager configManager = new ConfigManager(test.plugin);
        configManager.initialize();
        KothManager writer = new KothManager(configManager);
        writer.reload();
        CuboidRegion region = CuboidRegion.from(new Location(world, 20, 64, -3), new Location(world, 12, 70, 4));
        writer.create("arena", region);
        writer.setCenter("arena", new Location(world, 16.5, 65, 0.5, 90, 10));

        // A fresh manager reloads from disk, so the assertions see what was written rather than
        // the writer's memory.
        KothManager reader = new KothManager(configManager);
        reader.reload();
        Koth read = reader.find("arena").orElseThrow();
        // from(20 64 -3, 12 70 4) is stored as minimum 12 64 -3 and maximum 20 70 4, along with
        // the world's UUID and name. The centre keeps its fractional coordinates and its yaw 90
        // and pitch 10.
        assertEquals(new CuboidRegion(world.getUID(), "world", 12, 64, -3, 20, 70, 4), read.region());
        assertEquals(new WorldPosition("world", 16.5, 65, 0.5, 90, 10), read.center());
        assertTrue(read.region().contains(read.center().toLocation()));
    }
}
