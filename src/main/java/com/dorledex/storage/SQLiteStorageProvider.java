/*
 * Configures the shared SQL storage for a single SQLite file and keeps the inherited history id
 * definition rather than overriding it.
 */
package com.dorledex.storage;

import com.dorledex.configuration.ConfigManager;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;

public final class SQLiteStorageProvider extends AbstractSqlStorageProvider {

    public SQLiteStorageProvider(JavaPlugin plugin, ConfigManager configManager, ExternalLibraryManager libraryManager) {
        super(plugin, configManager, libraryManager);
    }

    @Override
    protected String storageKey() {
        return "SQLITE";
    }

    @Override
    protected String driverClassName() {
        return "org.sqlite.JDBC";
    }

    @Override
    protected String jdbcUrl() {
        // storage.sqlite.file (default database.db) is resolved beside database.yml, so a relative
        // name stays inside the configuration folder.
        File file = new File(configManager.file("database.yml").getParentFile(),
                configManager.database().getString("storage.sqlite.file", "database.db"));
        return "jdbc:sqlite:" + file.getAbsolutePath();
    }
}
