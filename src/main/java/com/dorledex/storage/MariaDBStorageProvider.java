/*
 * Configures the shared SQL storage for a networked MariaDB server, building its JDBC URL from the
 * storage.sql settings.
 */
package com.dorledex.storage;

import com.dorledex.configuration.ConfigManager;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class MariaDBStorageProvider extends AbstractSqlStorageProvider {

    public MariaDBStorageProvider(JavaPlugin plugin, ConfigManager configManager, ExternalLibraryManager libraryManager) {
        super(plugin, configManager, libraryManager);
    }

    @Override
    protected String storageKey() {
        return "MARIADB";
    }

    @Override
    protected String driverClassName() {
        return "org.mariadb.jdbc.Driver";
    }

    @Override
    protected String jdbcUrl() {
        FileConfiguration database = configManager.database();
        return "jdbc:mariadb://" + database.getString("storage.sql.host", "localhost")
                + ":" + database.getInt("storage.sql.port", 3306)
                + "/" + database.getString("storage.sql.database", "dorledex")
                + (database.getBoolean("storage.sql.use-ssl", false) ? "" : "?sslMode=disable");
    }

    @Override
    protected String historyIdDefinition() {
        return "BIGINT AUTO_INCREMENT PRIMARY KEY";
    }
}
