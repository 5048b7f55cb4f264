/*
 * Holds one KOTH history entry: its winner and the winner's team, the date, the duration in
 * seconds, the final progress, the participants and the rewards.
 */
package com.dorledex.model;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record KothHistoryEntry(long id, String kothId, String kothName, UUID winnerId, String winnerName,
                               String winnerTeamId, String winnerTeamName, Instant date, long durationSeconds,
                               List<UUID> participants, int finalProgressSeconds, List<String> rewards) {
}
