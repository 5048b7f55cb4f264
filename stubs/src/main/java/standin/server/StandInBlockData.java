// Stand-in server (not Paper): block data; only the material.
package standin.server;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public record StandInBlockData(Material getMaterial) implements BlockData {
}
