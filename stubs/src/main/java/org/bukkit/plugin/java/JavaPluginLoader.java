// Stand-in for the Paper API (not the real server): loads, enables and disables JavaPlugins.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    record Context(Server server, PluginDescriptionFile description, File file, File dataFolder, PluginClassLoader loader) {
    }

    static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();

    private JavaPluginLoader() {
    }

    public static JavaPlugin load(Server server, File file, File pluginsFolder) {
        try {
            PluginClassLoader loader = new PluginClassLoader(file.toURI().toURL(), server);
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) {
                throw new IllegalArgumentException("No plugin.yml in " + file);
            }
            PluginDescriptionFile description;
            try (InputStream in = open(yml)) {
                description = new PluginDescriptionFile(in);
            }
            CONTEXT.set(new Context(server, description, file, new File(pluginsFolder, description.getName()), loader));
            try {
                return Class.forName(description.getMainClass(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            } finally {
                CONTEXT.remove();
            }
        } catch (IOException | ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Bukkit reports load failures as InvalidPluginException rather than
            // IllegalArgumentException.
            throw new IllegalArgumentException("Cannot load plugin " + file + ": " + e, e);
        }
    }

    public static void enable(JavaPlugin plugin) {
        if (plugin.enabled) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        // No PluginEnableEvent is fired, unlike Bukkit.
        plugin.enabled = true;
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disable(plugin);
        }
    }

    public static void disable(JavaPlugin plugin) {
        if (!plugin.enabled) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        // When disabling, Bukkit also fires PluginDisableEvent and drops the plugin's tasks and
        // services. This stub only runs onDisable and unregisters the plugin's listeners.
        plugin.enabled = false;
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        HandlerList.unregisterAll(plugin);
    }

    static InputStream open(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setUseCaches(false);
        return connection.getInputStream();
    }
}
