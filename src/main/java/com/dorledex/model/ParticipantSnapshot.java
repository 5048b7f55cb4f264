/*
 * Immutable record of one participant's player and team identity with a last-seen time.
 */
package com.dorledex.model;

import java.time.Instant;
import java.util.UUID;

public record ParticipantSnapshot(UUID playerId, String playerName, String teamId, String teamName, Instant lastSeen) {
}
