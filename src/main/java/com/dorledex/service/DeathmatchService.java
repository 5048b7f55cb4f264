/*
 * Runs a sudden-death phase for a KOTH whose capture was not completed. begin either starts a
 * per-second countdown timer that calls countdownTick or activates at once. activate seals the
 * region's outer walls with real or client-only blocks, ejects participants from vehicles and
 * announces the phase. All per-KOTH data lives in a DeathmatchState held in states, while
 * reconnect windows are keyed by player and shared across KOTHs. The movement, item, block,
 * piston, disconnect and barrier checks consult only ACTIVE states. The victory queries leave the
 * outcome to the caller, and stop or shutdown cancel the timer and restore the barrier.
 */
package com.dorledex.service;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.language.TextService;
import com.dorledex.model.CuboidRegion;
import com.dorledex.model.Koth;
import com.dorledex.model.KothStatus;
import com.dorledex.model.ParticipantSnapshot;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.scheduler.TaskHandle;
import com.dorledex.util.SoundResolver;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

public final class DeathmatchService {

    private final ConfigManager configManager;
    private final TextService textService;
    private final PluginScheduler scheduler;
    /**
     * Keyed by KOTH id; a KOTH counts as running while it has an entry here in either phase, from
     * begin until stop or shutdown removes it.
     */
    private final Map<String, DeathmatchState> states = new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID, so a player holds at most one window; a later disconnect replaces the
     * earlier window even if it belongs to another KOTH.
     */
    private final Map<UUID, ReconnectWindow> reconnectWindows = new ConcurrentHashMap<>();

    public DeathmatchService(ConfigManager configManager, TextService textService, PluginScheduler scheduler) {
        this.configManager = configManager;
        this.textService = textService;
        this.scheduler = scheduler;
    }

    /**
     * Returns false only when the feature is off, the KOTH has no region, participants or loadable
     * center world; a KOTH that is already running returns true without creating a second state.
     */
    public boolean begin(Koth koth) {
        if (!enabled() || koth == null || koth.region() == null || koth.participants().isEmpty()) {
            return false;
        }

        DeathmatchState existing = states.get(koth.id());
        if (existing != null) {
            return true;
        }

        Location center = koth.center() == null ? null : koth.center().toLocation();
        if (center == null || center.getWorld() == null) {
            return false;
        }

        // The countdown flag picks which key supplies the delay, and negatives clamp to 0; with
        // countdown enabled and seconds 5, the state starts in COUNTDOWN with countdownEndsAt five
        // seconds from now.
        int seconds = Math.max(0, configManager.config().getBoolean("deathmatch.countdown.enabled", true) ? configManager.config().getInt("deathmatch.countdown.seconds", 5) : configManager.config().getInt("deathmatch.activation-delay", 5));
        DeathmatchState state = new DeathmatchState(koth, seconds <= 0 ? Phase.ACTIVE : Phase.COUNTDOWN);
        state.countdownEndsAt = Instant.now().plusSeconds(seconds);
        states.put(koth.id(), state);
        koth.status(KothStatus.DEATHMATCH);

        // With a zero delay no timer is scheduled, so the task activate cancels is still the
        // default TaskHandle.NOOP.
        if (seconds <= 0) {
            activate(state);
            return true;
        }

        broadcast(koth, configManager.config().getString("deathmatch.messages.countdown", "<red>¡Nadie completó la captura! La muerte súbita comenzará en <white><seconds><red> segundos."), seconds);
        // Seeding the last shown second stops the first tick from repeating the number just
        // broadcast: one second in, 4 whole seconds remain, truncation plus one gives 5, which
        // matches and is skipped.
        state.lastCountdownSecond = seconds;
        // Ticks on the center's location every 20 ticks after a 20-tick delay, about once a second
        // at normal server speed.
        state.task = scheduler.runAtLocationTimer(center, () -> countdownTick(koth.id()), 20L, 20L);
        return true;
    }

    public boolean isRunning(Koth koth) {
        return koth != null && states.containsKey(koth.id());
    }

