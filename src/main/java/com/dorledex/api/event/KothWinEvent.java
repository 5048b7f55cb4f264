/*
 * Bukkit event carrying a KOTH and its winner: the player's UUID and name, plus a team id and team
 * name. The constructor stores all four exactly as given, with no checks, so any of them is null
 * if the caller passed null. Both getHandlers and getHandlerList return its one static
 * HandlerList.
 */
package com.dorledex.api.event;

import com.dorledex.model.Koth;

import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class KothWinEvent extends KothEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID winnerId;
    private final String winnerName;
    private final String teamId;
    private final String teamName;

    public KothWinEvent(Koth koth, UUID winnerId, String winnerName, String teamId, String teamName) {
        super(koth);
        this.winnerId = winnerId;
        this.winnerName = winnerName;
        this.teamId = teamId;
        this.teamName = teamName;
    }

    public UUID winnerId() {
        return winnerId;
    }

    public String winnerName() {
        return winnerName;
    }

    public String teamId() {
        return teamId;
    }

    public String teamName() {
        return teamName;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
