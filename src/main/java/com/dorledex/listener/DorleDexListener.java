/*
 * Handles Bukkit player, block, entity and vehicle events for the KOTH plugin: it hands them to
 * the deathmatch, capture and player-data services and applies per-KOTH protections read from
 * config. It also runs a wand selection: a tagged golden axe whose left and right clicks on blocks
 * store two corners per player in a concurrent map, which selectedRegion reads and which quit or
 * clearSelection clears. Most protection checks go through isRestricted, which reads a
 * "protections." flag, exempts bypass-permission and creative players, and then asks
 * isInsideProtectedKoth. That method only returns true where a region at the location belongs to a
 * KOTH that KothService reports as runtime. Where a deathmatch check cancels an event, the later
 * protection checks are skipped.
 */
package com.dorledex.listener;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.koth.KothManager;
import com.dorledex.language.TextService;
import com.dorledex.model.CuboidRegion;
import com.dorledex.model.Koth;
import com.dorledex.model.WorldPosition;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.service.CaptureService;
import com.dorledex.service.DeathmatchService;
import com.dorledex.service.KothService;
import com.dorledex.service.PlayerDataService;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Each handler reads config at event time through configManager.config(), so flag changes apply to
 * the next event without re-registering the listener.
 */
public final class DorleDexListener implements Listener {
    private final ConfigManager configManager;
    private final KothManager kothManager;
    private final KothService kothService;
    private final CaptureService captureService;
    private final DeathmatchService deathmatchService;
    private final PlayerDataService playerDataService;
    private final TextService textService;
    private final PluginScheduler scheduler;
    private final NamespacedKey wandKey;
    /**
     * Keyed by player UUID. Entries are replaced with new immutable records through compute, never
     * changed in place, and removed on quit or clearSelection.
     */
    private final Map<UUID, WandSelection> wandSelections = new ConcurrentHashMap<>();

    public DorleDexListener(Plugin plugin, ConfigManager configManager, KothManager kothManager, KothService kothService, CaptureService captureService, DeathmatchService deathmatchService, PlayerDataService playerDataService, TextService textService, PluginScheduler scheduler) {
        this.configManager = configManager;
        this.kothManager = kothManager;
        this.kothService = kothService;
        this.captureService = captureService;
        this.deathmatchService = deathmatchService;
        this.playerDataService = playerDataService;
        this.textService = textService;
        this.scheduler = scheduler;
        // isWand only tests that this key is present with a STRING value, so the stored text
        // "selection" is never compared.
        this.wandKey = new NamespacedKey(plugin, "wand_koth");
    }

