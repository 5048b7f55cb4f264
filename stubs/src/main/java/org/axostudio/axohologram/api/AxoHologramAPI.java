// Stand-in for AxoHologram (not the real plugin): the API service DorleDex looks up in the ServicesManager (only the members it calls).
package org.axostudio.axohologram.api;

import java.util.List;
import org.bukkit.Location;

public interface AxoHologramAPI {
    boolean exists(String id);

    Object createHologram(String id, Location location, List<String> lines, boolean save);

    void teleportHologram(String id, Location location);

    void showHologram(String id);

    void hideHologram(String id);

    boolean deleteHologram(String id);

    void updateLines(String id, List<String> lines);
}
