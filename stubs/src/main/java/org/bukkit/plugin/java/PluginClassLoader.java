// Stand-in for the Paper API (not the real server): class loader of one plugin jar or directory (parent first).
package org.bukkit.plugin.java;

import java.net.URL;
import java.net.URLClassLoader;

public final class PluginClassLoader extends URLClassLoader {
    PluginClassLoader(URL url, ClassLoader parent) {
        super(new URL[] {url}, parent);
    }
}
