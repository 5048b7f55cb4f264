// Stand-in for the Paper API (not the real server): PlaceholderAPI expansion base with a static registry.
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    private static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public final boolean register() {
        return REGISTERED.putIfAbsent(getIdentifier().toLowerCase(Locale.ROOT), this) == null;
    }

    public final boolean unregister() {
        return REGISTERED.remove(getIdentifier().toLowerCase(Locale.ROOT), this);
    }

    // Stand-in only: the expansion registered under this identifier, or null.
    public static PlaceholderExpansion registered(String identifier) {
        return REGISTERED.get(identifier.toLowerCase(Locale.ROOT));
    }
}
