// Stand-in for the Paper API (not the real server): service priority.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
