// Stand-in for the Paper API (not the real server): something with a NamespacedKey.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
