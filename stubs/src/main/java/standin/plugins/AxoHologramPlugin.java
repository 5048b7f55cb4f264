// Stand-in for AxoHologram (not the real plugin): text holograms from plugins/AxoHologram/holograms/<id>.yml, printed to the console when they change; console command holograms.
package standin.plugins;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.axostudio.axohologram.api.AxoHologramAPI;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class AxoHologramPlugin extends JavaPlugin {
    private final HologramManager holograms = new HologramManager();

    @Override
    public void onEnable() {
        File[] files = new File(getDataFolder(), "holograms").listFiles((dir, name) -> name.endsWith(".yml"));
        for (File file : files == null ? new File[0] : files) {
            holograms.reloadHologram(file.getName().substring(0, file.getName().length() - 4));
        }
        getServer().getServicesManager().register(AxoHologramAPI.class, holograms, this, ServicePriority.Normal);
        registerCommand("holograms", "Lists the holograms with their current text.", List.of(), (source, args) -> holograms.byId.keySet().forEach(id -> holograms.print(id, "is")));
    }

    public HologramManager getHologramManager() {
        return holograms;
    }

    private File file(String id) {
        return new File(getDataFolder(), "holograms/" + id + ".yml");
    }

    private static final class Hologram {
        Location location;
        List<String> lines;
        boolean shown;

        Hologram(Location location, List<String> lines, boolean shown) {
            this.location = location.clone();
            this.lines = List.copyOf(lines);
            this.shown = shown;
        }

        String text() {
            boolean papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
            return lines.stream().map(line -> PlainTextComponentSerializer.plainText().serialize(MiniMessage.miniMessage()
                    .deserialize(papi ? PlaceholderAPI.setPlaceholders(null, line) : line))).collect(Collectors.joining(" | "));
        }
    }

    public final class HologramManager implements AxoHologramAPI {
        private final Map<String, Hologram> byId = new TreeMap<>();

        public boolean reloadHologram(String id) {
            if (!file(id).isFile()) {
                return false;
            }
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file(id));
            Hologram old = byId.get(id);
            byId.put(id, new Hologram(new Location(Bukkit.getWorld(yaml.getString("location.world", "world")), yaml.getDouble("location.x"),
                    yaml.getDouble("location.y"), yaml.getDouble("location.z")), yaml.getStringList("text"), old == null ? yaml.getBoolean("enabled", true) : old.shown));
            print(id, old == null ? "loaded" : "reloaded");
            return true;
        }

        public boolean exists(String id) {
            return byId.containsKey(id);
        }

        public Object createHologram(String id, Location location, List<String> lines, boolean save) {
            if (byId.containsKey(id)) {
                return null;
            }
            Hologram hologram = new Hologram(location, lines, true);
            byId.put(id, hologram);
            if (save) {
                YamlConfiguration yaml = new YamlConfiguration();
                yaml.set("enabled", true);
                yaml.set("location.world", location.getWorld().getName());
                yaml.set("location.x", location.getX());
                yaml.set("location.y", location.getY());
                yaml.set("location.z", location.getZ());
                yaml.set("text", lines);
                try {
                    yaml.save(file(id));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            print(id, "created");
            return hologram;
        }

        public void teleportHologram(String id, Location location) {
            change(id, "moved", hologram -> hologram.location = location.clone());
        }

        /**
         * Showing or hiding only flips a flag that changes the console line; no entity is spawned
         * or removed in any world.
         */
        public void showHologram(String id) {
            change(id, "shown", hologram -> hologram.shown = true);
        }

        public void hideHologram(String id) {
            change(id, "hidden", hologram -> hologram.shown = false);
        }

        public boolean deleteHologram(String id) {
            if (!byId.containsKey(id)) {
                return false;
            }
            print(id, "deleted");
            byId.remove(id);
            return true;
        }

        public void updateLines(String id, List<String> lines) {
            change(id, "changed", hologram -> hologram.lines = List.copyOf(lines));
        }

        private void change(String id, String what, Consumer<Hologram> change) {
            Hologram hologram = byId.get(id);
            if (hologram != null) {
                change.accept(hologram);
                print(id, what);
            }
        }

        private void print(String id, String what) {
            Hologram h = byId.get(id);
            Bukkit.getConsoleSender().sendMessage(Component.text(String.format(Locale.ROOT, "[AxoHologram] %s %s at %s %.1f %.1f %.1f%s", id, what,
                    h.location.getWorld() == null ? "?" : h.location.getWorld().getName(), h.location.getX(), h.location.getY(), h.location.getZ(),
                    h.shown ? ": " + h.text() : " (hidden)")));
        }
    }
}
