// Stand-in server (not Paper): an open inventory window (top inventory, the player's own, the player).
package standin.server;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public record StandInView(Inventory getTopInventory, Inventory getBottomInventory, HumanEntity getPlayer) implements InventoryView {
}
