// Stand-in for the Paper API (not the real server): a world.
package org.bukkit;

import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    UUID getUID();

    Block getBlockAt(int x, int y, int z);

    Item dropItemNaturally(Location location, ItemStack item);

    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);
}
