// Stand-in for the Paper API (not the real server): event: a player toggles flight.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerToggleFlightEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final boolean flying;
    private boolean cancelled;

    public PlayerToggleFlightEvent(Player player, boolean flying) {
        this.player = player;
        this.flying = flying;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isFlying() {
        return flying;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
