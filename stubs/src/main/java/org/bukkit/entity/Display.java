// Stand-in for the Paper API (not the real server): a display entity.
package org.bukkit.entity;

public interface Display extends Entity {
    void setBillboard(Billboard billboard);

    enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }
}
