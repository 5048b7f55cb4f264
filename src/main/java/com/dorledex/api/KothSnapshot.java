/*
 * Immutable record of one KOTH's state at the moment it is built, handed to API callers in place
 * of the live model.
 */
package com.dorledex.api;

import com.dorledex.model.Koth;
import com.dorledex.model.KothStatus;

import java.time.Instant;
import java.util.Set;
import java.util.UUID;

public record KothSnapshot(
        String id,
        String displayName,
        boolean enabled,
        KothStatus status,
        boolean running,
        boolean paused,
        int progress,
        int requiredProgress,
        double progressPercentage,
        String progressUnit,
        UUID capturingPlayerId,
        String capturingPlayerName,
        String capturingTeamId,
        String capturingTeamName,
        Set<UUID> participantIds,
        Instant startedAt,
        Instant endedAt
) {
    /**
     * running is supplied by the caller instead of read from the Koth, and progress is taken from
     * progressValue. Participant ids are copied with Set.copyOf from the keys of the participants
     * map, so later changes to that map do not show in the snapshot, and a null key makes the copy
     * throw.
     */
    public static KothSnapshot from(Koth koth, boolean running) {
        return new KothSnapshot(
                koth.id(),
                koth.displayName(),
                koth.enabled(),
                koth.status(),
                running,
                koth.paused(),
                koth.progressValue(),
                koth.requiredProgress(),
                koth.progressPercentage(),
                koth.progressUnit(),
                koth.capturingPlayerId(),
                koth.capturingPlayerName(),
                koth.capturingTeamId(),
                koth.capturingTeamName(),
                Set.copyOf(koth.participants().keySet()),
                koth.startedAt(),
                koth.endedAt()
        );
    }
}
