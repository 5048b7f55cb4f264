/*
 * Detects optional plugins at startup and wires up the integrations this plugin supports.
 * initialize() registers a PlaceholderAPI expansion, only logs the presence of MiniPlaceholders
 * and Vault, and creates and enables the hologram hook. The PlaceholderAPI hook is kept as a plain
 * Object and later reached by method name in shutdown and scheduleService. Callers are expected to
 * run initialize before scheduleService or axoHologramHook, and shutdown last.
 */
package com.dorledex.hook;

import com.dorledex.placeholder.PlaceholderService;
import com.dorledex.service.KothService;
import com.dorledex.service.PlayerDataService;
import com.dorledex.service.ScheduleService;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class HookManager {
    private final JavaPlugin plugin;
    private final KothService kothService;
    private final PlayerDataService playerDataService;
    private final PlaceholderService placeholderService;
    /**
     * Null until register() succeeds; shutdown and scheduleService do nothing while it is null.
     */
    private Object placeholderApiHook;
    /**
     * Null unless the hologram plugin was found during initialize, so callers of axoHologramHook()
     * must handle null.
     */
    private AxoHologramHook axoHologramHook;

    public HookManager(JavaPlugin plugin, KothService kothService, PlayerDataService playerDataService, PlaceholderService placeholderService) {
        this.plugin = plugin;
        this.kothService = kothService;
        this.playerDataService = playerDataService;
        this.placeholderService = placeholderService;
    }

    public void initialize() {
        Plugin placeholderApi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        if (placeholderApi != null) {
            try {
                // Constructing the hook can throw LinkageError when PlaceholderAPI classes are not
                // visible; that is caught below. The version passed is this plugin's own version.
                PlaceholderApiHook hook = new PlaceholderApiHook(kothService, playerDataService, placeholderService, plugin.getPluginMeta().getVersion());
                if (hook.register()) {
                    placeholderApiHook = hook;
                    plugin.getLogger().info("PlaceholderAPI integration enabled.");
                } else {
                    plugin.getLogger().warning("PlaceholderAPI integration could not be registered.");
                }
            } catch (LinkageError error) {
                plugin.getLogger().warning("PlaceholderAPI was detected, but its API classes are not available to DorleDex. Integration disabled: " + error.getMessage());
            }
        }
        if (Bukkit.getPluginManager().getPlugin("MiniPlaceholders") != null) {
            plugin.getLogger().info("MiniPlaceholders detected. External MiniPlaceholders are resolved reflectively when enabled.");
        }
        if (Bukkit.getPluginManager().getPlugin("Vault") != null) {
            plugin.getLogger().info("Vault detected. Vault reward actions are available.");
        }
        // This checks only that the plugin is present; enable() also requires it to be enabled, so
        // the hook can exist and still be inactive.
        if (Bukkit.getPluginManager().getPlugin("AxoHologram") != null) {
            axoHologramHook = new AxoHologramHook(plugin);
            axoHologramHook.enable();
        }
    }

    public void shutdown() {
        if (placeholderApiHook != null) {
            try {
                // Unregisters by method name; errors are swallowed so the hologram hook is still
                // disabled afterwards.
                placeholderApiHook.getClass().getMethod("unregister").invoke(placeholderApiHook);
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        if (axoHologramHook != null) {
            axoHologramHook.disable();
        }
    }

    public void scheduleService(ScheduleService scheduleService) {
        // Does nothing without a registered PlaceholderAPI hook, so the service must be passed in
        // after initialize.
        if (placeholderApiHook == null || scheduleService == null) {
            return;
        }
        try {
            // Any reflective or linkage error is ignored silently, leaving the hook without a
            // schedule service.
            placeholderApiHook.getClass().getMethod("scheduleService", ScheduleService.class).invoke(placeholderApiHook, scheduleService);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }

    public AxoHologramHook axoHologramHook() {
        return axoHologramHook;
    }
}
