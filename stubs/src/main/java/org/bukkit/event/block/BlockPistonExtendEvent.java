// Stand-in for the Paper API (not the real server): event: a piston extends.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.HandlerList;

public class BlockPistonExtendEvent extends BlockPistonEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public BlockPistonExtendEvent(Block block, List<Block> blocks, BlockFace direction) {
        super(block, blocks, direction);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
