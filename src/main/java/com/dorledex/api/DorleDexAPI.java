/*
 * Declares the contract other plugins use to read KOTH definitions and live state, start, stop,
 * pause, resume or reset a KOTH, read cached player stats and leaderboards, and extend the plugin
 * with team providers, named reward actions and placeholders. Every per-KOTH query takes the KOTH
 * id as a string. Callers obtain an instance through DorleDexProvider or the server's services
 * manager.
 */
package com.dorledex.api;

import com.dorledex.model.Koth;
import com.dorledex.model.KothStatus;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.placeholder.PlaceholderRegistry;
import com.dorledex.reward.RewardAction;
import com.dorledex.team.TeamProvider;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

public interface DorleDexAPI {
    String apiVersion();

    Optional<Koth> getKoth(String id);

    Collection<Koth> getKoths();

    /**
     * Snapshot queries return KothSnapshot records capturing a KOTH's fields at one moment, while
     * getKoth and getKoths return the Koth model type.
     */
    Optional<KothSnapshot> getKothSnapshot(String id);

    Collection<KothSnapshot> getKothSnapshots();

    Collection<KothSnapshot> activeKoths();

    Collection<String> kothIds();

    boolean exists(String id);

    boolean startKoth(String id);

    boolean stopKoth(String id);

    boolean pauseKoth(String id);

    boolean resumeKoth(String id);

    boolean resetKoth(String id);

    KothStatus status(String id);

    boolean isRunning(String id);

    String capturingPlayer(String id);

    Optional<UUID> capturingPlayerId(String id);

    String capturingTeam(String id);

    int progress(String id);

    int requiredProgress(String id);

    double progressPercentage(String id);

    String progressUnit(String id);

    Collection<UUID> participants(String id);

    Optional<PlayerStatsSnapshot> cachedPlayerStats(UUID playerId);

    List<PlayerStatsSnapshot> leaderboardByPoints(int limit);

    List<PlayerStatsSnapshot> leaderboardByWins(int limit);

    void registerTeamProvider(TeamProvider provider);

    void registerRewardAction(String key, RewardAction action);

    void registerPlaceholder(String key, Function<PlaceholderContext, String> resolver);

    PlaceholderRegistry placeholderRegistry();
}
