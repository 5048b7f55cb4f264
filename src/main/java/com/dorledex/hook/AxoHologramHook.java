/*
 * Drives an optional hologram plugin entirely through reflection, so this code never links against
 * that plugin's classes. enable() looks the plugin up once and caches whether it is present and
 * enabled. Each API call then fetches the service provider registered for the API class, finds a
 * public method by name and exact parameter types, and invokes it. Reflective lookup and
 * invocation failures are logged at FINE and turned into false or null instead of being thrown.
 * After disable(), every method except hologramFolder returns false or null.
 */
package com.dorledex.hook;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class AxoHologramHook {
    /**
     * Fully qualified name loaded in api() and used as the key for the services-manager lookup.
     */
    private static final String API_CLASS_NAME = "org.axostudio.axohologram.api.AxoHologramAPI";
    private final JavaPlugin plugin;
    /**
     * Null before enable() or when the plugin is absent; hologramFolder, reloadHologram and
     * tryInvokeApi use this handle directly instead of the registered service.
     */
    private Plugin axoHologram;
    private boolean enabled;

    public AxoHologramHook(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        axoHologram = plugin.getServer().getPluginManager().getPlugin("AxoHologram");
        // A plugin that is installed but not enabled leaves the hook off, so every API call
        // short-circuits.
        enabled = axoHologram != null && axoHologram.isEnabled();
        if (enabled) {
            plugin.getLogger().info("AxoHologram detected. Integration hook enabled without linking AxoHologram classes.");
        }
    }

    public boolean enabled() {
        return enabled;
    }

    public File hologramFolder() {
        // Without a detected plugin the path falls back to plugins/AxoHologram relative to the
        // working directory, giving plugins/AxoHologram/holograms.
        File dataFolder = axoHologram == null ? new File("plugins", "AxoHologram") : axoHologram.getDataFolder();
        return new File(dataFolder, "holograms");
    }

    public boolean exists(String id) {
        Object api = api();
        // Returns false both when the API is unavailable and when the hologram does not exist, so
        // callers cannot tell these cases apart.
        return api != null && invokeBoolean(api, "exists", new Class<?>[] {String.class}, id);
    }

    public boolean createHologram(String id, Location location, List<String> lines) {
        Object api = api();
        if (api == null || id == null || location == null || lines == null) {
            return false;
        }
        // The parameter types must match the declared signature exactly, so the last one is
        // primitive boolean.class and true is boxed to fit it; success is judged only by a
        // non-null return value.
        Object result = invoke(api, "createHologram", new Class<?>[] {String.class, Location.class, List.class, boolean.class}, id, location, lines, true);
        return result != null;
    }

    public boolean updateLines(String id, List<String> lines) {
        Object api = api();
        if (api == null || id == null || lines == null) {
            return false;
        }
        // invokeVoid reports true whenever the call returns without a reflective error, whatever
        // the target did internally.
        return invokeVoid(api, "updateLines", new Class<?>[] {String.class, List.class}, id, lines);
    }

    public boolean teleportHologram(String id, Location location) {
        Object api = api();
        if (api == null || id == null || location == null) {
            return false;
        }
        return invokeVoid(api, "teleportHologram", new Class<?>[] {String.class, Location.class}, id, location);
    }

    public boolean showHologram(String id) {
        Object api = api();
        // Unlike the create, update and teleport methods, a null id is not rejected here and is
        // passed to the API as is.
        return api != null && invokeVoid(api, "showHologram", new Class<?>[] {String.class}, id);
    }

    public boolean hideHologram(String id) {
        Object api = api();
        return api != null && invokeVoid(api, "hideHologram", new Class<?>[] {String.class}, id);
    }

    public boolean deleteHologram(String id) {
        Object api = api();
        // Only a Boolean TRUE return counts as deleted; null or any other value yields false.
        return api != null && invokeBoolean(api, "deleteHologram", new Class<?>[] {String.class}, id);
    }

    public boolean reloadHologram(String id) {
        // Goes through the plugin's getHologramManager rather than the registered service, and
        // rejects blank ids as well as null.
        if (!enabled || axoHologram == null || id == null || id.isBlank()) {
            return false;
        }
        try {
            Object manager = axoHologram.getClass().getMethod("getHologramManager").invoke(axoHologram);
            if (manager == null) {
                return false;
            }
            Method method = manager.getClass().getMethod("reloadHologram", String.class);
            // Boolean.TRUE.equals turns a null or non-Boolean return into false.
            return Boolean.TRUE.equals(method.invoke(manager, id));
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().log(Level.FINE, "AxoHologram reloadHologram is not available.", exception);
            return false;
        }
    }

    public void disable() {
        // Only the flag is cleared; axoHologram is kept, so hologramFolder still resolves the
        // plugin's data folder.
        enabled = false;
    }

    /**
     * Calls methods on the plugin instance itself, not on the service provider, and catches only
     * ReflectiveOperationException.
     */
    public Object tryInvokeApi(String methodName, Class<?>[] parameterTypes, Object... args) {
        if (!enabled || axoHologram == null) {
            return null;
        }
        try {
            Method method = axoHologram.getClass().getMethod(methodName, parameterTypes);
            return method.invoke(axoHologram, args);
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().log(Level.FINE, "AxoHologram method " + methodName + " is not available.", exception);
            return null;
        }
    }

    private Object api() {
        if (!enabled) {
            return null;
        }
        try {
            // The class is loaded without initialising it, using the hologram plugin's class
            // loader so its classes resolve. Nothing is cached, so a provider registered after
            // enable() is found on the next call.
            Class<?> apiClass = Class.forName(API_CLASS_NAME, false, axoHologram == null ? plugin.getClass().getClassLoader() : axoHologram.getClass().getClassLoader());
            RegisteredServiceProvider<?> registration = plugin.getServer().getServicesManager().getRegistration(apiClass);
            return registration == null ? null : registration.getProvider();
        } catch (ClassNotFoundException | LinkageError exception) {
            plugin.getLogger().log(Level.FINE, "AxoHologram API is not available.", exception);
            return null;
        }
    }

    private Object invoke(Object target, String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            // getMethod finds public methods only, inherited ones included, and the types must
            // match exactly; a boxed Boolean.class would not find a primitive boolean parameter.
            Method method = target.getClass().getMethod(methodName, parameterTypes);
            return method.invoke(target, args);
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().log(Level.FINE, "AxoHologram API method " + methodName + " is not available.", exception);
            return null;
        }
    }

    private boolean invokeBoolean(Object target, String methodName, Class<?>[] parameterTypes, Object... args) {
        // Any return other than Boolean TRUE, including null from a failed invoke, becomes false.
        return Boolean.TRUE.equals(invoke(target, methodName, parameterTypes, args));
    }

    private boolean invokeVoid(Object target, String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            Method method = target.getClass().getMethod(methodName, parameterTypes);
            method.invoke(target, args);
            return true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().log(Level.FINE, "AxoHologram API method " + methodName + " is not available.", exception);
            return false;
        }
    }
}
