/*
 * Bukkit event raised with a koth, the player's UUID and name, and a team id and name; it
 * implements Cancellable, so a listener can set the flag and the code that fires the event can
 * read it back through isCancelled.
 */
package com.dorledex.api.event;

import com.dorledex.model.Koth;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public final class KothCaptureStartEvent extends KothEvent implements Cancellable {
    /**
     * One list per event class, returned by both getHandlers and the static getHandlerList that
     * Bukkit looks up.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID playerId;
    private final String playerName;
    private final String teamId;
    private final String teamName;
    /**
     * Starts false; only setCancelled changes it.
     */
    private boolean cancelled;

    public KothCaptureStartEvent(Koth koth, UUID playerId, String playerName, String teamId, String teamName) {
        super(koth);
        this.playerId = playerId;
        this.playerName = playerName;
        this.teamId = teamId;
        this.teamName = teamName;
    }

    public UUID playerId() {
        return playerId;
    }

    public String playerName() {
        return playerName;
    }

    public String teamId() {
        return teamId;
    }

    public String teamName() {
        return teamName;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
