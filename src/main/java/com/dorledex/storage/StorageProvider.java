/*
 * Contract for a storage backend; StorageManager calls initialize() before exposing a provider,
 * and close() on one that failed to start. Player data, leaderboards, Koth records and history are
 * read and written through methods that each return a CompletableFuture.
 */
package com.dorledex.storage;

import com.dorledex.model.Koth;
import com.dorledex.model.KothHistoryEntry;
import com.dorledex.user.PlayerData;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface StorageProvider {

    void initialize();

    CompletableFuture<PlayerData> loadPlayer(UUID playerId, String playerName, String defaultLanguage);

    CompletableFuture<Void> savePlayer(PlayerData data);

    CompletableFuture<List<PlayerData>> leaderboardByPoints(int limit);

    CompletableFuture<List<PlayerData>> leaderboardByWins(int limit);

    CompletableFuture<Void> saveKoth(Koth koth);

    CompletableFuture<List<KothHistoryEntry>> loadHistory();

    CompletableFuture<Void> saveHistory(KothHistoryEntry entry);

    CompletableFuture<Void> close();
}
