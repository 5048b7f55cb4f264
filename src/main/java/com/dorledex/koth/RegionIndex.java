/*
 * Lets location checks test only regions that could contain the point, by mapping worlds and
 * chunks to KOTH ids. A region is listed under every chunk key it covers, unless chunkKeys returns
 * an empty list for it; it then goes into a per-world set that is checked for every location in
 * that world. candidates() merges ids from the location's chunk with that set, then tests exact
 * containment on the stored Koth objects. rebuild clears everything before refilling it, so a
 * query running at the same time can see a partly built index.
 */
package com.dorledex.koth;

import com.dorledex.model.CuboidRegion;
import com.dorledex.model.Koth;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;

public final class RegionIndex {
    private final int maxIndexedChunks;
    /**
     * World UID, then chunk key, then the ids of KOTHs whose region covers that chunk.
     */
    private final Map<UUID, Map<Long, Set<String>>> regionsByWorldAndChunk = new ConcurrentHashMap<>();
    /**
     * Ids of regions for which chunkKeys returned an empty list, grouped by world.
     */
    private final Map<UUID, Set<String>> oversizedRegionsByWorld = new ConcurrentHashMap<>();
    /**
     * Resolves ids from the chunk sets back to Koth objects for the containment test.
     */
    private final Map<String, Koth> koths = new ConcurrentHashMap<>();

    public RegionIndex(int maxIndexedChunks) {
        // A configured value of 10 becomes 64, while 1024 stays 1024.
        this.maxIndexedChunks = Math.max(64, maxIndexedChunks);
    }

    public void rebuild(Collection<Koth> values) {
        regionsByWorldAndChunk.clear();
        oversizedRegionsByWorld.clear();
        koths.clear();
        for (Koth koth : values) {
            add(koth);
        }
    }

    public void add(Koth koth) {
        // A KOTH without a region or world is never indexed, so candidates() never returns it.
        if (koth == null || koth.region() == null || koth.region().worldId() == null) {
            return;
        }
        koths.put(koth.id(), koth);
        CuboidRegion region = koth.region();
        // An empty key list is treated as oversized, and the region is checked for every location
        // in its world.
        List<Long> chunkKeys = region.chunkKeys(maxIndexedChunks);
        if (chunkKeys.isEmpty()) {
            oversizedRegionsByWorld.computeIfAbsent(region.worldId(), ignored -> ConcurrentHashMap.newKeySet()).add(koth.id());
            return;
        }
        Map<Long, Set<String>> byChunk = regionsByWorldAndChunk.computeIfAbsent(region.worldId(), ignored -> new ConcurrentHashMap<>());
        for (Long chunkKey : chunkKeys) {
            byChunk.computeIfAbsent(chunkKey, ignored -> ConcurrentHashMap.newKeySet()).add(koth.id());
        }
    }

    public void remove(String kothId) {
        if (kothId == null) {
            return;
        }
        // Only ids stored under the lower-cased form are removed, and chunk sets left empty remain
        // in the maps.
        String normalized = kothId.toLowerCase();
        koths.remove(normalized);
        for (Map<Long, Set<String>> byChunk : regionsByWorldAndChunk.values()) {
            for (Set<String> ids : byChunk.values()) {
                ids.remove(normalized);
            }
        }
        for (Set<String> ids : oversizedRegionsByWorld.values()) {
            ids.remove(normalized);
        }
    }

    public Set<Koth> candidates(Location location) {
        if (location == null || location.getWorld() == null) {
            return Set.of();
        }
        World world = location.getWorld();
        UUID worldId = world.getUID();
        Set<String> ids = new HashSet<>();
        Map<Long, Set<String>> byChunk = regionsByWorldAndChunk.get(worldId);
        if (byChunk != null) {
            // An arithmetic shift by 4 turns block coordinates into chunk coordinates and rounds
            // negatives down. For example, block x -17 gives chunk -2 and block z 40 gives chunk
            // 2.
            ids.addAll(byChunk.getOrDefault(CuboidRegion.chunkKey(location.getBlockX() >> 4, location.getBlockZ() >> 4), Collections.emptySet()));
        }
        // Oversized regions are candidates for every location in their world.
        ids.addAll(oversizedRegionsByWorld.getOrDefault(worldId, Collections.emptySet()));
        if (ids.isEmpty()) {
            return Set.of();
        }
        Set<Koth> result = new HashSet<>();
        for (String id : ids) {
            Koth koth = koths.get(id);
            // Ids without a stored Koth or region are skipped, and only regions that actually
            // contain the location are returned.
            if (koth != null && koth.region() != null && koth.region().contains(location)) {
                result.add(koth);
            }
        }
        return result;
    }
}
