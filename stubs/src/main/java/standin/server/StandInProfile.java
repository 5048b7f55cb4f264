// Stand-in server (not Paper): a player profile and its textures (skins are not rendered).
package standin.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.net.URL;
import org.bukkit.profile.PlayerTextures;

public final class StandInProfile implements PlayerProfile, PlayerTextures {
    public PlayerTextures getTextures() {
        return this;
    }

    public void setSkin(URL skinUrl) {
        // not rendered
    }
}
