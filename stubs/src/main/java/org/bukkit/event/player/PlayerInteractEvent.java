// Stand-in for the Paper API (not the real server): event: a player clicks (a block or the air).
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private boolean cancelled;
    private Event.Result useItemInHand = Event.Result.DEFAULT;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clickedBlock) {
        this.player = player;
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.cancelled = clickedBlock == null; // as on Paper, a click in the air arrives cancelled: there is no block to use
    }

    public Player getPlayer() {
        return player;
    }

    public Action getAction() {
        return action;
    }

    public ItemStack getItem() {
        return item;
    }

    public Block getClickedBlock() {
        return clickedBlock;
    }

    public Material getMaterial() {
        return item == null ? Material.AIR : item.getType();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /** DENY when the item in hand is not used (a pearl not thrown, a fruit not eaten). */
    public Event.Result useItemInHand() {
        return useItemInHand;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
        useItemInHand = cancel ? Event.Result.DENY : Event.Result.DEFAULT;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
