/*
 * Keeps per-player KOTH statistics in an in-memory cache keyed by UUID, loading them from storage
 * and writing them back. A dirty map stores a rising sequence number for each changed player, so a
 * save clears only the mark it started with. Saves run on demand, on a repeating async timer, on
 * unload and at shutdown, where pending saves are awaited. Points and wins leaderboards start from
 * storage snapshots, are patched whenever an entry loads or saves, and are merged with the cache
 * on read so live values replace stored ones.
 */
package com.dorledex.service;

import com.dorledex.language.LanguageService;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.scheduler.TaskHandle;
import com.dorledex.storage.StorageProvider;
import com.dorledex.user.PlayerData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PlayerDataService {
    private final StorageProvider storageProvider;
    private final LanguageService languageService;
    private final PluginScheduler scheduler;
    private final ConcurrentMap<UUID, PlayerData> cache = new ConcurrentHashMap<>();
    /**
     * For example, a player is marked as 5 and a save starts. A change during the save marks 6, so
     * remove(id, 5) fails and the next saveDirty writes again.
     */
    private final ConcurrentMap<UUID, Long> dirty = new ConcurrentHashMap<>();
    private final AtomicLong dirtySequence = new AtomicLong();
    /**
     * Always replaced by a whole new unmodifiable list rather than edited in place, so readers
     * never see a half-updated board.
     */
    private volatile List<PlayerData> pointsLeaderboard = List.of();
    private volatile List<PlayerData> winsLeaderboard = List.of();
    /**
     * Caps the stored boards. refreshLeaderboards raises it to at least 10.
     */
    private volatile int leaderboardLimit = 100;
    /**
     * Starts as a no-op handle so cancel can be called before any timer exists.
     */
    private TaskHandle saveTask = TaskHandle.NOOP;

    public PlayerDataService(StorageProvider storageProvider, LanguageService languageService, PluginScheduler scheduler) {
        this.storageProvider = storageProvider;
        this.languageService = languageService;
        this.scheduler = scheduler;
    }

    /**
     * The interval is converted to milliseconds for both the delay and the period, for example 300
     * seconds to 300000 ms. The previous timer is cancelled first, so only one autosave runs.
     */
    public void startAutoSave(int intervalSeconds) {
        saveTask.cancel();
        saveTask = scheduler.runAsyncTimer(this::saveDirty, intervalSeconds * 1_000L, intervalSeconds * 1_000L);
    }

    /**
     * On a cache hit, only the name is refreshed and no storage call is made. Otherwise, storage
     * is asked with the detected language as the default for new entries.
     */
    public CompletableFuture<PlayerData> load(Player player) {
        UUID id = player.getUniqueId();
        PlayerData existing = cache.get(id);
        if (existing != null) {
            existing.playerName(player.getName());
            return CompletableFuture.completedFuture(existing);
        }
        return storageProvider.loadPlayer(id, player.getName(), languageService.languageFor(player))
                .thenApply(data -> {
                    data.playerName(player.getName());
                    // A blank stored language is replaced by the detected one.
                    if (data.language() == null || data.language().isBlank()) {
                        data.language(languageService.languageFor(player));
                    }
                    // requireCached may have created an entry while storage was loading. That
                    // object stays the live one, the stored totals are added into it, and it is
                    // marked dirty so the combined values get written.
                    PlayerData previous = cache.putIfAbsent(id, data);
                    if (previous == null) {
                        upsertLeaderboardData(data);
                        return data;
                    }
                    // Data was created in the cache while loading; combine both
                    mergeLoadedIntoRuntime(previous, data, languageService.languageFor(player));
                    markDirty(id);
                    return previous;
                });
    }

    public Optional<PlayerData> cached(UUID playerId) {
        return Optional.ofNullable(cache.get(playerId));
    }

    /**
     * Creates an entry with empty statistics when none exists. This path neither marks it dirty
     * nor adds it to the leaderboards.
     */
    public PlayerData requireCached(Player player) {
        return cache.computeIfAbsent(player.getUniqueId(), ignored -> new PlayerData(player.getUniqueId(), player.getName(), languageService.languageFor(player)));
    }

    /**
     * Saves right away instead of waiting for the autosave timer.
     */
    public void setLanguage(Player player, String language) {
        PlayerData data = requireCached(player);
        data.language(language);
        markDirty(player.getUniqueId());
        save(player.getUniqueId());
    }

    public void markDirty(UUID playerId) {
        dirty.put(playerId, dirtySequence.incrementAndGet());
    }

    /**
     * If the player is not cached, the dirty mark is dropped and an already completed future is
     * returned. The dirty version is read before the write starts, and a player with no mark is
     * still written. A failure marks the player again so the next round retries, and the returned
     * future still completes with that failure.
     */
    public CompletableFuture<Void> save(UUID playerId) {
        PlayerData data = cache.get(playerId);
        if (data == null) {
            dirty.remove(playerId);
            return CompletableFuture.completedFuture(null);
        }
        Long dirtyVersion = dirty.get(playerId);
        return storageProvider.savePlayer(data).whenComplete((ignored, exception) -> {
            if (exception == null) {
                // Only clear the flag if no newer change was marked during the save
                if (dirtyVersion != null) dirty.remove(playerId, dirtyVersion);
                upsertLeaderboardData(data);
            } else {
                markDirty(playerId);
            }
        });
    }

    public void saveDirty() {
        saveDirtyFutures();
    }

    /**
     * Copies the keys first, so marks added while saves start are left for the next round.
     */
    private List<CompletableFuture<Void>> saveDirtyFutures() {
        List<UUID> ids = new ArrayList<>(dirty.keySet());
        List<CompletableFuture<Void>> futures = new ArrayList<>(ids.size());
        for (UUID id : ids) {
            futures.add(save(id));
        }
        return futures;
    }

    /**
     * If the save fails, nothing is removed and the player stays marked dirty. If a change arrives
     * in between, unload repeats until a save finds no newer mark.
     */
    public void unload(UUID playerId) {
        save(playerId).whenComplete((ignored, exception) -> {
            if (exception == null) {
                // On the main thread, after the quit: a player who came back keeps his data, a change made meanwhile is saved first
                scheduler.runGlobal(() -> {
                    if (Bukkit.getPlayer(playerId) != null) return;
                    if (dirty.containsKey(playerId)) unload(playerId);
                    else cache.remove(playerId);
                });
            }
        });
    }

    /**
     * The timer is cancelled first so no autosave overlaps the final round. The call blocks until
     * every pending save ends, and a failed save does not stop shutdown.
     */
    public void shutdown() {
        saveTask.cancel();
        List<CompletableFuture<Void>> futures = saveDirtyFutures();
        if (futures.isEmpty()) return;
        try {
            CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).join();
        } catch (CompletionException ignored) {
        }
    }

    /**
     * For example, a limit of 5 becomes 10. The two queries run independently, and each replaces
     * its board only when it succeeds, so a failed query keeps the old board.
     */
    public void refreshLeaderboards(int limit) {
        leaderboardLimit = Math.max(10, limit);
        storageProvider.leaderboardByPoints(leaderboardLimit).thenAccept(list -> pointsLeaderboard = List.copyOf(list));
        storageProvider.leaderboardByWins(leaderboardLimit).thenAccept(list -> winsLeaderboard = List.copyOf(list));
    }

    /**
     * The read limit is separate from the stored cap, and players with zero points are left out.
     * Ties are ordered by name, ignoring case.
     */
    public List<PlayerData> leaderboardByPoints(int limit) {
        return mergedLeaderboard(
                pointsLeaderboard,
                limit,
                data -> data.points() > 0,
                Comparator.<PlayerData>comparingInt(PlayerData::points).reversed()
                        .thenComparing(PlayerData::playerName, String.CASE_INSENSITIVE_ORDER)
        );
    }

    /**
     * Ties on wins are broken by points and then by name.
     */
    public List<PlayerData> leaderboardByWins(int limit) {
        return mergedLeaderboard(
                winsLeaderboard,
                limit,
                data -> data.wins() > 0,
                Comparator.<PlayerData>comparingInt(PlayerData::wins).reversed()
                        .thenComparing(Comparator.<PlayerData>comparingInt(PlayerData::points).reversed())
                        .thenComparing(PlayerData::playerName, String.CASE_INSENSITIVE_ORDER)
        );
    }

    /**
     * A limit of zero or below still returns one entry. For example, storage has A with 10 points,
     * and the cache has A with 15 and B with 12. The result is A with 15, then B with 12.
     */
    private List<PlayerData> mergedLeaderboard(List<PlayerData> stored, int limit, Predicate<PlayerData> filter, Comparator<PlayerData> comparator) {
        int safeLimit = Math.max(1, limit);
        LinkedHashMap<UUID, PlayerData> merged = new LinkedHashMap<>();
        for (PlayerData data : stored) {
            if (data != null && filter.test(data)) merged.put(data.playerId(), data);
        }
        // Cached entries override stored ones
        for (PlayerData data : cache.values()) {
            if (data != null && filter.test(data)) merged.put(data.playerId(), data);
        }
        return merged.values().stream()
                .sorted(comparator)
                .limit(safeLimit)
                .toList();
    }

    /**
     * Patches both boards with one player's current values, using the same filters and ordering as
     * the read methods.
     */
    private void upsertLeaderboardData(PlayerData data) {
        pointsLeaderboard = upsertLeaderboard(
                pointsLeaderboard,
                data,
                leaderboardLimit,
                value -> value.points() > 0,
                Comparator.<PlayerData>comparingInt(PlayerData::points).reversed()
                        .thenComparing(PlayerData::playerName, String.CASE_INSENSITIVE_ORDER)
        );
        winsLeaderboard = upsertLeaderboard(
                winsLeaderboard,
                data,
                leaderboardLimit,
                value -> value.wins() > 0,
                Comparator.<PlayerData>comparingInt(PlayerData::wins).reversed()
                        .thenComparing(Comparator.<PlayerData>comparingInt(PlayerData::points).reversed())
                        .thenComparing(PlayerData::playerName, String.CASE_INSENSITIVE_ORDER)
        );
    }

    /**
     * Drops the player's old entry and adds it back only if it still passes the filter, so a
     * player whose points fall to zero leaves the points board. For example, on a full board of 10
     * a new higher entry pushes the lowest one out.
     */
    private List<PlayerData> upsertLeaderboard(List<PlayerData> current, PlayerData data, int limit, Predicate<PlayerData> filter, Comparator<PlayerData> comparator) {
        LinkedHashMap<UUID, PlayerData> merged = new LinkedHashMap<>();
        for (PlayerData entry : current) {
            if (entry != null && !entry.playerId().equals(data.playerId()) && filter.test(entry)) {
                merged.put(entry.playerId(), entry);
            }
        }
        if (filter.test(data)) merged.put(data.playerId(), data);
        return merged.values().stream()
                .sorted(comparator)
                .limit(Math.max(1, limit))
                .toList();
    }

    /**
     * Counters are summed and consecutiveWins takes the larger value. The name comes from storage.
     * The stored language replaces the runtime one only when the runtime value is blank or equals
     * the detected language (ignoring case), so a different language chosen during the load is
     * kept.
     */
    private void mergeLoadedIntoRuntime(PlayerData runtime, PlayerData loaded, String detectedLanguage) {
        runtime.playerName(loaded.playerName());
        if ((runtime.language() == null || runtime.language().isBlank() || runtime.language().equalsIgnoreCase(detectedLanguage))
                && loaded.language() != null && !loaded.language().isBlank()) {
            runtime.language(loaded.language());
        }
        runtime.wins(loaded.wins() + runtime.wins());
        runtime.participations(loaded.participations() + runtime.participations());
        runtime.capturesStarted(loaded.capturesStarted() + runtime.capturesStarted());
        runtime.capturesCompleted(loaded.capturesCompleted() + runtime.capturesCompleted());
        runtime.totalCaptureSeconds(loaded.totalCaptureSeconds() + runtime.totalCaptureSeconds());
        runtime.consecutiveWins(Math.max(loaded.consecutiveWins(), runtime.consecutiveWins()));
        // Keeps the later of the two last-win times, and takes the stored one whenever the runtime
        // value is null.
        if (runtime.lastWin() == null || (loaded.lastWin() != null && loaded.lastWin().isAfter(runtime.lastWin()))) {
            runtime.lastWin(loaded.lastWin());
        }
        runtime.points(loaded.points() + runtime.points());
        runtime.deathsDuringEvents(loaded.deathsDuringEvents() + runtime.deathsDuringEvents());
        runtime.killsInsideZones(loaded.killsInsideZones() + runtime.killsInsideZones());
        upsertLeaderboardData(runtime);
    }
}
