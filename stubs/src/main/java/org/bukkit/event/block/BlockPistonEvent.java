// Stand-in for the Paper API (not the real server): event: base of piston events.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public abstract class BlockPistonEvent extends Event implements Cancellable {
    private final Block block;
    private final List<Block> blocks;
    private final BlockFace direction;
    private boolean cancelled;

    protected BlockPistonEvent(Block block, List<Block> blocks, BlockFace direction) {
        this.block = block;
        this.blocks = blocks;
        this.direction = direction;
    }

    public Block getBlock() {
        return block;
    }

    /**
     * Hands back the very list it was given, where Bukkit's extend event returns an unmodifiable
     * view of it.
     */
    public List<Block> getBlocks() {
        return blocks;
    }

    public BlockFace getDirection() {
        return direction;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
