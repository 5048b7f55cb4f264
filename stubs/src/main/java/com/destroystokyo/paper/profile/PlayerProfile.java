// Stand-in for the Paper API (not the real server): a player profile (skin textures).
package com.destroystokyo.paper.profile;

import org.bukkit.profile.PlayerTextures;

public interface PlayerProfile {
    PlayerTextures getTextures();
}
