/*
 * Tracks one player's open menu: the inventory shown, the current page, named string values, which
 * button id sits in each slot, and where back-navigation leads. Back-navigation is kept both as
 * two fixed earlier levels and as an immutable NavigationState list. The shorter constructors
 * chain to the full one, filling in empty maps, no history and page 0. setButton and clearSlot
 * keep the slot map and the inventory in step, and write to the inventory only when its content
 * actually changes.
 */
package com.dorledex.menu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class MenuSession {

    private final UUID playerId;
    private final String menuId;
    /**
     * The level one step back: menu id, page and values; the two shortest constructors pass page 0
     * and empty values here.
     */
    private final String previousMenuId;
    private final int previousPage;
    private final Map<String, String> previousValues;
    /**
     * The level two steps back; constructors without these arguments pass a null menu id, page 0
     * and empty values.
     */
    private final String previousPreviousMenuId;
    private final int previousPreviousPage;
    private final Map<String, String> previousPreviousValues;
    /**
     * Stored as an immutable copy and returned as is by history().
     */
    private final List<NavigationState> history;
    private final Inventory inventory;
    /**
     * Maps slot index to button id, so a slot can be resolved back to the button placed there.
     */
    private final Map<Integer, String> slotButtons = new HashMap<>();
    private final Map<String, String> values;
    private int page;

    public MenuSession(UUID playerId, String menuId, String previousMenuId, Inventory inventory) {
        this(playerId, menuId, previousMenuId, inventory, Map.of());
    }

    public MenuSession(UUID playerId, String menuId, String previousMenuId, Inventory inventory, Map<String, String> values) {
        // Starts on page 0, with page 0 and empty values for the previous level.
        this(playerId, menuId, previousMenuId, 0, Map.of(), inventory, values, 0);
    }

    public MenuSession(UUID playerId, String menuId, String previousMenuId, int previousPage, Map<String, String> previousValues,
                       Inventory inventory, Map<String, String> values, int page) {
        this(playerId, menuId, previousMenuId, previousPage, previousValues, null, 0, Map.of(), inventory, values, page);
    }

    public MenuSession(UUID playerId, String menuId, String previousMenuId, int previousPage, Map<String, String> previousValues,
                       String previousPreviousMenuId, int previousPreviousPage, Map<String, String> previousPreviousValues,
                       Inventory inventory, Map<String, String> values, int page) {
        this(
                playerId,
                menuId,
                previousMenuId,
                previousPage,
                previousValues,
                previousPreviousMenuId,
                previousPreviousPage,
                previousPreviousValues,
                List.of(),
                inventory,
                values,
                page
        );
    }

    /**
     * Copies every map and the history, so later changes to the caller's collections do not reach
     * this session; null maps or history become empty, and negative pages clamp to 0, e.g. -3
     * becomes 0.
     */
    public MenuSession(UUID playerId, String menuId, String previousMenuId, int previousPage, Map<String, String> previousValues,
                       String previousPreviousMenuId, int previousPreviousPage, Map<String, String> previousPreviousValues,
                       List<NavigationState> history, Inventory inventory, Map<String, String> values, int page) {
        this.playerId = playerId;
        this.menuId = menuId;
        this.previousMenuId = previousMenuId;
        this.previousPage = Math.max(0, previousPage);
        this.previousValues = new HashMap<>(previousValues == null ? Map.of() : previousValues);
        this.previousPreviousMenuId = previousPreviousMenuId;
        this.previousPreviousPage = Math.max(0, previousPreviousPage);
        this.previousPreviousValues = new HashMap<>(previousPreviousValues == null ? Map.of() : previousPreviousValues);
        // List.copyOf throws on null elements, so history must not contain nulls.
        this.history = List.copyOf(history == null ? List.of() : history);
        this.inventory = inventory;
        this.values = new HashMap<>(values == null ? Map.of() : values);
        this.page = Math.max(0, page);
    }

    public UUID playerId() {
        return playerId;
    }

    public String menuId() {
        return menuId;
    }

    public String previousMenuId() {
        return previousMenuId;
    }

    public int previousPage() {
        return previousPage;
    }

    /**
     * Returns an immutable snapshot; changes to it throw, and later changes to the session are not
     * reflected in it.
     */
    public Map<String, String> previousValues() {
        return Map.copyOf(previousValues);
    }

    public String previousPreviousMenuId() {
        return previousPreviousMenuId;
    }

    public int previousPreviousPage() {
        return previousPreviousPage;
    }

    public Map<String, String> previousPreviousValues() {
        return Map.copyOf(previousPreviousValues);
    }

    public List<NavigationState> history() {
        return history;
    }

    public Inventory inventory() {
        return inventory;
    }

    public int page() {
        return page;
    }

    public void page(int page) {
        this.page = Math.max(0, page);
    }

    public String value(String key) {
        return values.get(key);
    }

    /**
     * A null or blank key is ignored, and a null or blank value removes the key, e.g. value("q", "
     * ") deletes "q", so this setter never stores a blank value.
     */
    public void value(String key, String value) {
        if (key == null || key.isBlank()) {
            return;
        }
        if (value == null || value.isBlank()) {
            values.remove(key);
            return;
        }
        values.put(key, value);
    }

    public Map<String, String> values() {
        return Map.copyOf(values);
    }

    public void setButton(int slot, String buttonId, ItemStack item) {
        // The slot map is updated even when the item in the inventory is unchanged.
        slotButtons.put(slot, buttonId);
        ItemStack current = inventory.getItem(slot);
        // Uses ItemStack.equals, which also compares amount, to skip redundant inventory writes.
        if (!sameItem(current, item)) {
            inventory.setItem(slot, item);
        }
    }

    public String buttonAt(int slot) {
        return slotButtons.get(slot);
    }

    public void clearSlot(int slot) {
        slotButtons.remove(slot);
        // Removes the mapping, and empties the slot only if it holds an item.
        if (inventory.getItem(slot) != null) {
            inventory.setItem(slot, null);
        }
    }

    /**
     * Null-safe equality: two nulls count as the same, one null as different.
     */
    private boolean sameItem(ItemStack first, ItemStack second) {
        if (first == null && second == null) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        return first.equals(second);
    }

    /**
     * One saved step of navigation; the compact constructor copies values into an immutable map,
     * turns null into an empty map and clamps a negative page to 0.
     */
    public record NavigationState(String menuId, int page, Map<String, String> values) {
        public NavigationState {
            values = Map.copyOf(values == null ? Map.of() : values);
            page = Math.max(0, page);
        }
    }
}
