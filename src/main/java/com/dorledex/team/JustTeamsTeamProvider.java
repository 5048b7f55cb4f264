/*
 * Resolves a player's team in the justTeams plugin through reflection and turns it into a team
 * identity. Both availability and resolution find the plugin, check that it is enabled and fetch
 * its team manager; resolve then asks that manager for the player's team. Keys under
 * teams.justteams choose the lookup mode and where the display name comes from. A missing plugin,
 * method or team, or any thrown exception, yields the player's individual identity.
 */
package com.dorledex.team;

import com.dorledex.configuration.ConfigManager;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class JustTeamsTeamProvider implements TeamProvider {
    private static final String PLUGIN_NAME = "justTeams";
    private final ConfigManager configManager;

    public JustTeamsTeamProvider(ConfigManager configManager) {
        this.configManager = configManager;
    }

    @Override
    public String id() {
        return "justteams";
    }

    @Override
    public boolean available() {
        Plugin plugin = plugin();
        if (plugin == null || !plugin.isEnabled()) {
            return false;
        }
        try {
            // The provider counts as usable only when getTeamManager returns a non-null value; any
            // reflection failure counts as unavailable.
            return invoke(plugin, "getTeamManager") != null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    @Override
    public TeamIdentity resolve(Player player) {
        // A null player gets the shared key player:unknown instead of an exception.
        if (player == null) {
            return TeamIdentity.individual("unknown", "Unknown");
        }

        try {
            Plugin plugin = plugin();
            if (plugin == null || !plugin.isEnabled()) {
                return individual(player);
            }

            Object manager = invoke(plugin, "getTeamManager");
            if (manager == null) {
                return individual(player);
            }

            // The cached lookup runs first. On a miss, getPlayerTeam is tried only when cache-only
            // is false, and that flag defaults to true.
            Object team = invoke(manager, "getPlayerTeamCached", new Class<?>[]{UUID.class}, player.getUniqueId());
            if (team == null && !cacheOnly()) {
                team = invoke(manager, "getPlayerTeam", new Class<?>[]{UUID.class}, player.getUniqueId());
            }
            if (team == null) {
                // The result of the load request is ignored, so this call still returns the
                // individual identity.
                if (loadOnCacheMiss()) {
                    invoke(manager, "loadPlayerTeam", new Class<?>[]{Player.class}, player);
                }
                return individual(player);
            }

            // A null or non-numeric id falls back to the player's UUID hash code, so each member
            // of such a team gets a different key.
            int id = intValue(invoke(team, "getId"), player.getUniqueId().hashCode());
            String displayName = displayName(team, player.getName());
            return new TeamIdentity("justteams:" + id, displayName);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return individual(player);
        }
    }

    private TeamIdentity individual(Player player) {
        return TeamIdentity.individual(player.getUniqueId().toString(), player.getName());
    }

    /**
     * Tries the exact name first, then any loaded plugin whose name matches ignoring case, such as
     * "JustTeams".
     */
    private Plugin plugin() {
        Plugin direct = Bukkit.getPluginManager().getPlugin(PLUGIN_NAME);
        if (direct != null) {
            return direct;
        }
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (PLUGIN_NAME.equalsIgnoreCase(plugin.getName())) {
                return plugin;
            }
        }
        return null;
    }

    private Object invoke(Object target, String methodName) throws ReflectiveOperationException {
        return invoke(target, methodName, new Class<?>[0]);
    }

    /**
     * Finds only public methods of the target's runtime class that take exactly these parameter
     * types; any failure propagates to the caller's catch.
     */
    private Object invoke(Object target, String methodName, Class<?>[] parameterTypes, Object... arguments) throws ReflectiveOperationException {
        Method method = target.getClass().getMethod(methodName, parameterTypes);
        return method.invoke(target, arguments);
    }

    private int intValue(Object value, int fallback) {
        return value instanceof Number number ? number.intValue() : fallback;
    }

    private String displayName(Object team, String fallback) throws ReflectiveOperationException {
        String mode = configManager.config().getString("teams.justteams.display-name", "NAME");
        // Normalizes the mode so " plain-name " becomes PLAIN_NAME. A null or unknown value uses
        // getName, and a blank getter result falls back to the player's name.
        mode = mode == null ? "NAME" : mode.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        return switch (mode) {
            case "TAG" -> nonBlank(stringValue(invoke(team, "getTag")), fallback);
            case "PLAIN_TAG" -> nonBlank(stringValue(invoke(team, "getPlainTag")), fallback);
            case "PLAIN_NAME" -> nonBlank(stringValue(invoke(team, "getPlainName")), fallback);
            default -> nonBlank(stringValue(invoke(team, "getName")), fallback);
        };
    }

    private String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private boolean cacheOnly() {
        return configManager.config().getBoolean("teams.justteams.cache-only", true);
    }

    private boolean loadOnCacheMiss() {
        return configManager.config().getBoolean("teams.justteams.load-on-cache-miss", true);
    }
}
