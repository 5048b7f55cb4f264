// Stand-in server (not Paper): a player's inventory: 36 storage slots (0 = main hand), boots 36, leggings 37, chestplate 38, helmet 39, off hand 40.
package standin.server;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    StandInPlayerInventory(StandInPlayer player) {
        super(player, 41, 36, Component.text("Inventory"));
    }

    public ItemStack getHelmet() {
        return getItem(39);
    }

    public ItemStack getChestplate() {
        return getItem(38);
    }

    public ItemStack getLeggings() {
        return getItem(37);
    }

    public ItemStack getBoots() {
        return getItem(36);
    }
}
