/*
 * Cancellable Bukkit event holding only a koth; a listener can set the cancelled flag, which
 * starts false, for the code that fires the event to check.
 */
package com.dorledex.api.event;

import com.dorledex.model.Koth;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public final class KothContestedEvent extends KothEvent implements Cancellable {
    /**
     * Shared by getHandlers and the static getHandlerList, as Bukkit requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    public KothContestedEvent(Koth koth) {
        super(koth);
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
