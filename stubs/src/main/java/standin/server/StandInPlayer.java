// Stand-in server (not Paper): an online player; its actions fire the events, and what it is sent is recorded in received().
package standin.server;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class StandInPlayer extends StandInEntity implements Player, InventoryHolder {
    private final String name;
    private final Locale locale;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final InventoryView crafting = new StandInView(new StandInInventory(null, 5, 5, Component.text("Crafting")), inventory, this);
    private volatile InventoryView view = crafting;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<BossBar, String> bossBars = new ConcurrentHashMap<>();
    private final Map<String, Material> equipmentSeen = new ConcurrentHashMap<>();
    private final Set<UUID> shown = ConcurrentHashMap.newKeySet();
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private final BossBar.Listener barListener = new BossBar.Listener() {
        @Override
        public void bossBarNameChanged(BossBar bar, Component oldName, Component newName) {
            barLine(bar);
        }

        @Override
        public void bossBarProgressChanged(BossBar bar, float oldProgress, float newProgress) {
            barLine(bar);
        }
    };
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean flying;
    private volatile boolean allowFlight;
    private volatile boolean gliding;
    private volatile Player killer;
    private volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, Locale locale, Location location) {
        // Always the offline-mode id derived from the name; on an online-mode server a player has
        // the id of their account instead.
        super(server, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), EntityType.PLAYER, location);
        this.name = name;
        this.locale = locale;
    }

    // --- stand-in actions (tests and console verbs) ---

    public boolean command(String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(this, "/" + line);
        return fire(event) && server.dispatchCommand(this, event.getMessage().substring(1));
    }

    public void chat(String message) {
        AsyncChatEvent event = new AsyncChatEvent(true, this, Component.text(message));
        Thread thread = new Thread(() -> server.getPluginManager().callEvent(event), "Async Chat Thread - " + name);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Only cancellation is honoured: a message, renderer or viewer set changed by a listener
        // is ignored and every online player gets the plain line, whereas Paper renders the
        // event's message for its viewers.
        if (!event.isCancelled()) {
            for (StandInPlayer player : server.getOnlinePlayers()) {
                player.receive("<" + name + "> " + message);
            }
        }
    }

    public void walkTo(double x, double y, double z) {
        Location from = getLocation();
        location = at(x, y, z); // like CraftBukkit, the player is already at "to" while the event runs
        PlayerMoveEvent event = new PlayerMoveEvent(this, from, location.clone());
        location = fire(event) ? event.getTo().clone() : from;
    }

    public void teleportTo(double x, double y, double z) {
        teleport(at(x, y, z));
    }

    public void leftClickBlock(int x, int y, int z) {
        Block block = interact(Action.LEFT_CLICK_BLOCK, x, y, z);
        // The block breaks on the first click and drops nothing, whereas a survival player must
        // dig it and gets its drops.
        if (block != null && !block.getBlockData().getMaterial().isAir() && fire(new BlockBreakEvent(block, this))) {
            block.setBlockData(Material.AIR.createBlockData(), true);
        }
    }

    public void rightClickBlock(int x, int y, int z) {
        Block block = interact(Action.RIGHT_CLICK_BLOCK, x, y, z);
        ItemStack hand = inventory.getItem(0);
        if (block != null && hand != null && hand.getType().isBlock()) {
            // The block is always placed on top of the clicked one, whatever face was clicked.
            Block target = block.getRelative(BlockFace.UP);
            if (fire(new BlockPlaceEvent(target, this))) {
                target.setBlockData(hand.getType().createBlockData(), true);
                if (gameMode != GameMode.CREATIVE) {
                    hand.setAmount(hand.getAmount() - 1);
                    inventory.setItem(0, hand.getAmount() > 0 ? hand : null);
                }
            }
        }
    }

    /** Right-clicks the air with the item in hand; false when its use is denied (a pearl not thrown, a fruit not eaten). */
    public boolean rightClickAir() {
        PlayerInteractEvent event = new PlayerInteractEvent(this, Action.RIGHT_CLICK_AIR, inventory.getItem(0), null);
        server.getPluginManager().callEvent(event);
        return event.useItemInHand() != Event.Result.DENY;
    }

    /** Drags the item in hand over these slots of the open (top) inventory, one item each, unless the drag is cancelled. */
    public void drag(Set<Integer> slots) {
        ItemStack hand = inventory.getItem(0);
        if (hand == null || !fire(new InventoryDragEvent(view, slots))) {
            return;
        }
        // Each slot gets one item, replacing what is there; a real drag splits the stack on a left
        // drag and fills only empty or matching slots.
        for (int slot : slots) {
            if (slot < view.getTopInventory().getSize() && hand.getAmount() > 0) {
                view.getTopInventory().setItem(slot, new ItemStack(hand.getType()));
                hand.setAmount(hand.getAmount() - 1);
            }
        }
        inventory.setItem(0, hand.getAmount() > 0 ? hand : null);
    }

    private Block interact(Action action, int x, int y, int z) {
        Block block = getWorld().getBlockAt(x, y, z);
        return fire(new PlayerInteractEvent(this, action, inventory.getItem(0), block)) ? block : null;
    }

    /**
     * Only fires the event; unlike a real click, no item moves even when the event is not
     * cancelled.
     */
    public void clickTop(int slot, ClickType click) {
        fire(new InventoryClickEvent(view, view.getTopInventory(), slot, click));
    }

    public void clickOwn(int slot, ClickType click) {
        fire(new InventoryClickEvent(view, inventory, slot, click));
    }

    public void die(Player killer) {
        this.killer = killer;
        dead = true;
        fire(new PlayerDeathEvent(this));
        // The player respawns at once at a fixed point and keeps the inventory, whereas a real
        // player drops it unless keepInventory is on and stays dead until respawning.
        dead = false;
        location = new Location(server.world(), 0.5, 64, 0.5);
    }

    public void setOp(boolean op) {
        if (op) {
            server.ops.add(getUniqueId());
        } else {
            server.ops.remove(getUniqueId());
        }
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    public List<String> received() {
        return received;
    }

    /**
     * Unlike Paper, fires no PlayerGameModeChangeEvent and leaves flight alone.
     */
    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    public boolean isFlying() {
        return flying;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allow) {
        allowFlight = allow;
        flying &= allow;
    }

    public boolean isGliding() {
        return gliding;
    }

    public void setGliding(boolean value) {
        gliding = value;
    }

    public void hideEntity(Plugin plugin, Entity entity) {
        shown.remove(entity.getUniqueId());
        hidden.add(entity.getUniqueId());
    }

    public boolean canSee(Entity entity) {
        UUID id = entity.getUniqueId();
        return !hidden.contains(id) && (shown.contains(id) || ((StandInEntity) entity).visibleByDefault);
    }

    void left() {
        online = false;
        bossBars.keySet().forEach(bar -> bar.removeListener(barListener));
        bossBars.clear();
    }

    void receive(String line) {
        received.add(line);
        if (server.echo) {
            System.out.println("[" + name + "] " + line);
        }
    }

    private boolean fire(Event event) {
        server.getPluginManager().callEvent(event);
        return !(event instanceof Cancellable c && c.isCancelled());
    }

    private Location at(double x, double y, double z) {
        return new Location(getWorld(), x, y, z, location.getYaw(), location.getPitch());
    }

    private void barLine(BossBar bar) {
        String line = "bossbar: " + StandInServer.plain(bar.name()) + " " + Math.round(bar.progress() * 100) + "%";
        String last = bossBars.get(bar);
        if (last != null && !last.equals(line) && bossBars.replace(bar, last, line)) {
            receive(line);
        }
    }

    // --- Paper interfaces ---

    public String getName() {
        return name;
    }

    public Locale locale() {
        return locale;
    }

    public boolean isOnline() {
        return online;
    }

    public Player getPlayer() {
        return this;
    }

    public boolean hasPermission(String permission) {
        Boolean value = permissions.get(permission);
        if (value != null) {
            return value;
        }
        boolean op = server.ops.contains(getUniqueId());
        return switch (server.permissionDefault(permission)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone());
        if (!fire(event)) {
            return false;
        }
        location = event.getTo().clone();
        return true;
    }

    /**
     * Any health above zero is ignored and no range check is made, whereas Paper stores the value
     * and throws outside zero to the maximum.
     */
    public void setHealth(double health) {
        if (health <= 0 && !dead) {
            die(null);
        }
    }

    public Player getKiller() {
        return killer;
    }

    public boolean isInvisible() {
        return false;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    /**
     * Paper throws when flight is not allowed; this sets the flag regardless.
     */
    public void setFlying(boolean value) {
        flying = value;
    }

    public void giveExp(int amount) {
        receive("exp: +" + amount);
    }

    public StandInPlayerInventory getInventory() {
        return inventory;
    }

    /**
     * No InventoryOpenEvent is fired, so a listener cannot cancel the opening as it can on Paper.
     */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        view = new StandInView(inventory, this.inventory, this);
        receive("open: " + title(inventory));
        return view;
    }

    public InventoryView getOpenInventory() {
        return view;
    }

    public void closeInventory() {
        InventoryView old = view;
        if (old != crafting) {
            view = crafting;
            receive("close: " + title(old.getTopInventory()));
            fire(new InventoryCloseEvent(old));
        }
    }

    @Override
    public void sendMessage(Component message) {
        receive(StandInServer.plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        receive("actionbar: " + StandInServer.plain(message));
    }

    @Override
    public void showTitle(Title title) {
        receive("title: " + StandInServer.plain(title.title()) + " | " + StandInServer.plain(title.subtitle()));
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (bossBars.putIfAbsent(bar, "") == null) {
            bar.addListener(barListener);
            barLine(bar);
        }
    }

    @Override
    public void hideBossBar(BossBar bar) {
        if (bossBars.remove(bar) != null) {
            bar.removeListener(barListener);
            receive("bossbar hidden: " + StandInServer.plain(bar.name()));
        }
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        receive("sound: " + sound + " " + volume + " " + pitch);
    }

    public void sendBlockChange(Location location, BlockData data) {
        receive("blockchange: " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ() + " " + data.getMaterial());
    }

    public void sendEquipmentChange(LivingEntity entity, EquipmentSlot slot, ItemStack item) {
        String who = entity instanceof Player player ? player.getName() : entity.getType().name();
        Material type = item == null ? Material.AIR : item.getType();
        if (equipmentSeen.put(who + " " + slot, type) != type) {
            receive("equipment: " + who + " " + slot + " " + type);
        }
    }

    public void showEntity(Plugin plugin, Entity entity) {
        hidden.remove(entity.getUniqueId());
        shown.add(entity.getUniqueId());
    }

    private static String title(Inventory inventory) {
        return inventory instanceof StandInInventory s ? StandInServer.plain(s.title) : "";
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }
}
