// Stand-in for the Paper API (not the real server): options of a YamlConfiguration (copyDefaults).
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    boolean copyDefaults;

    YamlConfigurationOptions() {
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }
}
