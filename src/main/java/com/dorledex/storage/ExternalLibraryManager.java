/*
 * Builds one class loader over the .jar files found in a configurable folder beside database.yml.
 * loadLibraries scans that folder once and keeps the result. isChecksumValid decides for each jar
 * whether it is admitted. close releases the loader's open jars. expectedDriverFile does not touch
 * the loader and only maps a storage type to a jar name.
 */
package com.dorledex.storage;

import com.dorledex.configuration.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

public final class ExternalLibraryManager {

    private final ConfigManager configManager;
    /**
     * Null until the first loadLibraries call and returned unchanged after that; close does
     * nothing while it is null.
     */
    private URLClassLoader classLoader;

    public ExternalLibraryManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    public ClassLoader loadLibraries() {
        if (classLoader != null) {
            return classLoader;
        }
        // The folder name comes from libraries.external-directory (default "libraries") and is
        // resolved against the folder holding database.yml.
        File directory = new File(configManager.file("database.yml").getParentFile(),
                configManager.database().getString("libraries.external-directory", "libraries"));
        // A failed mkdirs is only logged; listFiles then returns null and the loader is built with
        // no URLs.
        if (!directory.exists() && !directory.mkdirs()) {
            configManager.logger().warning("Could not create external libraries folder: " + directory);
        }
        // Lower-casing the name lets "Driver.JAR" match as well as "driver.jar".
        File[] jars = directory.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));
        List<URL> urls = new ArrayList<>();
        if (jars != null) {
            for (File jar : jars) {
                if (isChecksumValid(jar)) {
                    try {
                        urls.add(jar.toURI().toURL());
                    } catch (IOException exception) {
                        configManager.logger().log(Level.WARNING,
                                "Could not load library URL for " + jar.getName(), exception);
                    }
                }
            }
        }
        // With this class's own loader as parent, parent-first delegation means the jars supply
        // only classes the plugin cannot already see.
        classLoader = new URLClassLoader(urls.toArray(URL[]::new), getClass().getClassLoader());
        return classLoader;
    }

    /**
     * Matches the type in any case; e.g. "mysql" gives "mysql-connector-j.jar" and an unknown type
     * gives "driver.jar". A null type throws NullPointerException.
     */
    public String expectedDriverFile(String storageType) {
        return switch (storageType.toUpperCase(Locale.ROOT)) {
            case "SQLITE" -> "sqlite-jdbc.jar";
            case "MYSQL" -> "mysql-connector-j.jar";
            case "MARIADB" -> "mariadb-java-client.jar";
            case "POSTGRESQL" -> "postgresql.jar";
            case "H2" -> "h2.jar";
            default -> "driver.jar";
        };
    }

    public void close() {
        if (classLoader != null) {
            try {
                classLoader.close();
            } catch (IOException exception) {
                configManager.logger().log(Level.WARNING, "Could not close external library classloader.", exception);
            }
        }
    }

    private boolean isChecksumValid(File jar) {
        // When libraries.validate-checksums is off (it defaults to on), every jar is accepted
        // unchecked.
        if (!configManager.database().getBoolean("libraries.validate-checksums", true)) {
            return true;
        }
        String key = "libraries.checksums." + jar.getName();
        String expected = configManager.database().getString(key, "");
        if (expected == null || expected.isBlank()) {
            return true;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The whole file is hashed with SHA-256, and the hex result is compared ignoring case,
            // so an upper-case configured value also matches.
            byte[] hash = digest.digest(Files.readAllBytes(jar.toPath()));
            String actual = HexFormat.of().formatHex(hash);
            if (actual.equalsIgnoreCase(expected)) {
                return true;
            }
            configManager.logger().warning("Checksum mismatch for " + jar.getName() + ". The library was not loaded.");
            return false;
        } catch (Exception exception) {
            configManager.logger().log(Level.WARNING, "Could not validate checksum for " + jar.getName(), exception);
            return false;
        }
    }
}
