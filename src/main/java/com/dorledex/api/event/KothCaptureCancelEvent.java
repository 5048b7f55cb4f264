/*
 * Bukkit event reporting a koth, a player UUID and a reason text; it is not Cancellable, so
 * listeners can only read it.
 */
package com.dorledex.api.event;

import com.dorledex.model.Koth;

import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class KothCaptureCancelEvent extends KothEvent {
    /**
     * Bukkit finds listeners through the static getHandlerList, so it and getHandlers share this
     * per-class list.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID playerId;
    private final String reason;

    public KothCaptureCancelEvent(Koth koth, UUID playerId, String reason) {
        super(koth);
        this.playerId = playerId;
        this.reason = reason;
    }

    public UUID playerId() {
        return playerId;
    }

    public String reason() {
        return reason;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
