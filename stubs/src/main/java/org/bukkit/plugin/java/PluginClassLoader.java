// Stand-in for the Paper API (not the real server): class loader of one plugin jar or directory (parent first),
// then, as Paper's, the jars of the server's other plugins.
package org.bukkit.plugin.java;

import java.net.URL;
import java.net.URLClassLoader;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public final class PluginClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final Server server;

    PluginClassLoader(URL url, Server server) {
        super(new URL[] {url}, server.getClass().getClassLoader());
        this.server = server;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException e) {
            for (Plugin plugin : server.getPluginManager().getPlugins()) {
                Class<?> found = plugin instanceof JavaPlugin other && other.classLoader != this ? other.classLoader.findOwn(name) : null;
                if (found != null) {
                    return found;
                }
            }
            throw e;
        }
    }

    private Class<?> findOwn(String name) {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            try {
                return loaded != null ? loaded : super.findClass(name);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }
}
