// Stand-in for the Paper API (not the real server): a block in a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;

public interface Block {
    Location getLocation();

    Block getRelative(BlockFace face);

    BlockData getBlockData();

    void setBlockData(BlockData data, boolean applyPhysics);
}
