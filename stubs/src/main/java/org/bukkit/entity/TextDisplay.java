// Stand-in for the Paper API (not the real server): a text display entity (holograms).
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

public interface TextDisplay extends Display {
    void text(Component text);

    void setSeeThrough(boolean seeThrough);
}
