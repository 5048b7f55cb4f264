// Stand-in for the Paper API (not the real server): in-memory configuration section with Bukkit's path and default semantics.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.ItemStack;

public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;

    protected MemorySection() {
        root = this;
        path = "";
    }

    private MemorySection(MemorySection parent, String key) {
        root = parent.root;
        path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    protected Configuration defaults() {
        return null;
    }

    protected boolean copyDefaults() {
        return false;
    }

    private MemorySection walk(String path, boolean create) {
        MemorySection section = this;
        // Paths are always split on '.', unlike Bukkit, whose path separator can be changed
        // through the configuration options.
        for (int start = 0, dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            String key = path.substring(start, dot);
            if (section.map.get(key) instanceof MemorySection child) {
                section = child;
            } else if (create) {
                section = section.put(key, new MemorySection(section, key));
            } else {
                return null;
            }
        }
        return section;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    private MemorySection put(String key, MemorySection child) {
        map.put(key, child);
        return child;
    }

    private Object getDefault(String path) {
        Configuration defaults = root.defaults();
        return defaults == null ? null : defaults.get(this.path.isEmpty() ? path : this.path + "." + path);
    }

    private ConfigurationSection defaultSection() {
        Configuration defaults = root.defaults();
        return defaults == null || !root.copyDefaults() ? null : path.isEmpty() ? defaults : defaults.getConfigurationSection(path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        ConfigurationSection defaults = defaultSection();
        if (defaults != null) {
            keys.addAll(defaults.getKeys(deep));
        }
        getValues(map, deep, "", keys, null);
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        ConfigurationSection defaults = defaultSection();
        if (defaults != null) {
            values.putAll(defaults.getValues(deep));
        }
        getValues(map, deep, "", null, values);
        return values;
    }

    private static void getValues(Map<String, Object> map, boolean deep, String prefix, Set<String> keys, Map<String, Object> values) {
        map.forEach((key, value) -> {
            if (keys != null) {
                keys.add(prefix + key);
            } else {
                values.put(prefix + key, value);
            }
            if (deep && value instanceof MemorySection child) {
                getValues(child.map, true, prefix + key + ".", keys, values);
            }
        });
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = walk(path, false);
        Object value = section == null ? null : section.map.get(last(path));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = walk(path, value != null);
        String key = last(path);
        if (section == null) {
            return;
        }
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> || value instanceof ConfigurationSection) {
            Map<?, ?> values = value instanceof ConfigurationSection s ? s.getValues(false) : (Map<?, ?>) value;
            MemorySection child = new MemorySection(section, key);
            values.forEach((k, v) -> child.set(String.valueOf(k), v));
            section.put(key, child);
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = walk(path, true);
        return section.put(last(path), new MemorySection(section, last(path)));
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> list ? list : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List<?>;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            list.stream().filter(o -> o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character)
                    .forEach(o -> result.add(String.valueOf(o)));
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        List<?> list = getList(path);
        for (Object o : list == null ? List.of() : list) {
            if (o instanceof Number n) {
                result.add(n.intValue());
            } else if (o instanceof Character c) {
                result.add((int) c);
            } else if (o instanceof String s) {
                try {
                    result.add(Integer.valueOf(s.trim()));
                } catch (NumberFormatException ignored) {
                    // skipped, like Bukkit
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            list.stream().filter(o -> o instanceof Map<?, ?>).forEach(o -> result.add((Map<?, ?>) o));
        }
        return result;
    }

    @Override
    public ItemStack getItemStack(String path) {
        return getItemStack(path, getDefault(path) instanceof ItemStack item ? item : null);
    }

    @Override
    public ItemStack getItemStack(String path, ItemStack def) {
        return get(path, def) instanceof ItemStack item ? item : def;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
