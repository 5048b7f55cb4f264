/*
 * Configures the shared SQL storage for a MySQL server, assembling the JDBC URL from the
 * storage.sql settings.
 */
package com.dorledex.storage;

import com.dorledex.configuration.ConfigManager;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class MySQLStorageProvider extends AbstractSqlStorageProvider {

    public MySQLStorageProvider(JavaPlugin plugin, ConfigManager configManager, ExternalLibraryManager libraryManager) {
        super(plugin, configManager, libraryManager);
    }

    @Override
    protected String storageKey() {
        return "MYSQL";
    }

    @Override
    protected String driverClassName() {
        return "com.mysql.cj.jdbc.Driver";
    }

    @Override
    protected String jdbcUrl() {
        FileConfiguration database = configManager.database();
        return "jdbc:mysql://" + database.getString("storage.sql.host", "localhost")
                + ":" + database.getInt("storage.sql.port", 3306)
                + "/" + database.getString("storage.sql.database", "dorledex")
                + "?useSSL=" + database.getBoolean("storage.sql.use-ssl", false)
                + "&characterEncoding=utf8";
    }

    @Override
    protected String historyIdDefinition() {
        return "BIGINT AUTO_INCREMENT PRIMARY KEY";
    }
}
