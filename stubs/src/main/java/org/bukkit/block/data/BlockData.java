// Stand-in for the Paper API (not the real server): the state of a block (its material).
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
