/*
 * Bukkit event for a capture-progress update by one player on a KOTH. The caller supplies the
 * player id and a progress value, while progress seconds and capture points are copied from the
 * Koth when the event is built. Both getHandlers and getHandlerList return one static HandlerList.
 */
package com.dorledex.api.event;

import com.dorledex.model.Koth;

import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class KothCaptureProgressEvent extends KothEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID playerId;
    private final int progressSeconds;
    private final int progressValue;
    private final int capturePoints;

    public KothCaptureProgressEvent(Koth koth, UUID playerId, int progressValue) {
        super(koth);
        this.playerId = playerId;
        this.progressValue = progressValue;
        // Read once in the constructor as plain ints, so listeners see the values from
        // construction time even if the Koth changes later.
        this.progressSeconds = koth.progressSeconds();
        this.capturePoints = koth.capturePoints();
    }

    public UUID playerId() {
        return playerId;
    }

    public int progressSeconds() {
        return progressSeconds;
    }

    public int capturePoints() {
        return capturePoints;
    }

    public int progressValue() {
        return progressValue;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
