// Stand-in server (not Paper): a block position in a StandInWorld.
package standin.server;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Block getRelative(BlockFace face) {
        return new StandInBlock(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    public Material getType() {
        return getBlockData().getMaterial();
    }

    public void setType(Material type) {
        setBlockData(type.createBlockData(), true);
    }

    public BlockData getBlockData() {
        return world.data(x, y, z);
    }

    /**
     * applyPhysics is ignored, while Paper runs block physics when it is true.
     */
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.set(x, y, z, data);
    }
}
