// Stand-in for the Paper API (not the real server): a root configuration that can have defaults.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);
}
