/*
 * Configures the shared SQL storage for an embedded H2 database kept as a file under the
 * configuration folder, with an auto-incrementing BIGINT history id.
 */
package com.dorledex.storage;

import com.dorledex.configuration.ConfigManager;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;

public final class H2StorageProvider extends AbstractSqlStorageProvider {

    public H2StorageProvider(JavaPlugin plugin, ConfigManager configManager, ExternalLibraryManager libraryManager) {
        super(plugin, configManager, libraryManager);
    }

    @Override
    protected String storageKey() {
        return "H2";
    }

    @Override
    protected String driverClassName() {
        return "org.h2.Driver";
    }

    @Override
    protected String jdbcUrl() {
        // An absolute path keeps the database location independent of the working directory; H2
        // adds its own file suffix to this base name.
        File file = new File(configManager.file("database.yml").getParentFile(), "data/dorledex-h2");
        return "jdbc:h2:" + file.getAbsolutePath();
    }

    @Override
    protected String historyIdDefinition() {
        return "BIGINT AUTO_INCREMENT PRIMARY KEY";
    }
}