    public boolean isActive(Koth koth) {
        DeathmatchState state = state(koth);
        return state != null && state.phase == Phase.ACTIVE;
    }

    public boolean captureCompletionEnabled(Koth koth) {
        // During the countdown captures complete as usual; once sudden death is active,
        // a completed capture only ends the KOTH if the configuration allows it.
        return !isActive(koth) || configManager.config().getBoolean("deathmatch.victory-condition.capture-completed", true);
    }

    /**
     * Counts whole seconds since activation; the limit clamps to at least 1, so with the default
     * 300 this turns true once five full minutes have passed.
     */
    public boolean maxDurationExpired(Koth koth) {
        DeathmatchState state = state(koth);
        if (state == null || state.phase != Phase.ACTIVE || state.activeAt == null) {
            return false;
        }
        int maxDuration = Math.max(1, configManager.config().getInt("deathmatch.max-duration", 300));
        return Duration.between(state.activeAt, Instant.now()).toSeconds() >= maxDuration;
    }

    /**
     * Returns a participant only when exactly one side is still alive or returning, as grouped by
     * aliveKey.
     */
    public ParticipantSnapshot lastAliveWinner(Koth koth) {
        DeathmatchState state = state(koth);
        if (state == null || state.phase != Phase.ACTIVE || !configManager.config().getBoolean("deathmatch.victory-condition.last-team-alive", true)) {
            return null;
        }
        return onlyAliveWinner(koth);
    }

    /**
     * The killer must be a participant who is still alive or returning, and must be on the single
     * surviving side; the killer's own snapshot is returned rather than the representative
     * onlyAliveWinner picked.
     */
    public ParticipantSnapshot killWinner(Koth koth, UUID killerId) {
        DeathmatchState state = state(koth);
        if (state == null || state.phase != Phase.ACTIVE || killerId == null || !configManager.config().getBoolean("deathmatch.victory-condition.kill-last-opponent", true)) {
            return null;
        }
        ParticipantSnapshot killer = koth.participants().get(killerId);
        if (killer == null || !isAliveOrReturning(koth, killer)) {
            return null;
        }

        ParticipantSnapshot winner = onlyAliveWinner(koth);
        return winner != null && aliveKey(koth, winner).equals(aliveKey(koth, killer)) ? killer : null;
    }

    /**
     * Groups living participants by aliveKey, keeping the first snapshot met per side; zero sides
     * or two or more sides both give null. Which teammate represents a side depends on the
     * participants map's iteration order.
     */
    private ParticipantSnapshot onlyAliveWinner(Koth koth) {
        Map<String, ParticipantSnapshot> alive = new ConcurrentHashMap<>();
        for (ParticipantSnapshot snapshot : koth.participants().values()) {
            if (!isAliveOrReturning(koth, snapshot)) {
                continue;
            }
            alive.putIfAbsent(aliveKey(koth, snapshot), snapshot);
        }
        return alive.size() == 1 ? alive.values().stream().findFirst().orElse(null) : null;
    }

    /**
     * Removes and returns the windows of this KOTH whose expiry has passed; the two-argument
     * remove leaves in place a newer window stored for the same player meanwhile.
     */
    public List<UUID> expiredReconnects(Koth koth) {
        if (koth == null) {
            return List.of();
        }
        Instant now = Instant.now();
        List<UUID> expired = new ArrayList<>();
        for (Map.Entry<UUID, ReconnectWindow> entry : reconnectWindows.entrySet()) {
            ReconnectWindow window = entry.getValue();
            if (window.kothId().equals(koth.id()) && now.isAfter(window.expiresAt())) {
                reconnectWindows.remove(entry.getKey(), window);
                expired.add(entry.getKey());
            }
        }
        return expired;
    }

    /**
     * Only checks the window; it does not consume it.
     */
    public boolean isAllowedReturn(Koth koth, UUID playerId) {
        if (koth == null || playerId == null) {
            return false;
        }
        ReconnectWindow window = reconnectWindows.get(playerId);
        return window != null && window.kothId().equals(koth.id()) && Instant.now().isBefore(window.expiresAt());
    }

