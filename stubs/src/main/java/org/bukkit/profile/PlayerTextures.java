// Stand-in for the Paper API (not the real server): the textures of a profile.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    void setSkin(URL skinUrl);
}
