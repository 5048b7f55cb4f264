/*
 * Provides the shared base for storage back ends that keep their data in files under one
 * directory. Each public save or load call wraps a subclass hook (writeKoth, readHistory or
 * appendHistory) in run or supply, which queue it on one daemon thread, so these file operations
 * execute one at a time in submission order and callers get a CompletableFuture. initialize has to
 * create the directory before any hook touches it, and close drains the queue. The remaining
 * helpers convert UUID lists and instants to and from text for subclasses.
 */
package com.dorledex.storage;

import com.dorledex.model.Koth;
import com.dorledex.model.KothHistoryEntry;
import com.dorledex.user.PlayerData;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

abstract class AbstractFileStorageProvider implements StorageProvider {

    protected final JavaPlugin plugin;
    protected final File directory;
    /**
     * A single worker thread, so hooks submitted through run and supply never overlap and complete
     * in the order they were queued.
     */
    protected final ExecutorService executor;

    AbstractFileStorageProvider(JavaPlugin plugin, File directory, String threadName) {
        this.plugin = plugin;
        this.directory = directory;
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, threadName);
            // Daemon, so a storage thread that is still running does not keep the JVM alive at
            // shutdown.
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void initialize() {
        // An existing directory is accepted as it is; a missing one that mkdirs cannot create
        // aborts startup here instead of letting later writes fail one by one.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Could not create storage directory: " + directory);
        }
    }

    @Override
    public CompletableFuture<Void> saveKoth(Koth koth) {
        return run(() -> writeKoth(koth));
    }

    @Override
    public CompletableFuture<List<KothHistoryEntry>> loadHistory() {
        return supply(this::readHistory);
    }

    @Override
    public CompletableFuture<Void> saveHistory(KothHistoryEntry entry) {
        return run(() -> appendHistory(entry));
    }

    @Override
    public CompletableFuture<Void> close() {
        // Runs on the common pool rather than on executor, because waiting for the executor to
        // terminate from its own thread would wait on itself; queued tasks get up to five seconds
        // before they are interrupted.
        return CompletableFuture.runAsync(() -> {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException exception) {
                // Restores the interrupt flag before forcing shutdown, so code further up can
                // still see the interruption.
                Thread.currentThread().interrupt();
                executor.shutdownNow();
            }
        });
    }

    protected abstract void writePlayer(PlayerData data);

    protected abstract PlayerData readPlayer(UUID playerId, String playerName, String defaultLanguage);

    protected abstract void writeKoth(Koth koth);

    protected abstract List<KothHistoryEntry> readHistory();

    protected abstract void appendHistory(KothHistoryEntry entry);

    /**
     * Exceptions are logged at SEVERE and rethrown, so the returned future completes exceptionally
     * and callers still see the failure.
     */
    protected CompletableFuture<Void> run(Runnable runnable) {
        return CompletableFuture.runAsync(() -> {
            try {
                runnable.run();
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.SEVERE, "Storage operation failed.", exception);
                throw exception;
            }
        }, executor);
    }

    protected <T> CompletableFuture<T> supply(Supplier<T> supplier) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return supplier.get();
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.SEVERE, "Storage operation failed.", exception);
                throw exception;
            }
        }, executor);
    }

    protected PlayerData defaultPlayer(UUID playerId, String playerName, String defaultLanguage) {
        return new PlayerData(playerId, playerName, defaultLanguage);
    }

    /**
     * Splits on commas and trims each token; tokens that are not valid UUIDs are dropped, so a
     * valid id followed by a junk token yields a one-element list. Null or blank input yields an
     * empty immutable list.
     */
    protected List<UUID> parseUuidList(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        List<UUID> ids = new ArrayList<>();
        for (String token : value.split(",")) {
            try {
                ids.add(UUID.fromString(token.trim()));
            } catch (IllegalArgumentException ignored) {
                // malformed entries are skipped
            }
        }
        return ids;
    }

    protected String joinUuidList(List<UUID> ids) {
        if (ids == null || ids.isEmpty()) {
            return "";
        }
        return String.join(",", ids.stream().map(UUID::toString).toList());
    }

    /**
     * Returns null for a missing value but Instant.EPOCH for text that Instant.parse rejects, so
     * an absent value and an unreadable one stay distinguishable.
     */
    protected Instant parseInstant(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Instant.parse(value);
        } catch (RuntimeException ignored) {
            return Instant.EPOCH;
        }
    }
}
