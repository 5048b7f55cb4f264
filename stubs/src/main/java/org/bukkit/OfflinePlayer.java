// Stand-in for the Paper API (not the real server): a player known by id, online or not.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    Player getPlayer();

    boolean isOnline();
}
