// Stand-in for the Paper API (not the real server): a loaded plugin.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    File getDataFolder();

    Logger getLogger();

    String getName();

    Server getServer();

    boolean isEnabled();
}
