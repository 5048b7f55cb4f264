/*
 * Bukkit event pairing a KOTH with the KothStatus it ended in. Both getHandlers and getHandlerList
 * return its single static HandlerList, which Bukkit uses to register listeners.
 */
package com.dorledex.api.event;

import com.dorledex.model.Koth;
import com.dorledex.model.KothStatus;

import org.bukkit.event.HandlerList;

public final class KothStopEvent extends KothEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final KothStatus finalStatus;

    public KothStopEvent(Koth koth, KothStatus finalStatus) {
        super(koth);
        this.finalStatus = finalStatus;
    }

    public KothStatus finalStatus() {
        return finalStatus;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