    /**
     * Name and lore are resolved with a null viewer and empty placeholders. If the item has no
     * meta, a plain untagged axe is returned, and isWand will not recognise it.
     */
    public ItemStack createWand() {
        ItemStack item = new ItemStack(Material.GOLDEN_AXE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(textService.component(null, "lang:messages.wand.name", PlaceholderContext.empty()));
            meta.lore(List.of(
                    textService.component(null, "lang:messages.wand.lore-left", PlaceholderContext.empty()),
                    textService.component(null, "lang:messages.wand.lore-right", PlaceholderContext.empty())));
            meta.getPersistentDataContainer().set(wandKey, PersistentDataType.STRING, "selection");
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Returns null until both corners have been clicked. Otherwise it builds the region from the
     * two stored positions.
     */
    public CuboidRegion selectedRegion(Player player) {
        WandSelection selection = wandSelections.get(player.getUniqueId());
        if (selection == null || !selection.complete()) {
            return null;
        }
        return CuboidRegion.from(selection.pos1(), selection.pos2());
    }

    public void clearSelection(Player player) {
        wandSelections.remove(player.getUniqueId());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Data is loaded at once. Visual refresh and deathmatch join handling run 20 ticks later
        // on the player's entity scheduler.
        playerDataService.load(event.getPlayer());
        scheduler.runEntityLater(event.getPlayer(), () -> {
            captureService.refreshVisualsForViewer(event.getPlayer());
            deathmatchService.handleJoin(event.getPlayer());
        }, 20L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // ALLOW_RETURN keeps the player's capture state. KILL sets health to zero unless the
        // player is already dead. Every result other than ALLOW_RETURN removes the player from
        // capture with reason "disconnect". Player data and wand selection are dropped in all
        // cases.
        DeathmatchService.DisconnectResult result = deathmatchService.handleDisconnect(event.getPlayer());
        if (result == DeathmatchService.DisconnectResult.KILL && !event.getPlayer().isDead()) {
            event.getPlayer().setHealth(0.0D);
        }
        if (result != DeathmatchService.DisconnectResult.ALLOW_RETURN) {
            captureService.removePlayer(event.getPlayer().getUniqueId(), "disconnect");
        }
        playerDataService.unload(event.getPlayer().getUniqueId());
        wandSelections.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // Moves inside the same block, such as turning the head or small steps, return here.
        // Deathmatch and capture checks therefore run only when the block position changes.
        if (sameBlock(event.getFrom(), event.getTo())) {
            return;
        }
        if (deathmatchService.shouldBlockMove(event.getPlayer(), event.getFrom(), event.getTo())) {
            // The move is rolled back by pointing the destination at the origin instead of
            // cancelling the event.
            event.setTo(event.getFrom());
            return;
        }
        captureService.refreshPlayer(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // The deathmatch rule is checked before the config teleport protection. If either one
        // refuses, the capture state stays as it was.
        if (deathmatchService.shouldBlockTeleport(event.getPlayer(), event.getFrom(), event.getTo())) {
            event.setCancelled(true);
            return;
        }
        if (shouldBlockTeleport(event)) {
            event.setCancelled(true);
            return;
        }
        // An allowed teleport removes the player from capture at once. The refresh waits one tick
        // so it reads the player's location after the teleport.
        captureService.removePlayer(event.getPlayer().getUniqueId(), "teleport");
        scheduler.runEntityLater(event.getPlayer(), () -> captureService.refreshPlayer(event.getPlayer()), 1L);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // The killer may be null for environmental deaths. The capture service receives it as-is.
        captureService.handlePlayerDeath(player, player.getKiller());
        // A death is only counted when the victim's data is cached, and the entry is then marked
        // dirty for saving.
        playerDataService.cached(player.getUniqueId()).ifPresent(data -> {
            data.recordDeath();
            playerDataService.markDirty(player.getUniqueId());
        });
        if (player.getKiller() != null) {
            playerDataService.cached(player.getKiller().getUniqueId()).ifPresent(data -> {
                // This uses regionsAt directly, not isInsideProtectedKoth. A kill is credited when
                // the victim dies inside any KOTH region, active or not.
                if (!kothManager.regionsAt(player.getLocation()).isEmpty()) {
                    data.recordKill();
                    playerDataService.markDirty(player.getKiller().getUniqueId());
                }
            });
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        // A wand click on a block is always cancelled and ends the handler, so no deathmatch or
        // protection check runs for it. Left click sets corner one and right click sets corner
        // two.
        if (isWand(event.getItem()) && event.getClickedBlock() != null) {
            event.setCancelled(true);
            Block block = event.getClickedBlock();
            if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
                storeSelection(event.getPlayer(), block.getLocation(), true);
            } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                storeSelection(event.getPlayer(), block.getLocation(), false);
            }
            return;
        }
        // A deathmatch item ban cancels the interaction and skips the pearl and chorus checks.
        if (deathmatchService.shouldBlockItem(event.getPlayer(), event.getMaterial())) {
            event.setCancelled(true);
            return;
        }
        // The flag is read twice: here with default true and inside isRestricted with default
        // false. If the key is absent, isRestricted returns false and pearls are allowed. Set to
        // true, pearls are blocked for survival players without bypass who stand in a runtime
        // KOTH.
        if (configManager.config().getBoolean("protections.block-ender-pearls", true)
                && event.getMaterial() == Material.ENDER_PEARL
                && isRestricted(event.getPlayer(), event.getPlayer().getLocation(), "block-ender-pearls")) {
            event.setCancelled(true);
        }
        // Same double read as the pearl check. Neither branch returns, but one material cannot
        // match both.
        if (configManager.config().getBoolean("protections.block-chorus-fruit", true)
                && event.getMaterial() == Material.CHORUS_FRUIT
                && isRestricted(event.getPlayer(), event.getPlayer().getLocation(), "block-chorus-fruit")) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // The placed block's location decides, not the player's, so placing into a KOTH from
        // outside is also caught.
        if (isRestricted(event.getPlayer(), event.getBlock().getLocation(), "block-place")) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // A true result from the deathmatch service cancels the break and skips the block-break
        // protection.
        if (deathmatchService.handleBlockBreak(event.getBlock())) {
            event.setCancelled(true);
            return;
        }
        if (isRestricted(event.getPlayer(), event.getBlock().getLocation(), "block-break")) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // Both bucket directions share the "block-buckets" flag and are judged at the event's
        // block location.
        if (isRestricted(event.getPlayer(), event.getBlock().getLocation(), "block-buckets")) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        // Uses the same "block-buckets" flag and location rule as onBucketEmpty.
        if (isRestricted(event.getPlayer(), event.getBlock().getLocation(), "block-buckets")) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Both direct hits and projectiles from a player count as attacks by that player.
        Player attacker = attackingPlayer(event);
        // PvP rule: a player victim, a player attacker and allow-pvp false. The hit is then
        // cancelled when the victim stands in a runtime KOTH and the attacker lacks bypass.
        // Creative attackers are not exempt here, because isRestricted is not used.
        if (event.getEntity() instanceof Player && attacker != null && !configManager.config().getBoolean("protections.allow-pvp", true)) {
            if (isInsideProtectedKoth(event.getEntity().getLocation()) && !bypassesRestrictions(attacker)) {
                event.setCancelled(true);
                return;
            }
        }
        // Non-player victims: with allow-entity-damage false inside a runtime KOTH, damage is
        // cancelled unless a player with bypass caused it. Mobs and other non-player damagers are
        // always stopped.
        if (!configManager.config().getBoolean("protections.allow-entity-damage", true) && !(event.getEntity() instanceof Player)) {
            if (isInsideProtectedKoth(event.getEntity().getLocation()) && (attacker == null || !bypassesRestrictions(attacker))) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        // Damage-by-entity events also reach this handler and are left to onDamage. Player victims
        // are skipped, so environmental damage to players is never blocked here.
        if (event instanceof EntityDamageByEntityEvent || event.getEntity() instanceof Player) {
            return;
        }
        // Covers fall, fire and other non-entity damage to non-player entities inside a runtime
        // KOTH.
        if (!configManager.config().getBoolean("protections.allow-entity-damage", true) && isInsideProtectedKoth(event.getEntity().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // The deathmatch service removes its blocks from the list first, whatever the config says.
        // Then, when block-explosions is on (the default), every block inside a runtime KOTH is
        // dropped, so the explosion goes ahead but spares them.
        deathmatchService.removeBarrierExplosionBlocks(event.blockList());
        if (!configManager.config().getBoolean("protections.block-explosions", true)) {
            return;
        }
        event.blockList().removeIf(block -> isInsideProtectedKoth(block.getLocation()));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Same two steps as onBlockExplode, applied to entity explosions.
        deathmatchService.removeBarrierExplosionBlocks(event.blockList());
        if (!configManager.config().getBoolean("protections.block-explosions", true)) {
            return;
        }
        event.blockList().removeIf(block -> isInsideProtectedKoth(block.getLocation()));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // The deathmatch piston rule goes first. The KOTH check then tests the piston, each moved
        // block and the block one step further in the event direction. Example: pushing east from
        // x=10 tests x=10 and x=11.
        if (deathmatchService.handlePiston(event.getBlock(), event.getBlocks(), event.getDirection())) {
            event.setCancelled(true);
            return;
        }
        if (pistonTouchesProtectedKoth(event.getBlock(), event.getBlocks(), event.getDirection())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        // Same order as onPistonExtend. The destination test uses the direction the event reports
        // for retraction.
        if (deathmatchService.handlePiston(event.getBlock(), event.getBlocks(), event.getDirection())) {
            event.setCancelled(true);
            return;
        }
        if (pistonTouchesProtectedKoth(event.getBlock(), event.getBlocks(), event.getDirection())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityMount(EntityMountEvent event) {
        // Mounting and vehicle entry both use the same deathmatch vehicle rule, so either way of
        // getting on is refused.
        if (event.getEntity() instanceof Player player && deathmatchService.shouldBlockVehicle(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleEnter(VehicleEnterEvent event) {
        if (event.getEntered() instanceof Player player && deathmatchService.shouldBlockVehicle(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleMove(VehicleMoveEvent event) {
        // A move is not cancelled here. The vehicle is teleported back to its origin on its own
        // entity scheduler. The first blocked player passenger triggers this and ends the loop, so
        // it teleports once per event.
        for (Entity passenger : event.getVehicle().getPassengers()) {
            if (passenger instanceof Player player
                    && deathmatchService.shouldBlockVehicleMove(player, event.getFrom(), event.getTo())) {
                scheduler.runEntity(event.getVehicle(), () -> event.getVehicle().teleport(event.getFrom()));
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFlight(PlayerToggleFlightEvent event) {
        // Only turning flight on is checked. Besides cancelling, flying is forced off so the
        // player does not stay airborne.
        if (event.isFlying() && isRestricted(event.getPlayer(), event.getPlayer().getLocation(), "block-flight")) {
            event.setCancelled(true);
            event.getPlayer().setFlying(false);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGlide(EntityToggleGlideEvent event) {
        // Only the start of gliding can be refused. Stopping a glide is never blocked.
        if (event.getEntity() instanceof Player player && event.isGliding() && isRestricted(player, player.getLocation(), "block-elytra")) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // Whitelist and blacklist apply only to players restricted at their own location.
        if (!isRestricted(event.getPlayer(), event.getPlayer().getLocation(), "block-commands")) {
            return;
        }
        // Example: "/Minecraft:TP Steve" gives the token "/Minecraft:TP", loses every '/' and
        // becomes "minecraft:tp". Taking the text after the first colon gives "tp". With no colon,
        // indexOf returns -1 and substring(0) keeps the whole label.
        String command = event.getMessage().split("\\s+")[0].replace("/", "").toLowerCase(Locale.ROOT);
        command = command.substring(command.indexOf(':') + 1);
        List<String> whitelist = configManager.config().getStringList("protections.command-whitelist").stream()
                .map(value -> value.toLowerCase(Locale.ROOT))
                .toList();
        List<String> blacklist = configManager.config().getStringList("protections.command-blacklist").stream()
                .map(value -> value.toLowerCase(Locale.ROOT))
                .toList();
        // A non-empty whitelist allows only its entries, and any blacklist entry is always
        // blocked. Both lists are lowercased, so matching ignores case.
        if ((!whitelist.isEmpty() && !whitelist.contains(command)) || blacklist.contains(command)) {
            event.setCancelled(true);
            textService.send(event.getPlayer(), "lang:messages.protection.command-blocked", PlaceholderContext.of(event.getPlayer()));
        }
    }

    /**
     * The flag defaults to false here, so each protection that goes through this method is off
     * until it is set in config.
     */
    private boolean isRestricted(Player player, Location location, String key) {
        return configManager.config().getBoolean("protections." + key, false)
                && !bypassesRestrictions(player)
                && player.getGameMode() != GameMode.CREATIVE
                && isInsideProtectedKoth(location);
    }

    /**
     * A null location counts as outside. Overlapping regions block if any one of their KOTHs is
     * runtime.
     */
    private boolean isInsideProtectedKoth(Location location) {
        if (location == null) {
            return false;
        }
        for (Koth koth : kothManager.regionsAt(location)) {
            if (kothService.isRuntime(koth)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocks when either end of the teleport lies in a runtime KOTH. A null destination passes
     * through isInsideProtectedKoth as outside.
     */
    private boolean shouldBlockTeleport(PlayerTeleportEvent event) {
        return configManager.config().getBoolean("protections.block-teleport", false)
                && (isRestricted(event.getPlayer(), event.getFrom(), "block-teleport")
                || isRestricted(event.getPlayer(), event.getTo(), "block-teleport"));
    }

    /**
     * block-pistons defaults to true and no player is involved, so there is no bypass or creative
     * exemption.
     */
    private boolean pistonTouchesProtectedKoth(Block piston, List<Block> movedBlocks, BlockFace direction) {
        if (!configManager.config().getBoolean("protections.block-pistons", true)) {
            return false;
        }
        if (piston != null && isInsideProtectedKoth(piston.getLocation())) {
            return true;
        }
        for (Block block : movedBlocks) {
            if (isInsideProtectedKoth(block.getLocation())
                    || isInsideProtectedKoth(block.getRelative(direction).getLocation())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the player behind a direct hit or a player-shot projectile. Mobs, dispensers and
     * other damagers give null.
     */
    private Player attackingPlayer(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player player) {
            return player;
        }
        if (event.getDamager() instanceof Projectile projectile
                && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }

    private boolean bypassesRestrictions(Player player) {
        // A null player never bypasses, which lets attacker checks pass the result of
        // attackingPlayer straight in.
        return player != null && player.hasPermission("dorledex.admin.bypass.restrictions");
    }

    private boolean isWand(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        return item.getItemMeta().getPersistentDataContainer().has(wandKey, PersistentDataType.STRING);
    }

    private void storeSelection(Player player, Location location, boolean first) {
        WorldPosition position = WorldPosition.from(location);
        // compute replaces the entry in one step and keeps the other corner. Example: with corner
        // two already set, a left click produces a record with the new corner one and the old
        // corner two.
        wandSelections.compute(player.getUniqueId(), (ignored, current) -> {
            // The first click of a session starts from a record with no corners.
            WandSelection base = current == null ? new WandSelection(null, null) : current;
            return first
                    ? new WandSelection(position, base.pos2())
                    : new WandSelection(base.pos1(), position);
        });
        // Coordinates come from a block location and are floored into integers for the message
        // placeholders.
        PlaceholderContext context = PlaceholderContext.builder()
                .player(player)
                .value("world", position.worldName())
                .value("x", (int) Math.floor(position.x()))
                .value("y", (int) Math.floor(position.y()))
                .value("z", (int) Math.floor(position.z()))
                .build();
        textService.send(player, first ? "lang:messages.wand.pos1-selected" : "lang:messages.wand.pos2-selected", context);
        // The map is read again after the update. The ready message repeats whenever both corners
        // are set, including when a corner is picked again.
        WandSelection selection = wandSelections.get(player.getUniqueId());
        if (selection != null && selection.complete()) {
            textService.send(player, "lang:messages.wand.selection-ready", context);
        }
    }

    private boolean sameBlock(Location first, Location second) {
        // A null location or world counts as a different block, so onMove goes on to the
        // deathmatch and capture checks.
        if (first == null || second == null || first.getWorld() == null || second.getWorld() == null) {
            return false;
        }
        return first.getWorld().equals(second.getWorld())
                && first.getBlockX() == second.getBlockX()
                && first.getBlockY() == second.getBlockY()
                && first.getBlockZ() == second.getBlockZ();
    }

    /**
     * The private complete method is still callable from the enclosing class, which uses it in
     * selectedRegion and storeSelection.
     */
    public record WandSelection(WorldPosition pos1, WorldPosition pos2) {
        private boolean complete() {
            return pos1 != null && pos2 != null;
        }
    }
}
