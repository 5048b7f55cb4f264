// Stand-in for the Paper API (not the real server): plugin.yml (name, main, version, api-version, depend, softdepend, permission defaults).
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String main;
    private final String version;
    private final String apiVersion;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, String> permissions = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> yaml = new Yaml().load(stream);
        if (yaml == null || yaml.get("name") == null || yaml.get("main") == null) {
            // Bukkit reports a bad plugin.yml with InvalidDescriptionException, not
            // IllegalArgumentException.
            throw new IllegalArgumentException("plugin.yml needs name and main");
        }
        name = yaml.get("name").toString();
        main = yaml.get("main").toString();
        // A missing version becomes the text "null" here, while Bukkit rejects a plugin.yml that
        // has no version.
        version = String.valueOf(yaml.get("version"));
        apiVersion = yaml.get("api-version") == null ? null : yaml.get("api-version").toString();
        depend = names(yaml.get("depend"));
        softDepend = names(yaml.get("softdepend"));
        if (yaml.get("permissions") instanceof Map<?, ?> map) {
            map.forEach((key, value) -> permissions.put(key.toString(), permissionDefault(value instanceof Map<?, ?> p ? p.get("default") : null)));
        }
    }

    private static List<String> names(Object value) {
        return value instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    private static String permissionDefault(Object value) {
        String text = value == null ? "op" : value.toString().toLowerCase(Locale.ROOT).replaceAll("[\\s_]", "");
        return switch (text) {
            case "true", "false" -> text;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> "op";
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> "not op";
            default -> throw new IllegalArgumentException("Unknown permission default: " + value);
        };
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public String getMainClass() {
        return main;
    }

    public String getAPIVersion() {
        return apiVersion;
    }

    public List<String> getPluginDependencies() {
        return depend;
    }

    public List<String> getPluginSoftDependencies() {
        return softDepend;
    }

    // permission -> "true", "false", "op" or "not op" (undeclared default: "op")
    public Map<String, String> getPermissionDefaults() {
        return permissions;
    }
}
