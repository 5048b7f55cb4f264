// Stand-in for the Paper API (not the real server): base class of a plugin, set up from JavaPluginLoader's context.
package org.bukkit.plugin.java;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    public record RegisteredCommand(String name, String description, List<String> aliases, BasicCommand command) {
    }

    private final Server server;
    private final PluginDescriptionFile description;
    private final File file;
    private final File dataFolder;
    final PluginClassLoader classLoader;
    private final Logger logger;
    private final List<RegisteredCommand> commands = new CopyOnWriteArrayList<>();
    volatile boolean enabled;

    public JavaPlugin() {
        JavaPluginLoader.Context context = JavaPluginLoader.CONTEXT.get();
        // Paper checks that the class was loaded by a plugin class loader and throws otherwise.
        // This stub instead takes everything from the thread-local context that
        // JavaPluginLoader.load sets.
        if (context == null) {
            throw new IllegalStateException("JavaPlugin must be created by JavaPluginLoader.load");
        }
        server = context.server();
        description = context.description();
        file = context.file();
        dataFolder = context.dataFolder();
        classLoader = context.loader();
        String name = description.getName();
        Formatter formatter = new SimpleFormatter();
        // This logger prints straight to System.out in its own format and has no parent handlers.
        // Bukkit's plugin logger prefixes the plugin name and passes records on to the server's
        // logger.
        logger = new Logger(name, null) {
        };
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                Level level = r.getLevel();
                String tag = level == Level.SEVERE ? "ERROR" : level == Level.WARNING ? "WARN" : level.getName();
                synchronized (System.out) {
                    System.out.printf("[%tT %s]: [%s] %s%n", r.getMillis(), tag, name, formatter.formatMessage(r));
                    if (r.getThrown() != null) {
                        r.getThrown().printStackTrace(System.out);
                    }
                }
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    public final PluginMeta getPluginMeta() {
        return description;
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public InputStream getResource(String filename) {
        URL url = classLoader.findResource(filename);
        try {
            return url == null ? null : JavaPluginLoader.open(url);
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
            }
            out.getParentFile().mkdirs();
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
            } else {
                Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    /**
     * This only records the command in the plugin's list for registeredCommands(), whereas Paper
     * hands it to the server's command registrar.
     */
    public void registerCommand(String label, String description, Collection<String> aliases, BasicCommand command) {
        commands.add(new RegisteredCommand(label, description, List.copyOf(aliases), command));
    }

    // Stand-in only: the commands this plugin registered, for the server's dispatcher.
    public List<RegisteredCommand> registeredCommands() {
        return List.copyOf(commands);
    }

    @Override
    public String toString() {
        return getName() + " v" + description.getVersion();
    }
}
