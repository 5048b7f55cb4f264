/*
 * Keeps the in-memory KOTH definitions in step with per-KOTH YAML files, a legacy combined
 * koths.yml, and a RegionIndex used for location lookups. reload() clears memory, reads global
 * capture defaults, loads the folder files, imports legacy entries whose ids are not loaded yet,
 * and rebuilds the index once. create, delete, setRegionPosition and setCenter persist through
 * ConfigManager and update the index. Missing schedule settings are filled with disabled defaults
 * and written back to disk.
 */
package com.dorledex.koth;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.model.CaptureSettings;
import com.dorledex.model.CuboidRegion;
import com.dorledex.model.Koth;
import com.dorledex.model.WorldPosition;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class KothManager {
    private final ConfigManager configManager;
    /**
     * Keyed by each Koth's id; find and delete lower-case the given id before looking it up.
     */
    private final Map<String, Koth> koths = new ConcurrentHashMap<>();
    private final RegionIndex regionIndex;
    /**
     * Defaults until reload() reads the "capture" section; applied to every KOTH loaded or
     * created.
     */
    private CaptureSettings globalCaptureSettings = CaptureSettings.defaults();

    public KothManager(ConfigManager configManager) {
        this.configManager = configManager;
        // Defaults to 1024 when the key is missing; RegionIndex raises any value below 64 to 64.
        int maxIndexedChunks = configManager.config().getInt("performance.region-index.max-indexed-chunks", 1024);
        this.regionIndex = new RegionIndex(maxIndexedChunks);
    }

    public void reload() {
        // Clearing first drops KOTHs whose files were removed. Folder files load before legacy
        // entries, so a file wins over a legacy entry with the same id.
        this.koths.clear();
        this.globalCaptureSettings = CaptureSettings.fromSection(configManager.config().getConfigurationSection("capture"), CaptureSettings.defaults());
        loadIndividualKoths();
        importLegacyKoths();
        regionIndex.rebuild(koths.values());
    }

    private void loadIndividualKoths() {
        for (File file : configManager.kothFiles()) {
            String id = idFromFile(file);
            if (id == null) {
                configManager.logger().warning("Ignoring invalid KOTH file name: " + file.getName());
                continue;
            }
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            ConfigurationSection section = kothSection(yaml, id);
            // Runs before Koth.fromSection so the parsed KOTH sees the filled-in schedule; the
            // file is rewritten only when something was added.
            boolean changed = ensureScheduleSection(section);
            Koth koth = Koth.fromSection(id, section, globalCaptureSettings);
            koths.put(koth.id(), koth);
            if (changed) {
                configManager.saveKoth(koth.id(), yaml);
            }
        }
    }

    private void importLegacyKoths() {
        if (!configManager.legacyKothsFileExists()) {
            return;
        }
        YamlConfiguration legacy = configManager.loadLegacyKoths();
        ConfigurationSection root = legacy.getConfigurationSection("koths");
        if (root == null) {
            return;
        }
        int imported = 0;
        for (String id : root.getKeys(false)) {
            // An entry is skipped when its lower-cased id is already loaded, so already-migrated
            // KOTHs are not imported again.
            if (koths.containsKey(id.toLowerCase(Locale.ROOT))) {
                continue;
            }
            ConfigurationSection section = root.getConfigurationSection(id);
            if (section == null) {
                continue;
            }
            // The defaults go into the in-memory legacy section only; the KOTH is persisted to its
            // own file, and reload() indexes it afterwards.
            ensureScheduleSection(section);
            Koth koth = Koth.fromSection(id, section, globalCaptureSettings);
            koths.put(koth.id(), koth);
            saveConfigOnly(koth);
            imported++;
        }
        if (imported > 0) {
            configManager.logger().info("Imported " + imported + " legacy KOTH file(s) from koths.yml into the koths/ folder.");
        }
    }

    private ConfigurationSection kothSection(YamlConfiguration yaml, String id) {
        // Three layouts are accepted: a "koth" wrapper, the legacy "koths.<id>" nesting, or the
        // file root. For example, arena.yml containing koths: arena: ... uses that inner section.
        ConfigurationSection wrapped = yaml.getConfigurationSection("koth");
        if (wrapped != null) {
            return wrapped;
        }
        ConfigurationSection legacyRoot = yaml.getConfigurationSection("koths." + id);
        return legacyRoot == null ? yaml : legacyRoot;
    }

    private String idFromFile(File file) {
        String name = file.getName();
        if (!name.toLowerCase(Locale.ROOT).endsWith(".yml")) {
            return null;
        }
        // The .yml suffix is matched case-insensitively and its four characters are removed.
        // "Hill_1.yml" gives "Hill_1", while "my hill.yml" (space) and ".yml" (empty id) give
        // null.
        String id = name.substring(0, name.length() - 4);
        return id.matches("[a-zA-Z0-9_-]{1,64}") ? id : null;
    }

    /**
     * Only adds keys that are missing and never overwrites existing values; returns true if
     * anything was added.
     */
    private boolean ensureScheduleSection(ConfigurationSection kothSection) {
        ConfigurationSection schedule = kothSection.getConfigurationSection("schedule");
        boolean changed = false;
        if (schedule == null) {
            schedule = kothSection.createSection("schedule");
            changed = true;
        }
        if (!schedule.contains("enabled")) {
            schedule.set("enabled", false);
            changed = true;
        }
        if (!schedule.contains("announcements")) {
            // Default announcements at 300, 60, 30 and 10 seconds before the start.
            schedule.set("announcements", List.of(
                    scheduleMap("seconds-before", 300),
                    scheduleMap("seconds-before", 60),
                    scheduleMap("seconds-before", 30),
                    scheduleMap("seconds-before", 10)
            ));
            changed = true;
        }
        if (!schedule.contains("times")) {
            // LinkedHashMap keeps days before time in the saved YAML. This single daily 20:00
            // entry stays inactive because enabled defaults to false.
            Map<String, Object> example = new LinkedHashMap<>();
            example.put("days", List.of("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"));
            example.put("time", "20:00");
            schedule.set("times", List.of(example));
            changed = true;
        }
        return changed;
    }

    private Map<String, Object> scheduleMap(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    public Optional<Koth> find(String id) {
        if (id == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(koths.get(id.toLowerCase(Locale.ROOT)));
    }

    public Collection<Koth> all() {
        // Builds a new list sorted by id on each call; Stream.toList makes it unmodifiable.
        return koths.values().stream().sorted(Comparator.comparing(Koth::id)).toList();
    }

    public List<String> ids() {
        return all().stream().map(Koth::id).toList();
    }

    public Koth create(String id) {
        return create(id, null);
    }

    public Koth create(String id, CuboidRegion region) {
        // A null id throws NullPointerException here, and a duplicate after lower-casing throws
        // IllegalArgumentException.
        String normalized = id.toLowerCase(Locale.ROOT);
        if (koths.containsKey(normalized)) {
            throw new IllegalArgumentException("KOTH already exists: " + id);
        }
        Koth koth = Koth.createEmpty(normalized);
        koth.captureSettings(globalCaptureSettings);
        if (region != null) {
            // The centre is taken from the normalised region, so a KOTH created with a region
            // always has both set.
            koth.region(region.normalized());
            koth.center(koth.region().center());
        }
        koths.put(normalized, koth);
        save(koth);
        regionIndex.add(koth);
        return koth;
    }

    public boolean delete(String id) {
        if (id == null) {
            return false;
        }
        // The KOTH leaves memory first; a failed file delete is only logged and does not restore
        // it.
        Koth removed = koths.remove(id.toLowerCase(Locale.ROOT));
        if (removed == null) {
            return false;
        }
        if (!configManager.deleteKoth(removed.id())) {
            configManager.logger().warning("Could not delete KOTH file for " + removed.id() + ".");
        }
        // Also removes the koths.yml entry; otherwise the next reload would import the deleted
        // KOTH again.
        removeLegacyKoth(removed.id());
        regionIndex.remove(removed.id());
        return true;
    }

    /**
     * Every save rebuilds the whole index from all loaded KOTHs, so its cost grows with the number
     * of KOTHs.
     */
    public boolean save(Koth koth) {
        boolean saved = saveConfigOnly(koth);
        regionIndex.rebuild(koths.values());
        return saved;
    }

    private boolean saveConfigOnly(Koth koth) {
        // A fresh configuration holds only what Koth.write emits.
        YamlConfiguration yaml = new YamlConfiguration();
        koth.write(yaml);
        return configManager.saveKoth(koth.id(), yaml);
    }

    private void removeLegacyKoth(String id) {
        if (!configManager.legacyKothsFileExists()) {
            return;
        }
        YamlConfiguration legacy = configManager.loadLegacyKoths();
        if (!legacy.contains("koths." + id)) {
            return;
        }
        legacy.set("koths." + id, null);
        configManager.saveLegacyKoths(legacy);
    }

    /**
     * Corners are kept in the KOTH's file under selection.pos1 and selection.pos2. The region
     * changes only when both corners are stored and both resolve to non-null Locations.
     */
    public void setRegionPosition(String id, Location position, boolean first) {
        Koth koth = find(id).orElseThrow(() -> new IllegalArgumentException("Unknown KOTH: " + id));
        YamlConfiguration yaml = configManager.loadKoth(koth.id());
        // For an empty or missing file, the KOTH is written first so the file holds its definition
        // and not just the selection.
        if (yaml.getKeys(false).isEmpty()) {
            koth.write(yaml);
        }
        String path = "selection." + (first ? "pos1" : "pos2");
        // Clearing the path before createSection stops stale keys from an earlier corner from
        // surviving.
        yaml.set(path, null);
        WorldPosition.from(position).write(yaml.createSection(path));
        WorldPosition pos1 = WorldPosition.fromSection(yaml.getConfigurationSection("selection.pos1"));
        WorldPosition pos2 = WorldPosition.fromSection(yaml.getConfigurationSection("selection.pos2"));
        if (pos1 != null && pos2 != null) {
            Location firstLocation = pos1.toLocation();
            Location secondLocation = pos2.toLocation();
            if (firstLocation != null && secondLocation != null) {
                koth.region(CuboidRegion.from(firstLocation, secondLocation));
                // A centre that is already set is kept; only a KOTH without one gets the region's
                // centre.
                if (koth.center() == null) {
                    koth.center(koth.region().center());
                }
                // save() also rebuilds the index, and the return skips the selection-only save
                // below.
                save(koth);
                return;
            }
        }
        // With one corner, or a corner that cannot be resolved, only the selection is saved; the
        // region and index stay unchanged.
        configManager.saveKoth(koth.id(), yaml);
    }

    public void setCenter(String id, Location location) {
        Koth koth = find(id).orElseThrow(() -> new IllegalArgumentException("Unknown KOTH: " + id));
        koth.center(WorldPosition.from(location));
        save(koth);
    }

    public Set<Koth> regionsAt(Location location) {
        // Results are already filtered by exact containment, not just chunk membership.
        return regionIndex.candidates(location);
    }
}
