/*
 * Configures the shared SQL storage for a PostgreSQL server, using port 5432 by default and
 * BIGSERIAL for history ids.
 */
package com.dorledex.storage;

import com.dorledex.configuration.ConfigManager;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class PostgreSQLStorageProvider extends AbstractSqlStorageProvider {

    public PostgreSQLStorageProvider(JavaPlugin plugin, ConfigManager configManager, ExternalLibraryManager libraryManager) {
        super(plugin, configManager, libraryManager);
    }

    @Override
    protected String storageKey() {
        return "POSTGRESQL";
    }

    @Override
    protected String driverClassName() {
        return "org.postgresql.Driver";
    }

    @Override
    protected String jdbcUrl() {
        FileConfiguration database = configManager.database();
        return "jdbc:postgresql://" + database.getString("storage.sql.host", "localhost")
                + ":" + database.getInt("storage.sql.port", 5432)
                + "/" + database.getString("storage.sql.database", "dorledex");
    }

    @Override
    protected String historyIdDefinition() {
        // BIGSERIAL is PostgreSQL's auto-incrementing 64-bit type, in place of the AUTO_INCREMENT
        // used by the other servers.
        return "BIGSERIAL PRIMARY KEY";
    }
}
