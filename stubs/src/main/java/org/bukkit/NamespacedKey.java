// Stand-in for the Paper API (not the real server): namespace:key identifier.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

/**
 * Paper's NamespacedKey also implements Adventure's Key; this one does not.
 */
public final class NamespacedKey {
    private static final String NAMESPACE = "[a-z0-9._-]+";
    private static final String KEY = "[a-z0-9/._-]+";
    private final String namespace;
    private final String key;

    /**
     * There is no length cap here; Bukkit rejects keys of 256 or more characters.
     */
    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !namespace.matches(NAMESPACE) || key == null || !key.matches(KEY)) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    public static NamespacedKey fromString(String string) {
        if (string == null || string.isEmpty()) {
            throw new IllegalArgumentException("Input string must not be empty or null");
        }
        String[] parts = string.split(":", -1);
        String namespace = parts.length == 2 && !parts[0].isEmpty() ? parts[0] : "minecraft";
        String key = parts[parts.length - 1];
        return parts.length <= 2 && namespace.matches(NAMESPACE) && key.matches(KEY) ? new NamespacedKey(namespace, key) : null;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
