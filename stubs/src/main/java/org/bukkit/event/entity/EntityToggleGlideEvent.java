// Stand-in for the Paper API (not the real server): event: an entity starts or stops gliding.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class EntityToggleGlideEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity entity;
    private final boolean gliding;
    private boolean cancelled;

    public EntityToggleGlideEvent(Entity entity, boolean gliding) {
        this.entity = entity;
        this.gliding = gliding;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isGliding() {
        return gliding;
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
