// Stand-in server (not Paper): a dropped item entity.
package standin.server;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class StandInItem extends StandInEntity implements Item {
    private final ItemStack item;

    StandInItem(StandInServer server, Location location, ItemStack item) {
        super(server, UUID.randomUUID(), EntityType.ITEM, location);
        this.item = item;
    }

    public ItemStack getItemStack() {
        return item;
    }
}