    /**
     * Applies only to participants standing inside an ACTIVE KOTH's footprint; everyone else gets
     * DEFAULT.
     */
    public DisconnectResult handleDisconnect(Player player) {
        if (player == null) {
            return DisconnectResult.DEFAULT;
        }
        Koth koth = activeKothAt(player.getLocation());
        if (koth == null || !koth.participants().containsKey(player.getUniqueId())) {
            return DisconnectResult.DEFAULT;
        }

        // Unrecognised actions fall through to ELIMINATE; with ALLOW_RETURN and a reconnect-time
        // of 30, the window expires 30 seconds after the disconnect, with a minimum of 1.
        String action = configManager.config().getString("deathmatch.disconnect.action", "ELIMINATE").toUpperCase(Locale.ROOT);
        return switch (action) {
            case "ALLOW_RETURN", "ALLOW", "RETURN" -> {
                int seconds = Math.max(1, configManager.config().getInt("deathmatch.disconnect.reconnect-time", 30));
                reconnectWindows.put(player.getUniqueId(), new ReconnectWindow(koth.id(), Instant.now().plusSeconds(seconds)));
                yield DisconnectResult.ALLOW_RETURN;
            }
            case "KILL", "KILL_PLAYER" -> DisconnectResult.KILL;
            default -> DisconnectResult.ELIMINATE;
        };
    }

    /**
     * Drops an already expired window first, then resends every active virtual barrier, since
     * blocks sent with sendBlockChange exist only on the client that received them.
     */
    public void handleJoin(Player player) {
        if (player == null) {
            return;
        }
        ReconnectWindow window = reconnectWindows.get(player.getUniqueId());
        if (window != null && Instant.now().isAfter(window.expiresAt())) {
            reconnectWindows.remove(player.getUniqueId(), window);
            window = null;
        }
        for (DeathmatchState state : states.values()) {
            if (state.phase == Phase.ACTIVE) {
                showVirtualBarrier(player, state);
            }
        }
        // The window is consumed on rejoin, so afterwards entry through the barrier is judged by
        // the normal prevent-entry rule and liveness by standing inside the footprint.
        if (window != null) {
            reconnectWindows.remove(player.getUniqueId(), window);
            textService.send(player, configManager.config().getString("deathmatch.messages.reconnected", "<green>Regresaste a la muerte súbita."), PlaceholderContext.builder().player(player).build());
        }
    }

    /**
     * Passes teleport as false, so only the barrier's prevent-entry and prevent-exit settings
     * decide.
     */
    public boolean shouldBlockMove(Player player, Location from, Location to) {
        return shouldBlockBoundary(player, from, to, false);
    }

    public boolean shouldBlockTeleport(Player player, Location from, Location to) {
        return shouldBlockBoundary(player, from, to, configManager.config().getBoolean("deathmatch.block.teleport", true));
    }

    /**
     * Blocks the configured items only while the player stands inside an ACTIVE footprint.
     */
    public boolean shouldBlockItem(Player player, Material material) {
        if (player == null || material == null) {
            return false;
        }
        DeathmatchState state = activeStateAt(player.getLocation());
        if (state == null) {
            return false;
        }
        return material == Material.ENDER_PEARL && configManager.config().getBoolean("deathmatch.block.ender-pearls", true)
                || material == Material.CHORUS_FRUIT && configManager.config().getBoolean("deathmatch.block.chorus-fruit", true);
    }

    public boolean shouldBlockVehicle(Player player) {
        return configManager.config().getBoolean("deathmatch.block.vehicles", true)
                && player != null
                && activeStateAt(player.getLocation()) != null;
    }

    /**
     * Uses the same footprint crossing test as walking, gated by the vehicle setting.
     */
    public boolean shouldBlockVehicleMove(Player player, Location from, Location to) {
        return configManager.config().getBoolean("deathmatch.block.vehicles", true)
                && shouldBlockBoundary(player, from, to, false);
    }

    /**
     * Returns true for any block on an active perimeter in either mode; only REAL mode schedules
     * the block to be set back to barrier material.
     */
    public boolean handleBlockBreak(Block block) {
        if (block == null || !isBarrierBlock(block.getLocation())) {
            return false;
        }
        restoreBarrierBlock(block.getLocation());
        return true;
    }

