/*
 * Record of one player's statistics, built field by field from PlayerData for API callers. Every
 * component is a primitive or an immutable type such as UUID, String or Instant, so a snapshot
 * does not change after it is built.
 */
package com.dorledex.api;

import com.dorledex.user.PlayerData;

import java.time.Instant;
import java.util.UUID;

public record PlayerStatsSnapshot(
        UUID playerId,
        String playerName,
        String language,
        int wins,
        int participations,
        int capturesStarted,
        int capturesCompleted,
        long totalCaptureSeconds,
        int consecutiveWins,
        Instant lastWin,
        int points,
        int deathsDuringEvents,
        int killsInsideZones
) {
    /**
     * Reads each PlayerData accessor once, in component order; a null argument throws
     * NullPointerException on the first call.
     */
    public static PlayerStatsSnapshot from(PlayerData data) {
        return new PlayerStatsSnapshot(
                data.playerId(),
                data.playerName(),
                data.language(),
                data.wins(),
                data.participations(),
                data.capturesStarted(),
                data.capturesCompleted(),
                data.totalCaptureSeconds(),
                data.consecutiveWins(),
                data.lastWin(),
                data.points(),
                data.deathsDuringEvents(),
                data.killsInsideZones()
        );
    }
}
