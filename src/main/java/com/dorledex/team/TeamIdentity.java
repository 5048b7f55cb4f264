/*
 * Pairs a team key with its display name; individual keys get a "player:" prefix.
 */
package com.dorledex.team;

public record TeamIdentity(String id, String displayName) {
    public static TeamIdentity individual(String playerId, String playerName) {
        return new TeamIdentity("player:" + playerId, playerName);
    }
}
