// Stand-in for the Paper API (not the real server): marker for listener classes.
package org.bukkit.event;

public interface Listener {
}
