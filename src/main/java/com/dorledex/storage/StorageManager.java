/*
 * Chooses, starts and holds the storage backend named by storage.type in the database
 * configuration. initialize() turns that name into a StorageType, builds the matching provider
 * around one shared ExternalLibraryManager, and starts it. If starting fails, it logs the cause
 * with a driver-file hint, closes the failed provider and starts JSON storage instead. provider()
 * and activeType() return null until initialize() has run.
 */
package com.dorledex.storage;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.model.StorageType;

import java.io.File;
import java.util.Locale;

import org.bukkit.plugin.java.JavaPlugin;

public final class StorageManager {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private StorageProvider provider;
    private StorageType activeType;

    public StorageManager(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    public void initialize() {
        String configured = configManager.database().getString("storage.type", "JSON");
        StorageType type;
        try {
            // The name is trimmed and upper-cased with Locale.ROOT, so " mysql " matches MYSQL; an
            // unknown name lands in the catch and becomes JSON.
            type = StorageType.valueOf(configured.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Unknown storage type '" + configured + "'. Using JSON.");
            type = StorageType.JSON;
        }
        ExternalLibraryManager libraries = new ExternalLibraryManager(configManager);
        StorageProvider candidate = switch (type) {
            case SQLITE -> new SQLiteStorageProvider(plugin, configManager, libraries);
            case MYSQL -> new MySQLStorageProvider(plugin, configManager, libraries);
            case MARIADB -> new MariaDBStorageProvider(plugin, configManager, libraries);
            case POSTGRESQL -> new PostgreSQLStorageProvider(plugin, configManager, libraries);
            case H2 -> new H2StorageProvider(plugin, configManager, libraries);
            // YAML has no provider of its own and is served by the JSON one.
            case YAML, JSON -> jsonProvider();
        };
        try {
            candidate.initialize();
        } catch (RuntimeException | LinkageError exception) {
            Throwable cause = exception;
            while (cause.getCause() != null) cause = cause.getCause();
            plugin.getLogger().severe("Could not start " + type + " storage: " + exception.getMessage()
                    + (cause == exception ? "" : ": " + cause.getMessage())
                    + ". Put " + libraries.expectedDriverFile(type.name()) + " in "
                    + configManager.database().getString("libraries.external-directory", "libraries")
                    + "/ and check the database settings. Falling back to JSON storage.");
            candidate.close();
            type = StorageType.JSON;
            candidate = jsonProvider();
            // This start sits outside the try, so a failure here propagates out of initialize()
            // and leaves provider unchanged.
            candidate.initialize();
        }
        this.provider = candidate;
        this.activeType = type == StorageType.YAML ? StorageType.JSON : type;
    }

    public StorageProvider provider() {
        return provider;
    }

    public StorageType activeType() {
        return activeType;
    }

    private StorageProvider jsonProvider() {
        return new JsonStorageProvider(plugin, new File(configManager.file("database.yml").getParentFile(), "data"));
    }
}