    // Drops barrier blocks from the explosion's block list; the explosion itself is not cancelled,
    // so the remaining blocks are still affected.
    public void removeBarrierExplosionBlocks(List<Block> blocks) {
        if (blocks == null || blocks.isEmpty()) {
            return;
        }
        blocks.removeIf(block -> block != null && isBarrierBlock(block.getLocation()));
    }

    /**
     * True when the piston itself is barrier, when a moved block is barrier, or when a moved
     * block's destination is. For example, pushing east a block at x 9 toward barrier at x 10
     * returns true.
     */
    public boolean handlePiston(Block piston, List<Block> movedBlocks, BlockFace direction) {
        if (piston != null && isBarrierBlock(piston.getLocation())) {
            return true;
        }
        if (movedBlocks == null) {
            return false;
        }
        for (Block block : movedBlocks) {
            if (isBarrierBlock(block.getLocation()) || direction != null && isBarrierBlock(block.getRelative(direction).getLocation())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removing the state first makes a pending countdownTick or activate find nothing and return;
     * the KOTH's reconnect windows are dropped last.
     */
    public void stop(Koth koth) {
        DeathmatchState state = state(koth);
        if (state == null) {
            return;
        }
        states.remove(koth.id(), state);
        state.task.cancel();
        removeBarrier(state);
        reconnectWindows.entrySet().removeIf(entry -> entry.getValue().kothId().equals(koth.id()));
    }

    /**
     * Iterates a copy, then clears both maps, so no KOTH remains running afterwards.
     */
    public void shutdown() {
        for (DeathmatchState state : List.copyOf(states.values())) {
            state.task.cancel();
            removeBarrier(state);
        }
        states.clear();
        reconnectWindows.clear();
    }

    private void countdownTick(String kothId) {
        DeathmatchState state = states.get(kothId);
        if (state == null || state.phase != Phase.COUNTDOWN) {
            return;
        }
        // Whole seconds left, rounded up by truncation plus one: with 0.4 s left this gives 1.
        // Duration.toSeconds floors negative durations, so any tick after countdownEndsAt gives -1
        // + 1 = 0 and activates.
        long remaining = Math.max(0L, Duration.between(Instant.now(), state.countdownEndsAt).toSeconds() + 1L);
        if (remaining <= 0L) {
            activate(state);
            return;
        }
        int seconds = (int) remaining;
        // Broadcasting only on a change of second avoids repeating a number when two ticks fall in
        // the same second.
        if (seconds != state.lastCountdownSecond) {
            state.lastCountdownSecond = seconds;
            broadcast(state.koth, configManager.config().getString("deathmatch.messages.countdown", "<red>¡Nadie completó la captura! La muerte súbita comenzará en <white><seconds><red> segundos."), seconds);
        }
    }

    /**
     * The containsKey guard stops a state that was stopped meanwhile from being activated. Mode
     * and material are copied into the state here, so removal later uses the values the barrier
     * was built with even if the configuration changes.
     */
    private void activate(DeathmatchState state) {
        if (!states.containsKey(state.koth.id())) {
            return;
        }
        state.task.cancel();
        state.phase = Phase.ACTIVE;
        state.activeAt = Instant.now();
        state.koth.status(KothStatus.DEATHMATCH);
        state.barrierMode = barrierMode();
        state.barrierMaterial = barrierMaterial();
        state.barrierKeys.clear();
        // Keys must be filled before createBarrier; the height clamps to at least 1 and defaults
        // to 8.
        state.barrierKeys.addAll(perimeter(state.koth.region(), Math.max(1, configManager.config().getInt("deathmatch.barrier.height", 8))));
        createBarrier(state);
        ejectVehicles(state.koth);
        // Passing 0 seconds makes broadcast skip the countdown sound, so only the started sound
        // below plays.
        broadcast(state.koth, configManager.config().getString("deathmatch.messages.started", "<red>¡Muerte súbita activada! La zona ha sido cerrada. Completa la captura o elimina a los demás participantes."), 0);
        showTitle(state.koth);
        playSound(state.koth, configManager.config().getString("deathmatch.sounds.started", "ENTITY_WITHER_SPAWN 1 1"));
    }

    /**
     * Any mode other than REAL is sent as client-side blocks to each online player in the
     * barrier's world; players who join later receive them through handleJoin.
     */
    private void createBarrier(DeathmatchState state) {
        if (state.barrierMode.equals("REAL")) {
            createRealBarrier(state);
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            for (BlockKey key : state.barrierKeys) {
                Location location = key.toLocation();
                if (location != null && location.getWorld().equals(player.getWorld())) {
                    player.sendBlockChange(location, state.barrierMaterial.createBlockData());
                }
            }
        }
    }

    /**
     * Each block is replaced in a task scheduled at its location. putIfAbsent keeps the first
     * recorded data, so a second pass cannot record barrier material as the original. Passing
     * false to setBlockData skips physics updates.
     */
    private void createRealBarrier(DeathmatchState state) {
        for (BlockKey key : state.barrierKeys) {
            Location location = key.toLocation();
            if (location == null) {
                continue;
            }
            scheduler.runAtLocation(location, () -> {
                Block block = location.getBlock();
                state.originalBlocks.putIfAbsent(key, block.getBlockData());
                block.setBlockData(state.barrierMaterial.createBlockData(), false);
            });
        }
    }

    /**
     * An empty key set means the state never activated, for example when it was stopped during the
     * countdown, so there is nothing to undo.
     */
    private void removeBarrier(DeathmatchState state) {
        if (state == null || state.barrierKeys.isEmpty()) {
            return;
        }
        // REAL mode writes back only the blocks whose originals were recorded, then forgets them.
        if (state.barrierMode.equals("REAL")) {
            for (Map.Entry<BlockKey, BlockData> entry : state.originalBlocks.entrySet()) {
                Location location = entry.getKey().toLocation();
                if (location != null) {
                    scheduler.runAtLocation(location, () -> location.getBlock().setBlockData(entry.getValue(), false));
                }
            }
            state.originalBlocks.clear();
            return;
        }
        // Virtual mode resends each position's actual server block, replacing the fake one on the
        // client.
        for (Player player : Bukkit.getOnlinePlayers()) {
            for (BlockKey key : state.barrierKeys) {
                Location location = key.toLocation();
                if (location != null && location.getWorld().equals(player.getWorld())) {
                    player.sendBlockChange(location, location.getBlock().getBlockData());
                }
            }
        }
    }

    private void showVirtualBarrier(Player player, DeathmatchState state) {
        if (player == null || state == null || state.phase != Phase.ACTIVE || state.barrierMode.equals("REAL")) {
            return;
        }
        for (BlockKey key : state.barrierKeys) {
            Location location = key.toLocation();
            if (location != null && location.getWorld() != null && location.getWorld().equals(player.getWorld())) {
                player.sendBlockChange(location, state.barrierMaterial.createBlockData());
            }
        }
    }

    /**
     * Acts only in REAL mode and only for keys of the state whose footprint holds the location;
     * perimeter blocks sit on the region's edge, so they lie inside that footprint.
     */
    private void restoreBarrierBlock(Location location) {
        DeathmatchState state = activeStateAt(location);
        if (state == null || !state.barrierMode.equals("REAL")) {
            return;
        }
        BlockKey key = BlockKey.from(location);
        if (!state.barrierKeys.contains(key)) {
            return;
        }
        scheduler.runAtLocation(location, () -> location.getBlock().setBlockData(state.barrierMaterial.createBlockData(), false));
    }

    /**
     * Checks every ACTIVE state and blocks on the first one that objects. Only a crossing counts,
     * outside to inside or inside to outside. Because the footprint ignores height, crossing above
     * the barrier's top is still caught.
     */
    private boolean shouldBlockBoundary(Player player, Location from, Location to, boolean teleport) {
        if (player == null || from == null || to == null) {
            return false;
        }
        for (DeathmatchState state : states.values()) {
            if (state.phase != Phase.ACTIVE) {
                continue;
            }
            boolean fromInside = state.containsFootprint(from);
            boolean toInside = state.containsFootprint(to);
            if (!fromInside && toInside && preventEntry(player, state, teleport)) {
                return true;
            }
            if (fromInside && !toInside && preventExit(player, state, teleport)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A valid reconnect window lets the player back in, even by teleport; otherwise entry is
     * refused if either setting applies.
     */
    private boolean preventEntry(Player player, DeathmatchState state, boolean teleport) {
        if (isAllowedReconnect(player, state)) {
            return false;
        }
        return configManager.config().getBoolean("deathmatch.barrier.prevent-entry", true)
                || teleport && configManager.config().getBoolean("deathmatch.block.teleport", true);
    }

    /**
     * Exit has no reconnect exception.
     */
    private boolean preventExit(Player player, DeathmatchState state, boolean teleport) {
        return configManager.config().getBoolean("deathmatch.barrier.prevent-exit", true)
                || teleport && configManager.config().getBoolean("deathmatch.block.teleport", true);
    }

    private boolean isAllowedReconnect(Player player, DeathmatchState state) {
        ReconnectWindow window = reconnectWindows.get(player.getUniqueId());
        return window != null && window.kothId().equals(state.koth.id()) && Instant.now().isBefore(window.expiresAt());
    }

    /**
     * A player with a valid window counts as alive even while offline; otherwise they must be
     * online and inside the footprint. state(koth) is not null-checked here, so callers first
     * confirm the KOTH is running.
     */
    private boolean isAliveOrReturning(Koth koth, ParticipantSnapshot snapshot) {
        ReconnectWindow window = reconnectWindows.get(snapshot.playerId());
        if (window != null && window.kothId().equals(koth.id()) && Instant.now().isBefore(window.expiresAt())) {
            return true;
        }
        Player player = Bukkit.getPlayer(snapshot.playerId());
        return player != null && player.isOnline() && state(koth).containsFootprint(player.getLocation());
    }

    /**
     * In team-style modes a null or blank team id falls back to the player id. For example, two
     * teamless players form two sides, while two players with team id red form one.
     */
    private String aliveKey(Koth koth, ParticipantSnapshot snapshot) {
        return switch (koth.captureSettings().ownerType()) {
            case PLAYER -> "player:" + snapshot.playerId();
            case TEAM, CLAN, FACTION -> "team:" + (snapshot.teamId() == null || snapshot.teamId().isBlank() ? snapshot.playerId() : snapshot.teamId());
        };
    }

    /**
     * Ejects every participant in a vehicle wherever they stand, each on its own entity scheduler.
     */
    private void ejectVehicles(Koth koth) {
        if (!configManager.config().getBoolean("deathmatch.block.vehicles", true)) {
            return;
        }
        for (ParticipantSnapshot snapshot : koth.participants().values()) {
            Player player = Bukkit.getPlayer(snapshot.playerId());
            if (player != null && player.isInsideVehicle()) {
                scheduler.runEntity(player, player::leaveVehicle);
            }
        }
    }

    /**
     * A blank or null permission sends the message to every online player; otherwise only holders
     * of the permission receive it.
     */
    private void broadcast(Koth koth, String message, int seconds) {
        PlaceholderContext context = PlaceholderContext.builder().koth(koth).value("seconds", seconds).build();
        String permission = configManager.config().getString("announcements.permission", "dorledex.player.notifications");
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (permission != null && !permission.isBlank() && !player.hasPermission(permission)) {
                continue;
            }
            scheduler.runEntity(player, () -> textService.send(player, message, context));
        }
        // Only countdown messages, where seconds is greater than 0, play the countdown sound; the
        // empty string makes playSound return at once.
        playSound(koth, seconds > 0 ? configManager.config().getString("deathmatch.sounds.countdown", "BLOCK_NOTE_BLOCK_PLING 1 1") : "");
    }

    /**
     * Unlike broadcast, the title goes to every online player with no permission filter; it fades
     * in over 250 ms, stays 3 s and fades out over 500 ms.
     */
    private void showTitle(Koth koth) {
        if (!configManager.config().getBoolean("deathmatch.title.enabled", true)) {
            return;
        }
        String title = configManager.config().getString("deathmatch.title.title", "<red><bold>Muerte súbita");
        String subtitle = configManager.config().getString("deathmatch.title.subtitle", "<gray>La zona ha sido cerrada.");
        PlaceholderContext context = PlaceholderContext.of(koth);
        for (Player player : Bukkit.getOnlinePlayers()) {
            scheduler.runEntity(player, () -> player.showTitle(Title.title(
                    textService.component(player, title, context),
                    textService.component(player, subtitle, context),
                    Title.Times.times(Duration.ofMillis(250), Duration.ofSeconds(3), Duration.ofMillis(500))
            )));
        }
    }

    /**
     * Expects a sound name followed by optional volume and pitch, split on whitespace; an unknown
     * name plays nothing. The sound is played at each online player's own location.
     */
    private void playSound(Koth koth, String configured) {
        if (configured == null || configured.isBlank()) {
            return;
        }
        String[] parts = configured.split("\\s+");
        Sound sound = SoundResolver.resolve(parts[0]);
        if (sound == null) {
            return;
        }
        float volume = parseFloat(parts, 1, 1.0F);
        float pitch = parseFloat(parts, 2, 1.0F);
        for (Player player : Bukkit.getOnlinePlayers()) {
            scheduler.runEntity(player, () -> player.playSound(player.getLocation(), sound, volume, pitch));
        }
    }

    /**
     * A missing or unparsable part gives the fallback; with "BLOCK_NOTE_BLOCK_PLING 0.5", volume
     * is 0.5 and pitch falls back to 1.0.
     */
    private float parseFloat(String[] parts, int index, float fallback) {
        if (parts.length <= index) {
            return fallback;
        }
        try {
            return Float.parseFloat(parts[index]);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Builds only the four side walls, from minY up through height layers, with no floor or roof.
     * The x loop covers both z edges including corners, and the z loop skips corners. For x 0..4,
     * z 0..4 and height 8, each layer has 10 + 6 = 16 keys, 128 in all.
     */
    private List<BlockKey> perimeter(CuboidRegion region, int height) {
        World world = world(region);
        if (world == null) {
            return List.of();
        }
        List<BlockKey> keys = new ArrayList<>();
        int baseY = region.minY();
        int topY = baseY + Math.max(1, height) - 1;
        for (int y = baseY; y <= topY; y++) {
            for (int x = region.minX(); x <= region.maxX(); x++) {
                keys.add(new BlockKey(world.getUID(), world.getName(), x, y, region.minZ()));
                keys.add(new BlockKey(world.getUID(), world.getName(), x, y, region.maxZ()));
            }
            for (int z = region.minZ() + 1; z < region.maxZ(); z++) {
                keys.add(new BlockKey(world.getUID(), world.getName(), region.minX(), y, z));
                keys.add(new BlockKey(world.getUID(), world.getName(), region.maxX(), y, z));
            }
        }
        // distinct removes repeats that appear when minX equals maxX or minZ equals maxZ, because
        // both edges then name the same blocks.
        return keys.stream().distinct().toList();
    }

    private boolean isBarrierBlock(Location location) {
        BlockKey key = BlockKey.from(location);
        if (key == null) {
            return false;
        }
        for (DeathmatchState state : states.values()) {
            if (state.phase == Phase.ACTIVE && state.barrierKeys.contains(key)) {
                return true;
            }
        }
        return false;
    }

    private Koth activeKothAt(Location location) {
        DeathmatchState state = activeStateAt(location);
        return state == null ? null : state.koth;
    }

    /**
     * When ACTIVE footprints overlap, the first state met in the map wins.
     */
    private DeathmatchState activeStateAt(Location location) {
        if (location == null) {
            return null;
        }
        for (DeathmatchState state : states.values()) {
            if (state.phase == Phase.ACTIVE && state.containsFootprint(location)) {
                return state;
            }
        }
        return null;
    }

    private DeathmatchState state(Koth koth) {
        return koth == null ? null : states.get(koth.id());
    }

    /**
     * Prefers lookup by world UID and falls back to the name.
     */
    private World world(CuboidRegion region) {
        if (region == null) {
            return null;
        }
        World world = region.worldId() == null ? null : Bukkit.getWorld(region.worldId());
        return world == null ? Bukkit.getWorld(region.worldName()) : world;
    }

    private boolean enabled() {
        return configManager.config().getBoolean("deathmatch.enabled", false);
    }

    /**
     * Normalises the configured mode; only the exact value REAL switches to real blocks.
     */
    private String barrierMode() {
        String mode = configManager.config().getString("deathmatch.barrier.mode", "VIRTUAL");
        return mode == null ? "VIRTUAL" : mode.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Unknown names and non-block materials fall back to red stained glass.
     */
    private Material barrierMaterial() {
        Material material = Material.matchMaterial(configManager.config().getString("deathmatch.barrier.material", "RED_STAINED_GLASS"));
        return material == null || !material.isBlock() ? Material.RED_STAINED_GLASS : material;
    }

    private enum Phase {
        COUNTDOWN,
        ACTIVE
    }

    /**
     * Record equality compares world UID, name and block coordinates, which lets it serve as a set
     * and map key for barrier positions.
     */
    private record BlockKey(UUID worldId, String worldName, int x, int y, int z) {
        private static BlockKey from(Location location) {
            if (location == null || location.getWorld() == null) {
                return null;
            }
            World world = location.getWorld();
            return new BlockKey(world.getUID(), world.getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
        }

        /**
         * Resolves the world by UID, then by name, and returns null when neither is loaded;
         * callers skip such keys.
         */
        private Location toLocation() {
            World world = Bukkit.getWorld(worldId);
            if (world == null) {
                world = Bukkit.getWorld(worldName);
            }
            return world == null ? null : new Location(world, x, y, z);
        }
    }

    /**
     * Mutable per-KOTH data; the collections are concurrent and the scalar fields volatile.
     */
    private static final class DeathmatchState {
        private final Koth koth;
        private final Set<BlockKey> barrierKeys = ConcurrentHashMap.newKeySet();
        private final Map<BlockKey, BlockData> originalBlocks = new ConcurrentHashMap<>();
        private volatile Phase phase;
        private volatile Instant countdownEndsAt;
        private volatile Instant activeAt;
        /**
         * -1 is a sentinel that no countdown second can equal.
         */
        private volatile int lastCountdownSecond = -1;
        private volatile String barrierMode = "VIRTUAL";
        private volatile Material barrierMaterial = Material.RED_STAINED_GLASS;
        /**
         * Holds the countdown timer once scheduled; it stays NOOP when there is no countdown.
         */
        private volatile TaskHandle task = TaskHandle.NOOP;

        private DeathmatchState(Koth koth, Phase phase) {
            this.koth = koth;
            this.phase = phase;
        }

        /**
         * Tests only the x and z columns at any height. The world is matched by UID when the
         * region has one, otherwise by case-insensitive name.
         */
        private boolean containsFootprint(Location location) {
            if (location == null || location.getWorld() == null || koth.region() == null) {
                return false;
            }
            CuboidRegion region = koth.region();
            World world = location.getWorld();
            if (region.worldId() != null && !region.worldId().equals(world.getUID())) {
                return false;
            }
            if (region.worldId() == null && !region.worldName().equalsIgnoreCase(world.getName())) {
                return false;
            }
            int x = location.getBlockX();
            int z = location.getBlockZ();
            return x >= region.minX() && x <= region.maxX() && z >= region.minZ() && z <= region.maxZ();
        }
    }

    /**
     * DEFAULT means the player is not a participant inside an ACTIVE KOTH, so no deathmatch rule
     * applies.
     */
    public enum DisconnectResult {
        DEFAULT,
        ELIMINATE,
        KILL,
        ALLOW_RETURN
    }

    private record ReconnectWindow(String kothId, Instant expiresAt) {}
}
