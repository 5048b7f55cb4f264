/*
 * Immutable box of whole blocks in one world. It is built from two corners or read from a
 * configuration section, and from and fromSection both pass it through normalized, so min is at
 * most max on each axis. It tests containment by world UUID, or by world name when the world was
 * not loaded at read time. It also computes its center, writes itself back to configuration and
 * lists the chunk keys it covers so it can be indexed.
 */
package com.dorledex.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

public record CuboidRegion(UUID worldId, String worldName, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    /**
     * Both locations must be in the same non-null world. Block coordinates are taken from each
     * location and ordered by normalized, so the corners may come in any order.
     */
    public static CuboidRegion from(Location first, Location second) {
        if (first.getWorld() == null || !first.getWorld().equals(second.getWorld())) {
            throw new IllegalArgumentException("Both positions must be in the same loaded world.");
        }
        World world = first.getWorld();
        return new CuboidRegion(world.getUID(), world.getName(), first.getBlockX(), first.getBlockY(), first.getBlockZ(),
                second.getBlockX(), second.getBlockY(), second.getBlockZ()).normalized();
    }

    /**
     * Worlds are compared here by name, ignoring case. A null from toLocation is reported as the
     * world not being loaded.
     */
    public static CuboidRegion from(WorldPosition first, WorldPosition second) {
        if (first == null || second == null || !first.worldName().equalsIgnoreCase(second.worldName())) {
            throw new IllegalArgumentException("Both positions must be set in the same world.");
        }
        Location firstLocation = first.toLocation();
        Location secondLocation = second.toLocation();
        if (firstLocation == null || secondLocation == null) {
            throw new IllegalArgumentException("World " + first.worldName() + " is not loaded.");
        }
        return from(firstLocation, secondLocation);
    }

    /**
     * Returns null when the section or its world key is missing. An unloaded world still gives a
     * region with a null worldId, so contains falls back to matching by name. Missing coordinates
     * read as 0 through getInt.
     */
    public static CuboidRegion fromSection(ConfigurationSection section) {
        if (section == null || section.getString("world") == null) {
            return null;
        }
        String worldName = section.getString("world");
        World world = Bukkit.getWorld(worldName);
        return new CuboidRegion(world == null ? null : world.getUID(), worldName,
                section.getInt("min.x"), section.getInt("min.y"), section.getInt("min.z"),
                section.getInt("max.x"), section.getInt("max.y"), section.getInt("max.z")).normalized();
    }

    /**
     * Only the world name is written, not the UUID, so reading the region back finds the world
     * again by name.
     */
    public void write(ConfigurationSection section) {
        section.set("world", worldName);
        section.set("min.x", minX);
        section.set("min.y", minY);
        section.set("min.z", minZ);
        section.set("max.x", maxX);
        section.set("max.y", maxY);
        section.set("max.z", maxZ);
    }

    public CuboidRegion normalized() {
        return new CuboidRegion(worldId, worldName, Math.min(minX, maxX), Math.min(minY, maxY), Math.min(minZ, maxZ),
                Math.max(minX, maxX), Math.max(minY, maxY), Math.max(minZ, maxZ));
    }

    public WorldPosition center() {
        // Adding 1 before halving puts the center in the middle of the covered blocks. For
        // example, min 10 and max 20 give (10 + 20 + 1) / 2 = 15.5, the middle of blocks 10
        // through 20 inclusive.
        return new WorldPosition(worldName, (minX + maxX + 1) / 2.0D, (minY + maxY + 1) / 2.0D, (minZ + maxZ + 1) / 2.0D, 0.0F, 0.0F);
    }

    public boolean contains(Location location) {
        World world = location == null ? null : location.getWorld();
        // When worldId is known the world must match by UUID. Otherwise it must match by name,
        // ignoring case.
        if (world == null || (worldId != null ? !worldId.equals(world.getUID()) : !world.getName().equalsIgnoreCase(worldName))) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        // Both bounds are inclusive and are compared against block coordinates.
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    public List<Long> chunkKeys(int maxIndexedChunks) {
        // Shifting right by 4 floors the division by 16, so negative coordinates land in the right
        // chunk (-1 >> 4 is -1). The product is taken in long so a very large region cannot
        // overflow int. For example, x 0..31 and z -16..15 give 2 * 2 = 4 chunks.
        long count = (long) ((maxX >> 4) - (minX >> 4) + 1) * ((maxZ >> 4) - (minZ >> 4) + 1);
        // A region covering more chunks than the limit gets an empty list, not a partial one.
        if (count > maxIndexedChunks) {
            return List.of();
        }
        List<Long> keys = new ArrayList<>();
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                keys.add(chunkKey(chunkX, chunkZ));
            }
        }
        return keys;
    }

    public static long chunkKey(int chunkX, int chunkZ) {
        // chunkX goes into the high 32 bits and chunkZ into the low 32. Masking chunkZ keeps a
        // negative z from sign-extending over x: (1, -1) gives 0x00000001FFFFFFFF.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }
}
