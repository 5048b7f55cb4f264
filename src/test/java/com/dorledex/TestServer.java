package com.dorledex;

import com.dorledex.api.DorleDexProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.server.StandInPlayer;
import standin.server.StandInServer;

/** Starts the built plugin (target/classes, as a plugin folder) on the stand-in server in a temporary folder. */
public final class TestServer implements AutoCloseable {
    public final Path root;
    public final StandInServer server;
    public final DorleDexPlugin plugin;
    public final List<String> log = new ArrayList<>();

    private TestServer(Path root, StandInServer server, DorleDexPlugin plugin) {
        this.root = root;
        this.server = server;
        this.plugin = plugin;
    }

    /**
     * Each call gets its own new temporary folder, so nothing carries over between servers.
     */
    public static TestServer start(String... standIns) {
        try {
            return start(Files.createTempDirectory("dorledex"), standIns);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Starts on root; files already in root/plugins/DorleDex are kept, as on a server that ran before. standIns: other plugins (StandInServer.with). */
    public static TestServer start(Path root, String... standIns) {
        StandInServer server = new StandInServer(root.toFile());
        // Loads the compiled classes, so the build must have run first.
        DorleDexPlugin plugin = (DorleDexPlugin) server.load(new File("target/classes"));
        TestServer test = new TestServer(root, server, plugin);
        // Attached before enabling so messages logged during enable are captured. The list is
        // locked because logging can come from other threads; logged reads under the same lock.
        plugin.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                synchronized (test.log) {
                    test.log.add(record.getLevel() + " " + record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // Other plugins are added before enablePlugins so they exist when DorleDex enables.
        server.with(standIns);
        server.enablePlugins();
        // Two ticks let tasks scheduled during enable run before the caller continues.
        server.tick(2);
        return test;
    }

    public File data(String path) {
        return root.resolve("plugins/DorleDex").resolve(path).toFile();
    }

    public YamlConfiguration yaml(String path) {
        return YamlConfiguration.loadConfiguration(data(path));
    }

    /** Writes a value into one of the plugin's YAML files (before a start, or followed by a reload). */
    public static void set(Path root, String file, String path, Object value) {
        File target = root.resolve("plugins/DorleDex").resolve(file).toFile();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(target);
        yaml.set(path, value);
        try {
            yaml.save(target);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public void console(String command) {
        server.console(command);
        server.tick(2);
    }

    /** Joins with en_US and waits until the player's data has loaded from storage. */
    public StandInPlayer join(String name) {
        return join(name, "en_US");
    }

    public StandInPlayer join(String name, String locale) {
        StandInPlayer player = server.join(name, locale);
        // Twenty-five ticks come first, then await covers storage that answers later.
        server.tick(25);
        if (!await(() -> DorleDexProvider.get().cachedPlayerStats(player.getUniqueId()).isPresent())) {
            throw new IllegalStateException(name + "'s data did not load: " + log);
        }
        return player;
    }

    /** Ticks with short sleeps until done holds (at most 20 s), then twice more: storage threads come back through the scheduler. */
    public boolean await(BooleanSupplier done) {
        try {
            // done is checked before each tick, with a 10 ms sleep between ticks, until 20 s have
            // passed.
            for (long end = System.nanoTime() + 20_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; Thread.sleep(10)) {
                server.tick();
            }
            // These two ticks run even when done already held or the time ran out.
            server.tick(2);
        } catch (InterruptedException exception) {
            throw new IllegalStateException(exception);
        }
        // false here means the 20 s ran out.
        return done.getAsBoolean();
    }

    public boolean logged(String text) {
        synchronized (log) {
            return log.stream().anyMatch(line -> line.contains(text));
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
