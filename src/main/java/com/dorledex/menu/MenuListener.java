/*
 * Routes Bukkit inventory and chat events to the MenuManager. A view counts as a menu when the
 * manager recognizes its top inventory; clicks and drags in such a view are cancelled, so items
 * never move, and clicks are then split between the top inventory and everything else. Closing a
 * menu inventory tells the manager. Chat is flattened to plain text and suppressed whenever the
 * manager takes it as input.
 */
package com.dorledex.menu;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

public final class MenuListener implements Listener {

    private final MenuManager menuManager;

    public MenuListener(MenuManager menuManager) {
        this.menuManager = menuManager;
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!menuManager.isMenu(event.getView().getTopInventory())) {
            return;
        }
        // Cancelled before dispatch, so the item stays in place whichever handler runs.
        event.setCancelled(true);
        // A null clicked inventory (a click outside the window) also goes to handleBottomClick,
        // with null passed through as the inventory.
        if (event.getClickedInventory() == null || event.getClickedInventory() != event.getView().getTopInventory()) {
            menuManager.handleBottomClick(player, event.getClickedInventory(), event.getSlot(), event.getCurrentItem());
            return;
        }
        menuManager.handleClick(player, event.getSlot(), event.getClick(), event.getCurrentItem());
    }

    /**
     * Drags are cancelled whole, even when they touch only player-inventory slots in a menu view.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        if (menuManager.isMenu(event.getView().getTopInventory())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        if (menuManager.isMenu(event.getInventory())) {
            menuManager.close(player, event.getInventory());
        }
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        // Paper may fire AsyncChatEvent off the server thread, so handleChatInput can run there
        // too.
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        if (menuManager.handleChatInput(event.getPlayer(), message)) {
            event.setCancelled(true);
        }
    }
}
