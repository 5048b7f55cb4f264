// Stand-in server (not Paper): an inventory (menus, crafting grid, base of the player inventory).
package standin.server;

import java.util.Arrays;
import java.util.HashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final int storage;
    final Component title;

    StandInInventory(InventoryHolder holder, int size, int storage, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.storage = storage;
        this.title = title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int index) {
        return items[index];
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            // Works on a clone, so the caller's stack keeps its amount, whereas Bukkit's own
            // implementation may lower the argument's amount to what was not placed.
            ItemStack item = add[i].clone();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < storage && item.getAmount() > 0; slot++) {
                if (items[slot] != null && items[slot].isSimilar(item) && items[slot].getAmount() < max) {
                    int move = Math.min(item.getAmount(), max - items[slot].getAmount());
                    items[slot].setAmount(items[slot].getAmount() + move);
                    item.setAmount(item.getAmount() - move);
                }
            }
            for (int slot = 0; slot < storage && item.getAmount() > 0; slot++) {
                if (items[slot] == null) {
                    items[slot] = item.clone();
                    items[slot].setAmount(Math.min(item.getAmount(), max));
                    item.setAmount(item.getAmount() - items[slot].getAmount());
                }
            }
            if (item.getAmount() > 0) {
                leftover.put(i, item);
            }
        }
        return leftover;
    }

    public void clear() {
        Arrays.fill(items, null);
    }

    public InventoryHolder getHolder() {
        return holder;
    }
}
