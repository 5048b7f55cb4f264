/*
 * Resolves a player's clan in the UltimateClans plugin through reflection and turns it into a team
 * identity. The plugin is found by name and its player API is fetched; getPlayerClan with the
 * player's UUID must then return a non-empty Optional holding the clan object. The key
 * teams.uclans.display-name picks which clan getter supplies the display name. No plugin, no API,
 * no clan, or any failure in the calls yields the player's individual identity.
 */
package com.dorledex.team;

import com.dorledex.configuration.ConfigManager;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class UClansTeamProvider implements TeamProvider {
    private static final String PLUGIN_NAME = "UltimateClans";
    private final ConfigManager configManager;

    public UClansTeamProvider(ConfigManager configManager) {
        this.configManager = configManager;
    }

    @Override
    public String id() {
        return "uclans";
    }

    @Override
    public boolean available() {
        Plugin plugin = plugin();
        if (plugin == null || !plugin.isEnabled()) {
            return false;
        }
        try {
            // The provider counts as usable only when the enabled plugin returns a non-null player
            // API; reflection failures or exceptions count as unavailable.
            return invoke(plugin, "getPlayerAPI") != null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    @Override
    public TeamIdentity resolve(Player player) {
        if (player == null) {
            return TeamIdentity.individual("unknown", "Unknown");
        }

        try {
            Plugin plugin = plugin();
            if (plugin == null || !plugin.isEnabled()) {
                return individual(player);
            }

            Object playerApi = invoke(plugin, "getPlayerAPI");
            if (playerApi == null) {
                return individual(player);
            }

            // A result that is null or not an Optional is treated like an empty one, meaning the
            // player has no clan.
            Optional<?> clan = optionalValue(invoke(playerApi, "getPlayerClan", new Class<?>[]{UUID.class}, player.getUniqueId()));
            if (clan.isEmpty()) {
                return individual(player);
            }

            Object clanData = clan.get();
            String id = stringValue(invoke(clanData, "getId"));
            String displayName = displayName(clanData, player.getName());
            // A blank clan id is replaced by the trimmed, lowercased display name: a blank id with
            // the name " Red " gives "uclans:red". If the display name fell back to the player's
            // name, that name becomes the key.
            return new TeamIdentity("uclans:" + nonBlank(id, stableFallbackId(displayName, player)), displayName);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return individual(player);
        }
    }

    private TeamIdentity individual(Player player) {
        return TeamIdentity.individual(player.getUniqueId().toString(), player.getName());
    }

    private Plugin plugin() {
        Plugin direct = Bukkit.getPluginManager().getPlugin(PLUGIN_NAME);
        if (direct != null) {
            return direct;
        }
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            // Once the exact lookup fails, either "UltimateClans" or "UClans" in any letter case
            // is accepted.
            if (PLUGIN_NAME.equalsIgnoreCase(plugin.getName()) || "UClans".equalsIgnoreCase(plugin.getName())) {
                return plugin;
            }
        }
        return null;
    }

    private Object invoke(Object target, String methodName) throws ReflectiveOperationException {
        return invoke(target, methodName, new Class<?>[0]);
    }

    private Object invoke(Object target, String methodName, Class<?>[] parameterTypes, Object... arguments) throws ReflectiveOperationException {
        Method method = target.getClass().getMethod(methodName, parameterTypes);
        return method.invoke(target, arguments);
    }

    /**
     * Only an Optional is passed through; any other value, including null, becomes empty.
     */
    private Optional<?> optionalValue(Object value) {
        return value instanceof Optional<?> optional ? optional : Optional.empty();
    }

    private String displayName(Object clanData, String fallback) throws ReflectiveOperationException {
        String mode = configManager.config().getString("teams.uclans.display-name", "TAG");
        // Normalizes the mode so "tag-no-color" becomes TAG_NO_COLOR. Several aliases map to the
        // same getter, and null or unknown values use getTag, which is also the default.
        mode = mode == null ? "TAG" : mode.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        return switch (mode) {
            case "PLAIN_TAG", "TAG_NO_COLOR", "PLAIN" -> nonBlank(stringValue(invoke(clanData, "getTagNoColor")), fallback);
            case "DESCRIPTION", "DESC" -> nonBlank(stringValue(invoke(clanData, "getDesc")), fallback);
            case "ID", "UUID" -> nonBlank(stringValue(invoke(clanData, "getId")), fallback);
            default -> nonBlank(stringValue(invoke(clanData, "getTag")), fallback);
        };
    }

    private String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * The player's UUID is used only when the display name is itself null or blank after trimming.
     */
    private String stableFallbackId(String displayName, Player player) {
        String normalized = displayName == null ? "" : displayName.trim().toLowerCase(Locale.ROOT);
        return normalized.isBlank() ? player.getUniqueId().toString() : normalized;
    }
}
