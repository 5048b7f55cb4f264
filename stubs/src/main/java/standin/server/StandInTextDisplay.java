// Stand-in server (not Paper): a text display entity (holograms); keeps its text.
package standin.server;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;

public final class StandInTextDisplay extends StandInEntity implements TextDisplay {
    private volatile Component text = Component.empty();

    StandInTextDisplay(StandInServer server, Location location) {
        super(server, UUID.randomUUID(), EntityType.TEXT_DISPLAY, location);
    }

    public Component text() {
        return text;
    }

    public void text(Component text) {
        this.text = text;
    }

    public void setBillboard(Billboard billboard) {
        // not rendered
    }

    public void setSeeThrough(boolean seeThrough) {
        // not rendered
    }
}
