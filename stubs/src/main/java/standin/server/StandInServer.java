// Stand-in server (not Paper): the server (worlds, players, plugins, commands, ticks) and the console mode.
package standin.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class StandInServer implements Server {
    private final File pluginsFolder;
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final Map<String, StandInWorld> worlds = new ConcurrentHashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    final Map<UUID, Entity> entities = new ConcurrentHashMap<>();
    final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final List<JavaPlugin> enabled = new CopyOnWriteArrayList<>();
    private final List<String> consoleOutput = Collections.synchronizedList(new ArrayList<>());
    private final Queue<Runnable> mainQueue = new ConcurrentLinkedQueue<>();
    private static final List<String> STAND_INS = List.of("PlaceholderAPI", "Vault", "AxoHologram", "justTeams", "UltimateClans");
    private static final Set<String> PLAYER_VERBS = Set.of("quit", "op", "perm", "as", "chat", "walk", "tp", "leftclick", "rightclick", "use", "click",
            "drag", "clickown", "inv", "die", "give", "gamemode");
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public String getName() {
            return "CONSOLE";
        }

        // Grants every permission, including those declared with a default of false; in Bukkit the
        // console counts as an operator, so permissions whose default is false are denied to it
        // unless set explicitly.
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            String line = plain(message);
            consoleOutput.add(line);
            if (echo) {
                System.out.println(line);
            }
        }
    };
    volatile boolean echo;
    private volatile boolean running;
    private Thread ticker;

    public StandInServer(File root) {
        pluginsFolder = new File(root, "plugins");
        createWorld("world");
        Bukkit.setServer(this);
    }

    static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    public JavaPlugin load(File jarOrDirectory) {
        JavaPlugin plugin = JavaPluginLoader.load(this, jarOrDirectory, pluginsFolder);
        pluginManager.plugins.add(plugin);
        return plugin;
    }

    // Stand-ins of other plugins (package standin.plugins) by plugin name, to load before enablePlugins.
    public void with(String... names) {
        for (String name : names) {
            String known = STAND_INS.stream().filter(name.trim()::equalsIgnoreCase).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No stand-in plugin " + name + "; there are " + STAND_INS));
            load(known, "standin.plugins." + Character.toUpperCase(known.charAt(0)) + known.substring(1) + "Plugin");
        }
    }

    // A plugin whose classes are already on the server's class path: loaded from a folder holding only its plugin.yml.
    public JavaPlugin load(String name, String mainClass) {
        try {
            File folder = Files.createTempDirectory("standin-plugin").toFile();
            File yml = new File(folder, "plugin.yml");
            Files.writeString(yml.toPath(), "name: " + name + "\nmain: " + mainClass + "\nversion: 1.0-standin\n");
            folder.deleteOnExit();
            yml.deleteOnExit();
            return load(folder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void loadPlugins() {
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            System.out.println("No plugins found in " + pluginsFolder);
            return;
        }
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                load(jar);
            } catch (RuntimeException e) {
                Logger.getLogger("StandIn").log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
    }

    public void enablePlugins() {
        Set<Plugin> seen = new HashSet<>();
        for (Plugin plugin : pluginManager.plugins) {
            enable((JavaPlugin) plugin, seen);
        }
    }

    private void enable(JavaPlugin plugin, Set<Plugin> seen) {
        if (enabled.contains(plugin) || !seen.add(plugin)) {
            return;
        }
        for (String name : plugin.getDescription().getPluginDependencies()) {
            if (pluginManager.getPlugin(name) == null) {
                plugin.getLogger().severe("Not enabled: it depends on " + name + ", which is not in plugins/.");
                return;
            }
        }
        for (String name : Stream.concat(plugin.getDescription().getPluginDependencies().stream(),
                plugin.getDescription().getPluginSoftDependencies().stream()).toList()) {
            if (pluginManager.getPlugin(name) instanceof JavaPlugin dependency) {
                enable(dependency, seen);
            }
        }
        enabled.add(plugin);
        JavaPluginLoader.enable(plugin);
    }

    public void stop() {
        running = false;
        for (int i = enabled.size() - 1; i >= 0; i--) {
            JavaPlugin plugin = enabled.get(i);
            JavaPluginLoader.disable(plugin);
            scheduler.cancelTasks(plugin);
            servicesManager.unregisterAll(plugin);
        }
        enabled.clear();
        scheduler.cancelTasks(null);
        Bukkit.setServer(null);
    }

    public void tick() {
        for (Runnable action; (action = mainQueue.poll()) != null; ) {
            action.run();
        }
        scheduler.tick();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tick();
        }
    }

    public boolean tickUntil(BooleanSupplier done, int maxTicks) {
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) {
            tick();
        }
        return done.getAsBoolean();
    }

    public void start() {
        running = true;
        ticker = new Thread(() -> {
            long next = System.nanoTime();
            while (running) {
                tick();
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "Server thread");
        ticker.start();
    }

    public void console(String commandLine) {
        dispatchCommand(console, commandLine);
    }

    public List<String> consoleOutput() {
        return consoleOutput;
    }

    public StandInPlayer join(String name, String locale) {
        if (player(name) != null) {
            throw new IllegalStateException(name + " is already online");
        }
        StandInPlayer player = new StandInPlayer(this, name, locale == null ? Locale.US : Locale.forLanguageTag(locale.replace('_', '-')),
                new Location(world(), 0.5, 64, 0.5));
        online.add(player);
        if (echo) {
            System.out.println(name + " joined the game");
        }
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(StandInPlayer player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player);
        player.left();
        if (echo) {
            System.out.println(player.getName() + " left the game");
        }
    }

    public StandInWorld world() {
        return worlds.get("world");
    }

    public StandInWorld createWorld(String name) {
        return worlds.computeIfAbsent(name, n -> new StandInWorld(this, n));
    }

    public Collection<Entity> entities() {
        return entities.values();
    }

    public List<String> complete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        JavaPlugin.RegisteredCommand command = command(parts[0]);
        return command == null ? List.of() : List.copyOf(command.command().suggest(() -> sender, Arrays.copyOfRange(parts, 1, parts.length)));
    }

    private JavaPlugin.RegisteredCommand command(String label) {
        // Drops any namespace before the colon, so a label such as "other:name" still finds "name"
        // in whichever enabled plugin lists it first; in Bukkit, the prefix picks the plugin that
        // owns the command.
        String name = label.substring(label.indexOf(':') + 1);
        for (JavaPlugin plugin : enabled) {
            for (JavaPlugin.RegisteredCommand command : plugin.registeredCommands()) {
                if (plugin.isEnabled() && (command.name().equalsIgnoreCase(name) || command.aliases().stream().anyMatch(name::equalsIgnoreCase))) {
                    return command;
                }
            }
        }
        return null;
    }

    StandInPlayer player(String name) {
        for (StandInPlayer player : online) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    void runOnMain(Runnable action) {
        mainQueue.add(action);
    }

    String permissionDefault(String permission) {
        for (Plugin plugin : pluginManager.plugins) {
            String value = ((JavaPlugin) plugin).getDescription().getPermissionDefaults().get(permission);
            if (value != null) {
                return value;
            }
        }
        return "op";
    }

    public String getName() {
        return "DorleDex-StandIn";
    }

    public Collection<StandInPlayer> getOnlinePlayers() {
        return Collections.unmodifiableList(online);
    }

    public StandInPlayer getPlayer(UUID id) {
        for (StandInPlayer player : online) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public StandInWorld getWorld(String name) {
        return worlds.get(name);
    }

    public StandInWorld getWorld(UUID id) {
        for (StandInWorld world : worlds.values()) {
            if (world.getUID().equals(id)) {
                return world;
            }
        }
        return null;
    }

    public Entity getEntity(UUID id) {
        Entity player = getPlayer(id);
        return player != null ? player : entities.get(id);
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        JavaPlugin.RegisteredCommand command = command(parts[0]);
        Material give = parts.length > 2 && parts[0].equalsIgnoreCase("give") ? Material.matchMaterial(parts[2]) : null;
        // The only vanilla command this stub handles is give, and only a material and an amount:
        // no item data, and no other targets than a player's name. Any other vanilla command is
        // reported as unknown.
        if (command == null && give != null && player(parts[1]) != null) { // vanilla give <player> <material> [amount]
            player(parts[1]).getInventory().addItem(new ItemStack(give, parts.length > 3 ? Integer.parseInt(parts[3]) : 1));
            sender.sendMessage(Component.text("Gave " + (parts.length > 3 ? parts[3] : "1") + " [" + give + "] to " + parts[1]));
            return true;
        }
        if (command == null) {
            sender.sendMessage(Component.text("Unknown or incomplete command: " + parts[0]));
            return false;
        }
        // A command that throws is logged and answered with a message, and this method returns
        // false. Bukkit's Server.dispatchCommand instead throws a CommandException when a
        // command's executor fails with an unhandled exception.
        try {
            command.command().execute(() -> sender, Arrays.copyOfRange(parts, 1, parts.length));
            return true;
        } catch (RuntimeException e) {
            Logger.getLogger("StandIn").log(Level.SEVERE, "Command failed: " + commandLine, e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
            return false;
        }
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    public StandInServicesManager getServicesManager() {
        return servicesManager;
    }

    public StandInScheduler getScheduler() {
        return scheduler;
    }

    public PlayerProfile createProfile(UUID id) {
        // The id argument is ignored, so the profile carries no id. Paper's createProfile(UUID)
        // returns a profile with the given id.
        return new StandInProfile();
    }

    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots.");
        }
        return new StandInInventory(owner, size, size, title);
    }

    public BlockData createBlockData(Material material) {
        return new StandInBlockData(material);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."));
        server.echo = true;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--with")) {
                server.with(args[i + 1].split(","));
            }
        }
        server.loadPlugins();
        server.enablePlugins();
        server.start();
        System.out.println("Stand-in server ready (" + server.getName() + "). Type verbs or commands; 'stop' ends.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String verb = line.stripLeading();
            if (!verb.isEmpty()) {
                server.runOnMain(() -> server.verb(verb));
            }
        }
        server.runOnMain(() -> server.running = false);
        server.ticker.join();
        server.stop();
        System.out.println("Stopped.");
        System.exit(0);
    }

    private void verb(String line) {
        String[] a = line.split(" +");
        String verb = a[0].toLowerCase(Locale.ROOT);
        StandInPlayer p = a.length > 1 ? player(a[1]) : null;
        if (p == null && PLAYER_VERBS.contains(verb)) {
            System.out.println("No player online named " + (a.length > 1 ? a[1] : "(missing)"));
            return;
        }
        try {
            switch (verb) {
                case "join" -> join(a[1], a.length > 2 ? a[2] : null);
                case "quit" -> quit(p);
                case "op" -> p.setOp(true);
                case "perm" -> p.setPermission(a[2], a.length < 4 || Boolean.parseBoolean(a[3]));
                case "as" -> p.command(rest(a, 2));
                case "chat" -> p.chat(rest(a, 2));
                case "walk" -> p.walkTo(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                case "tp" -> p.teleportTo(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                case "leftclick" -> p.leftClickBlock(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                case "rightclick" -> p.rightClickBlock(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                case "use" -> System.out.println(p.getName() + (p.rightClickAir() ? " used " : " was denied ") + p.getInventory().getItem(0));
                case "click" -> p.clickTop(Integer.parseInt(a[2]), click(a));
                case "drag" -> p.drag(Arrays.stream(a, 2, a.length).map(Integer::valueOf).collect(Collectors.toSet()));
                case "clickown" -> p.clickOwn(Integer.parseInt(a[2]), click(a));
                case "inv" -> printView(p.getOpenInventory());
                case "die" -> p.die(a.length > 2 ? player(a[2]) : null);
                case "give" -> p.getInventory().addItem(new ItemStack(Material.valueOf(a[2].toUpperCase(Locale.ROOT)), a.length > 3 ? Integer.parseInt(a[3]) : 1));
                case "gamemode" -> p.setGameMode(GameMode.valueOf(a[2].toUpperCase(Locale.ROOT)));
                case "complete" -> System.out.println(complete(console, line.substring(line.indexOf(' ') + 1)));
                default -> console(line);
            }
        } catch (RuntimeException e) {
            System.out.println("Error: " + e);
        }
    }

    private static String rest(String[] a, int from) {
        return String.join(" ", Arrays.copyOfRange(a, from, a.length));
    }

    private static ClickType click(String[] a) {
        return a.length > 3 ? ClickType.valueOf(a[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
    }

    private static void printView(InventoryView view) {
        for (Inventory inventory : List.of(view.getTopInventory(), view.getBottomInventory())) {
            System.out.println((inventory instanceof StandInInventory s ? plain(s.title) : "") + " (" + inventory.getSize() + " slots)");
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack item = inventory.getItem(slot);
                if (item != null) {
                    Component name = item.hasItemMeta() ? item.getItemMeta().displayName() : null;
                    System.out.println("  " + slot + ": " + item.getType() + " x" + item.getAmount() + (name == null ? "" : " \"" + plain(name) + "\""));
                }
            }
        }
    }
}
