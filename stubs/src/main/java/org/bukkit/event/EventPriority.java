// Stand-in for the Paper API (not the real server): handler order, LOWEST runs first.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
