/*
 * Holds the API instance in a static field that the plugin sets on enable and clears on disable,
 * with lookups that either throw or return an Optional when none is set. The plugin-aware lookups
 * prefer the services manager registration and fall back to the static field when there is none.
 */
package com.dorledex.api;

import java.util.Optional;

import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class DorleDexProvider {
    /**
     * volatile so a value set on the server thread is visible to callers on other threads.
     */
    private static volatile DorleDexAPI api;

    private DorleDexProvider() {
    }

    public static DorleDexAPI get() {
        if (api == null) {
            throw new IllegalStateException("DorleDex API is not available yet.");
        }
        return api;
    }

    public static Optional<DorleDexAPI> getOptional() {
        return Optional.ofNullable(api);
    }

    /**
     * A null plugin skips the services manager entirely; a registration whose provider is null
     * yields an empty Optional rather than falling back to the static field.
     */
    public static Optional<DorleDexAPI> getOptional(JavaPlugin plugin) {
        if (plugin == null) {
            return getOptional();
        }
        RegisteredServiceProvider<DorleDexAPI> registration = plugin.getServer().getServicesManager().getRegistration(DorleDexAPI.class);
        return registration == null ? getOptional() : Optional.ofNullable(registration.getProvider());
    }

    public static DorleDexAPI get(JavaPlugin plugin) {
        return getOptional(plugin).orElseThrow(() -> new IllegalStateException("DorleDex API is not available yet."));
    }

    public static boolean isAvailable() {
        return api != null;
    }

    /**
     * Null is rejected, so unregister is the only way to clear the field.
     */
    public static void register(DorleDexAPI api) {
        if (api == null) {
            throw new IllegalArgumentException("DorleDex API cannot be null.");
        }
        DorleDexProvider.api = api;
    }

    public static void unregister() {
        api = null;
    }
}
