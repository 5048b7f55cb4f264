/*
 * Manages the plugin's YAML files in the data folder. initialize copies each missing bundled
 * resource, creates the koths folder, adds an example there when it has no .yml file, then calls
 * reload to load every listed resource into a cache keyed by path. Each load attaches the bundled
 * copy as defaults, rebuilds outdated menu layouts, fills in missing keys and swaps strings that
 * still equal old bundled text. It writes the file back only if one of these steps changed
 * something. KOTH definitions are stored as one lower-cased-id file each under koths, with a
 * separate legacy koths.yml that can be read and written.
 */
package com.dorledex.configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigManager {
    /**
     * Folder under the data folder that holds one YAML file per KOTH id.
     */
    private static final String KOTHS_DIRECTORY = "koths";
    private static final String LEGACY_KOTHS_FILE = "koths.yml";
    /**
     * Resources copied by initialize and loaded by reload. A path not in this list can still be
     * loaded lazily through get, but initialize never copies it.
     */
    private static final List<String> DEFAULT_RESOURCES = List.of(
            "config.yml", "database.yml", "rewards.yml", "webhooks.yml",
            "languages/en_US.yml", "languages/es_ES.yml", "languages/ru_RU.yml",
            "menus/main-menu.yml",
            "menus/language-menu.yml", "menus/active-koths.yml", "menus/koth-list.yml", "menus/koth-details.yml",
            "menus/player-stats.yml", "menus/leaderboard.yml",
            "menus/admin-menu.yml", "menus/admin-koth-list.yml", "menus/admin-koth-editor.yml",
            "menus/koth-capture-editor.yml", "menus/koth-rewards-editor.yml", "menus/rewards-editor.yml",
            "menus/reward-editor.yml", "menus/koth-run-list.yml", "menus/koth-run-actions.yml",
            "menus/deathmatch-editor.yml",
            "menus/schedule-editor.yml", "menus/schedule-entry-editor.yml",
            "menus/confirm-menu.yml"
    );

    private final JavaPlugin plugin;
    /**
     * Cache of loaded configurations keyed by resource path, using '/' separators. reload clears
     * and refills it.
     */
    private final Map<String, FileConfiguration> configurations = new HashMap<>();

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        // Failure is only logged. Later writes into the folder then report their own errors.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder: " + plugin.getDataFolder());
        }

        // Copying happens before reload, so each listed file exists on disk before it is loaded.
        for (String resource : DEFAULT_RESOURCES) {
            saveResourceIfMissing(resource);
        }
        ensureDirectory(kothsDirectory());
        // Runs after the koths folder is ensured. When no .yml file is left in it, the example
        // comes back on the next initialize.
        saveKothExampleIfEmpty();
        reload();
    }

    public void reload() {
        // Clearing drops paths loaded lazily through get as well; they reload on their next
        // request. Callers that kept an old FileConfiguration object still hold the previous
        // contents.
        configurations.clear();
        for (String resource : DEFAULT_RESOURCES) {
            configurations.put(resource, load(resource));
        }
    }

    public FileConfiguration config() {
        return get("config.yml");
    }

    public FileConfiguration database() {
        return get("database.yml");
    }

    public FileConfiguration rewards() {
        return get("rewards.yml");
    }

    public FileConfiguration webhooks() {
        return get("webhooks.yml");
    }

    public FileConfiguration get(String resourcePath) {
        // On a cache miss the file is loaded and stored, so disk is read once per path until
        // reload.
        return configurations.computeIfAbsent(resourcePath, this::load);
    }

    public File file(String resourcePath) {
        // Resource paths always use '/'. This converts them to the platform separator, so
        // "menus/main-menu.yml" lands in the menus subfolder on any OS.
        return new File(plugin.getDataFolder(), resourcePath.replace('/', File.separatorChar));
    }

    public File kothsDirectory() {
        return file(KOTHS_DIRECTORY);
    }

    public File kothFile(String id) {
        // The id is validated and lower-cased first, so "Spawn" and "spawn" both map to spawn.yml.
        // An invalid id throws IllegalArgumentException.
        return new File(kothsDirectory(), safeKothFileName(id) + ".yml");
    }

    public List<File> kothFiles() {
        File directory = kothsDirectory();
        // Recreates the folder if it was removed, so the listing has a directory to read.
        ensureDirectory(directory);
        // The extension check ignores case, so EXAMPLE.YML is listed; .yaml files are not.
        File[] files = directory.listFiles((ignored, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        // listFiles gives null when the path can't be listed as a directory. Both null and empty
        // return an immutable empty list.
        if (files == null || files.length == 0) {
            return List.of();
        }
        // Directories whose names end in .yml are dropped. The rest are sorted by name ignoring
        // case, giving a stable order.
        return Arrays.stream(files)
                .filter(File::isFile)
                .sorted(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    public YamlConfiguration loadKoth(String id) {
        // A missing file gives an empty configuration rather than an exception.
        return YamlConfiguration.loadConfiguration(kothFile(id));
    }

    public boolean saveKoth(String id, YamlConfiguration configuration) {
        return saveYaml(configuration, kothFile(id));
    }

    public boolean deleteKoth(String id) {
        File file = kothFile(id);
        // Returns true when the file is already absent, so deleting an unknown id counts as
        // success. It returns false only when an existing file could not be removed.
        return !file.exists() || file.delete();
    }

    public boolean legacyKothsFileExists() {
        // Uses isFile, so a directory with this name does not count.
        return file(LEGACY_KOTHS_FILE).isFile();
    }

    public YamlConfiguration loadLegacyKoths() {
        return YamlConfiguration.loadConfiguration(file(LEGACY_KOTHS_FILE));
    }

    public boolean saveLegacyKoths(YamlConfiguration configuration) {
        return saveYaml(configuration, file(LEGACY_KOTHS_FILE));
    }

    public Logger logger() {
        return plugin.getLogger();
    }

    public boolean save(String resourcePath) {
        // Writes the cached object, loading it first if needed, so in-memory edits made through
        // get are what reach disk.
        FileConfiguration configuration = get(resourcePath);
        // Unlike saveYaml, this does not create parent folders; initialize has already made those
        // of the listed resources.
        File file = file(resourcePath);
        try {
            configuration.save(file);
            return true;
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not save " + resourcePath, exception);
            return false;
        }
    }

    private boolean saveYaml(YamlConfiguration configuration, File file) {
        try {
            // Creates missing parent folders first, so a save still works after the koths folder
            // was deleted.
            File parent = file.getParentFile();
            if (parent != null) {
                ensureDirectory(parent);
            }
            configuration.save(file);
            return true;
        } catch (IOException exception) {
            // Errors are logged and reported as false rather than thrown.
            plugin.getLogger().log(Level.SEVERE, "Could not save " + file, exception);
            return false;
        }
    }

    private FileConfiguration load(String resourcePath) {
        File file = file(resourcePath);
        // The user's file is read first, and its values take precedence over the bundled copy.
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
        // The bundled copy comes from the plugin jar. For a path with no bundled resource the
        // stream is null, and the file is returned as read, with no defaults and no migration.
        try (InputStream stream = plugin.getResource(resourcePath)) {
            if (stream != null) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
                // The menu rebuild runs first because it replaces the whole file; the merge and
                // string swaps then work on its result. The non-short-circuit |= makes every step
                // run even after an earlier one already changed something.
                boolean changed = migrateLegacyMenu(resourcePath, configuration, defaults);
                changed |= mergeMissingDefaults(configuration, defaults);
                changed |= migrateLegacyDefaults(resourcePath, configuration, defaults);
                // Attached defaults make reads of keys absent from the file fall back to the
                // bundled value.
                configuration.setDefaults(defaults);
                configuration.options().copyDefaults(true);
                // An up-to-date file is not rewritten, so comments and formatting only change when
                // a migration or merge did something.
                if (changed) {
                    configuration.save(file);
                }
            }
        } catch (IOException exception) {
            // An I/O failure is only a warning. The configuration is still returned, with whatever
            // steps finished before the failure.
            plugin.getLogger().log(Level.WARNING, "Could not load defaults for " + resourcePath, exception);
        }
        return configuration;
    }

    private boolean mergeMissingDefaults(YamlConfiguration configuration, YamlConfiguration defaults) {
        boolean changed = false;
        // getKeys(true) walks every nested path, e.g. "menu", "menu.size" and "menu.items.a".
        // Sections are skipped, so only leaf values are copied.
        for (String key : defaults.getKeys(true)) {
            // contains(key, true) ignores attached defaults, so a key counts as set only if the
            // file itself holds it; existing user values are never overwritten here.
            if (defaults.isConfigurationSection(key) || configuration.contains(key, true)) {
                continue;
            }
            configuration.set(key, defaults.get(key));
            changed = true;
        }
        return changed;
    }

    // Values still matching an old bundled default are swapped for the current default.
    private boolean migrateLegacyDefaults(String resourcePath, YamlConfiguration configuration, YamlConfiguration defaults) {
        // For config.yml, only two placeholder values are compared against their old text.
        if ("config.yml".equals(resourcePath)) {
            boolean changed = false;
            changed |= replaceIfCurrent(configuration, defaults, "placeholders.inactive-value", "Inactive");
            changed |= replaceIfCurrent(configuration, defaults, "placeholders.no-player-value", "None");
            return changed;
        }

        // Resources outside config.yml and languages/ have nothing to migrate.
        if (!resourcePath.startsWith("languages/")) {
            return false;
        }

        boolean changed = false;
        // The Map.of lookup picks the old text for this language file. For a language file not
        // listed, get returns null and replaceIfCurrent does nothing.
        changed |= replaceIfCurrent(configuration, defaults, "messages.menu.edit-name", Map.of(
                "languages/es_ES.yml", "<yellow><bold>!</bold> <gray>El nombre visible se edita en <white>koths.yml<gray> por ahora.",
                "languages/en_US.yml", "<yellow><bold>!</bold> <gray>The display name is edited in <white>koths.yml<gray> for now.",
                "languages/ru_RU.yml", "<yellow><bold>!</bold> <gray>Отображаемое имя пока редактируется в <white>koths.yml<gray>."
        ).get(resourcePath));
        // The same key is checked against a second, newer old wording, so a file holding either
        // earlier text gets the current default.
        changed |= replaceIfCurrent(configuration, defaults, "messages.menu.edit-name", Map.of(
                "languages/es_ES.yml", "<yellow><bold>!</bold> <gray>El nombre visible se edita en <white>koths/ID.yml<gray> por ahora.",
                "languages/en_US.yml", "<yellow><bold>!</bold> <gray>The display name is edited in <white>koths/ID.yml<gray> for now.",
                "languages/ru_RU.yml", "<yellow><bold>!</bold> <gray>Отображаемое имя пока редактируется в <white>koths/ID.yml<gray>."
        ).get(resourcePath));
        changed |= replaceIfCurrent(configuration, defaults, "messages.menu.edit-rewards", Map.of(
                "languages/es_ES.yml", "<yellow><bold>!</bold> <gray>Edita recompensas en <white>rewards.yml<gray> y recarga con <white>/dorledex reload<gray>.",
                "languages/en_US.yml", "<yellow><bold>!</bold> <gray>Edit rewards in <white>rewards.yml<gray> and reload with <white>/dorledex reload<gray>.",
                "languages/ru_RU.yml", "<yellow><bold>!</bold> <gray>Редактируйте награды в <white>rewards.yml<gray> и перезагрузите <white>/dorledex reload<gray>."
        ).get(resourcePath));
        changed |= replaceIfCurrent(configuration, defaults, "messages.menu.edit-schedule", Map.of(
                "languages/es_ES.yml", "<yellow><bold>!</bold> <gray>Configura horarios dentro de cada KOTH en <white>koths.yml<gray>.",
                "languages/en_US.yml", "<yellow><bold>!</bold> <gray>Configure schedules inside each KOTH in <white>koths.yml<gray>.",
                "languages/ru_RU.yml", "<yellow><bold>!</bold> <gray>Настройте расписания каждого KOTH в <white>koths.yml<gray>."
        ).get(resourcePath));
        changed |= replaceIfCurrent(configuration, defaults, "messages.menu.edit-schedule", Map.of(
                "languages/es_ES.yml", "<yellow><bold>!</bold> <gray>Configura horarios dentro de cada KOTH en <white>koths/ID.yml<gray>.",
                "languages/en_US.yml", "<yellow><bold>!</bold> <gray>Configure schedules inside each KOTH in <white>koths/ID.yml<gray>.",
                "languages/ru_RU.yml", "<yellow><bold>!</bold> <gray>Настройте расписания каждого KOTH в <white>koths/ID.yml<gray>."
        ).get(resourcePath));
        changed |= replaceIfCurrent(configuration, defaults, "messages.menu.edit-positions", Map.of(
                "languages/es_ES.yml", "<yellow><bold>!</bold> <gray>Usa <white>/dorledex setpos1 <id><gray>, <white>/dorledex setpos2 <id><gray> o <white>/dorledex wand <id><gray>.",
                "languages/en_US.yml", "<yellow><bold>!</bold> <gray>Use <white>/dorledex setpos1 <id><gray>, <white>/dorledex setpos2 <id><gray> or <white>/dorledex wand <id><gray>.",
                "languages/ru_RU.yml", "<yellow><bold>!</bold> <gray>Используйте <white>/dorledex setpos1 <id><gray>, <white>/dorledex setpos2 <id><gray> или <white>/dorledex wand <id><gray>."
        ).get(resourcePath));
        // The wand strings follow the same pattern. The ru_RU old name is the English text, so
        // only that exact value is replaced.
        changed |= replaceIfCurrent(configuration, defaults, "messages.wand.name", Map.of(
                "languages/es_ES.yml", "<gradient:#FF1744:#9C27B0><bold>Varita DorleDex</bold></gradient> <gray>(<koth_id>)",
                "languages/en_US.yml", "<gradient:#FF1744:#9C27B0><bold>DorleDex Wand</bold></gradient> <gray>(<koth_id>)",
                "languages/ru_RU.yml", "<gradient:#FF1744:#9C27B0><bold>DorleDex Wand</bold></gradient> <gray>(<koth_id>)"
        ).get(resourcePath));
        changed |= replaceIfCurrent(configuration, defaults, "messages.wand.lore-left", Map.of(
                "languages/es_ES.yml", "<gray>Clic izquierdo: posición 1.",
                "languages/en_US.yml", "<gray>Left click: position 1.",
                "languages/ru_RU.yml", "<gray>ЛКМ: позиция 1."
        ).get(resourcePath));
        changed |= replaceIfCurrent(configuration, defaults, "messages.wand.lore-right", Map.of(
                "languages/es_ES.yml", "<gray>Clic derecho: posición 2.",
                "languages/en_US.yml", "<gray>Right click: position 2.",
                "languages/ru_RU.yml", "<gray>ПКМ: позиция 2."
        ).get(resourcePath));
        changed |= replaceIfCurrent(configuration, defaults, "messages.wand.given", Map.of(
                "languages/es_ES.yml", "<green>Recibiste la varita para <white><koth_id><green>.",
                "languages/en_US.yml", "<green>You received the wand for <white><koth_id><green>.",
                "languages/ru_RU.yml", "<green>Вы получили инструмент для <white><koth_id><green>."
        ).get(resourcePath));
        return changed;
    }

    // Menu files in an outdated layout are wiped and rebuilt from the bundled defaults.
    private boolean migrateLegacyMenu(String resourcePath, YamlConfiguration configuration, YamlConfiguration defaults) {
        // Only files under menus/ are ever rebuilt.
        if (!resourcePath.startsWith("menus/")) {
            return false;
        }
        // The whole file is serialized once so the checks can find action strings under any key.
        String serialized = configuration.saveToString();
        boolean legacy = switch (resourcePath) {
            // Example: a 54-slot admin menu that opens schedule-editor but has no koth-run-list
            // action is judged outdated. A missing menu.size also counts as 54 through the
            // fallback.
            case "menus/admin-menu.yml" -> configuration.getInt("menu.size", 54) == 54
                    && serialized.contains("[OPEN_MENU] schedule-editor")
                    && !serialized.contains("[OPEN_MENU] koth-run-list");
            // An outdated file either still sends the old edit-rewards message or lacks the
            // menu.dynamic-slots.rewards section.
            case "menus/rewards-editor.yml" -> serialized.contains("[MESSAGE] lang:messages.menu.edit-rewards")
                    || !configuration.contains("menu.dynamic-slots.rewards");
            case "menus/schedule-editor.yml" -> serialized.contains("[MESSAGE] lang:messages.menu.edit-schedule")
                    || !configuration.contains("menu.dynamic-slots.schedules");
            // Judged only by whether the menu.dynamic-slots.koths section is missing.
            case "menus/admin-koth-list.yml" -> !configuration.contains("menu.dynamic-slots.koths");
            case "menus/admin-koth-editor.yml" -> serialized.contains("[MESSAGE] lang:messages.menu.edit-name")
                    || serialized.contains("[OPEN_MENU] schedule-editor");
            case "menus/koth-rewards-editor.yml" -> !configuration.contains("menu.dynamic-slots.reward-groups");
            // Any other menu file is left as it is.
            default -> false;
        };
        if (!legacy) {
            return false;
        }
        // Setting each top-level key to null removes it together with its nested values, emptying
        // the file; any user customisation of this menu is discarded.
        for (String key : new ArrayList<>(configuration.getKeys(false))) {
            configuration.set(key, null);
        }
        // Every leaf value of the bundled copy is then written in, giving a full copy of the
        // current default menu.
        for (String key : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(key)) {
                continue;
            }
            configuration.set(key, defaults.get(key));
        }
        // Returns true so load saves the rebuilt file.
        return true;
    }

    private boolean replaceIfCurrent(YamlConfiguration configuration, YamlConfiguration defaults, String key, String currentValue) {
        // Only an exact match with the old text triggers a swap. A user-edited value or a missing
        // key (getString gives null) is left alone, and a null currentValue means this language
        // has no old text.
        if (currentValue == null || !currentValue.equals(configuration.getString(key))) {
            return false;
        }
        // If the bundled copy no longer has the key, defaults.get gives null and set removes the
        // key from the file.
        configuration.set(key, defaults.get(key));
        return true;
    }

    private void saveResourceIfMissing(String resourcePath) {
        // Parent folders are created first because the menus/, languages/ and koths/ resources go
        // into subfolders.
        File file = file(resourcePath);
        File parent = file.getParentFile();
        if (parent != null) {
            ensureDirectory(parent);
        }
        // Existing files are never overwritten, so user edits survive every start; saveResource is
        // also called with replace set to false.
        if (!file.exists()) {
            plugin.saveResource(resourcePath, false);
        }
    }

    private void saveKothExampleIfEmpty() {
        // Uses the same .yml filter as kothFiles. A null listing, from a folder that can't be
        // read, is treated as empty.
        File[] files = kothsDirectory().listFiles((ignored, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files == null || files.length == 0) {
            saveResourceIfMissing(KOTHS_DIRECTORY + "/example.yml");
        }
    }

    private void ensureDirectory(File directory) {
        // Failure is logged rather than thrown. Callers carry on, and any later file write reports
        // its own error.
        if (!directory.exists() && !directory.mkdirs()) {
            plugin.getLogger().warning("Could not create folder: " + directory);
        }
    }

    private String safeKothFileName(String id) {
        // An id must be 1 to 64 ASCII letters, digits, '_' or '-'. This excludes path separators
        // and dots, so the file always lands directly in the koths folder. For example,
        // "Main_Hill" becomes main_hill.yml, while "a/b" or null throws.
        if (id == null || !id.matches("[a-zA-Z0-9_-]{1,64}")) {
            throw new IllegalArgumentException("Invalid KOTH id: " + id);
        }
        // Lower-casing makes ids that differ only in case share one file.
        return id.toLowerCase(Locale.ROOT);
    }
}
