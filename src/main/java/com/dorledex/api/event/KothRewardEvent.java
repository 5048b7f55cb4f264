/*
 * Cancellable Bukkit event naming a koth, a player UUID and a reward group string; a listener may
 * set the cancelled flag, which starts false, and the firing code reads it through isCancelled.
 */
package com.dorledex.api.event;

import com.dorledex.model.Koth;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public final class KothRewardEvent extends KothEvent implements Cancellable {
    /**
     * Bukkit resolves listeners through the static getHandlerList, so both accessors must return
     * this same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID playerId;
    private final String rewardGroup;
    private boolean cancelled;

    public KothRewardEvent(Koth koth, UUID playerId, String rewardGroup) {
        super(koth);
        this.playerId = playerId;
        this.rewardGroup = rewardGroup;
    }

    public UUID playerId() {
        return playerId;
    }

    public String rewardGroup() {
        return rewardGroup;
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
