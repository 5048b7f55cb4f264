// Stand-in for the Paper API (not the real server): player head meta.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {
    void setPlayerProfile(PlayerProfile profile);
}
