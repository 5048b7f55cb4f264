/*
 * Runs the capture loop for each started KOTH and keeps all of its runtime state. start()
 * registers a koth, schedules tick() at a fixed interval near its center, and collects players
 * already in the region; stop() cancels the task and clears that koth's maps, boss bar, hologram
 * and armor highlight. refreshPlayer, removePlayer and handlePlayerDeath add and remove
 * ParticipantSnapshot entries in koth.participants(). tick() reads that map to choose between
 * idle, contested, capturing or won, and advances progress held as fractional doubles: one per
 * koth in time mode, or one per owner key in points mode. The whole-number values are mirrored
 * onto the Koth, and a win runs the event, webhook, announcement, rewards, stats and history save
 * before asking the koth service to stop the event.
 */
package com.dorledex.service;

import com.dorledex.api.event.KothCaptureCancelEvent;
import com.dorledex.api.event.KothCaptureProgressEvent;
import com.dorledex.api.event.KothCaptureStartEvent;
import com.dorledex.api.event.KothContestedEvent;
import com.dorledex.api.event.KothWinEvent;
import com.dorledex.configuration.ConfigManager;
import com.dorledex.hologram.HologramService;
import com.dorledex.koth.KothManager;
import com.dorledex.language.TextService;
import com.dorledex.model.CaptureMode;
import com.dorledex.model.ContestedBehavior;
import com.dorledex.model.Koth;
import com.dorledex.model.KothHistoryEntry;
import com.dorledex.model.KothStatus;
import com.dorledex.model.ParticipantSnapshot;
import com.dorledex.model.ProgressMode;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.reward.RewardService;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.scheduler.TaskHandle;
import com.dorledex.storage.StorageProvider;
import com.dorledex.team.TeamIdentity;
import com.dorledex.team.TeamRegistry;
import com.dorledex.webhook.WebhookService;

import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.LeatherArmorMeta;

public final class CaptureService {
    private final ConfigManager configManager;
    private final KothManager kothManager;
    private final TeamRegistry teamRegistry;
    private final PluginScheduler scheduler;
    private final RewardService rewardService;
    private final PlayerDataService playerDataService;
    private final StorageProvider storageProvider;
    private final TextService textService;
    /**
     * Scheduler handle for each koth id, present only between start and stop; stop and shutdown
     * cancel it.
     */
    private final Map<String, TaskHandle> captureTasks = new ConcurrentHashMap<>();
    /**
     * The exact Koth instance started under each id; tick compares it by identity to tell whether
     * it is still the live instance.
     */
    private final Map<String, Koth> runtimeKoths = new ConcurrentHashMap<>();
    /**
     * Time-mode progress in seconds, kept as a double so half-second ticks add up; the Koth only
     * ever receives the floored value.
     */
    private final Map<String, Double> progressAccumulators = new ConcurrentHashMap<>();
    /**
     * Points-mode progress per koth, keyed by owner key ("player:<uuid>" or "team:<id>"), so each
     * owner keeps its own total when the capturer changes.
     */
    private final Map<String, Map<String, Double>> pointProgressAccumulators = new ConcurrentHashMap<>();
    /**
     * Last snapshot stored for each points-mode owner key, so rankedParticipants can still list an
     * owner who left the zone but kept points.
     */
    private final Map<String, Map<String, ParticipantSnapshot>> pointProgressSnapshots = new ConcurrentHashMap<>();
    /**
     * One boss bar per koth id, created lazily by updateBossBar and removed by hideBossBar.
     */
    private final Map<String, BossBar> bossBars = new ConcurrentHashMap<>();
    /**
     * Players shown each koth's bar on the last update, so the next update hides the bar only for
     * those who stopped qualifying.
     */
    private final Map<String, Set<UUID>> bossBarViewers = new ConcurrentHashMap<>();
    /**
     * Koth id mapped to the player currently shown in fake armor; one player can appear under
     * several koths, so a restore first checks the other entries.
     */
    private final Map<String, UUID> highlightedOwners = new ConcurrentHashMap<>();
    /**
     * Leftover fraction of a capture second per player, carried between ticks so whole seconds are
     * added to totalCaptureSeconds without losing halves.
     */
    private final Map<UUID, Double> captureSecondFractions = new ConcurrentHashMap<>();
    /**
     * The four collaborators below are set after construction through their setters; each is
     * null-checked before use, and the related feature is skipped while it is null.
     */
    private KothService kothService;
    private WebhookService webhookService;
    private HologramService hologramService;
    private DeathmatchService deathmatchService;
    /**
     * Ticks between capture checks. At 20 ticks per second, the default of 10 makes each check
     * worth 0.5 seconds of capture.
     */
    private int captureIntervalTicks = 10;

    public CaptureService(ConfigManager configManager, KothManager kothManager, TeamRegistry teamRegistry,
                          PluginScheduler scheduler, RewardService rewardService,
                          PlayerDataService playerDataService, StorageProvider storageProvider, TextService textService) {
        this.configManager = configManager;
        this.kothManager = kothManager;
        this.teamRegistry = teamRegistry;
        this.scheduler = scheduler;
        this.rewardService = rewardService;
        this.playerDataService = playerDataService;
        this.storageProvider = storageProvider;
        this.textService = textService;
    }

    public void kothService(KothService kothService) { this.kothService = kothService; }

    public void webhookService(WebhookService webhookService) { this.webhookService = webhookService; }

    public void hologramService(HologramService hologramService) { this.hologramService = hologramService; }

    public void deathmatchService(DeathmatchService deathmatchService) { this.deathmatchService = deathmatchService; }

    /**
     * The interval is clamped to at least 1 tick. Koths that are already running keep the interval
     * they were scheduled with until they are started again. Turning visuals off in config
     * restores real armor for every highlighted player.
     */
    public void reload() {
        this.captureIntervalTicks = Math.max(1, configManager.config().getInt("performance.capture-check-interval-ticks", 10));
        if (!captureVisualsEnabled()) clearAllCaptureVisuals();
    }

    /**
     * stop runs first so that a restart never leaves a second timer or stale accumulators behind.
     * The accumulators are then created empty, and the first tick runs one interval after the
     * call. A null center is passed through to the scheduler unchanged.
     */
    public void start(Koth koth) {
        stop(koth, "restart");
        progressAccumulators.put(koth.id(), 0D);
        pointProgressAccumulators.put(koth.id(), new ConcurrentHashMap<>());
        pointProgressSnapshots.put(koth.id(), new ConcurrentHashMap<>());
        runtimeKoths.put(koth.id(), koth);
        Location center = koth.center() == null ? null : koth.center().toLocation();
        TaskHandle task = scheduler.runAtLocationTimer(center, () -> tick(koth), captureIntervalTicks, captureIntervalTicks);
        captureTasks.put(koth.id(), task);
        if (hologramService != null) hologramService.show(koth);
        refreshOnlinePlayers(koth);
    }

    /**
     * Runtime entries are removed and the task is cancelled before the cancel event fires. The
     * cancel event is sent only when a capturer was set, and participants are cleared afterwards,
     * so listeners still see who was inside.
     */
    public void stop(Koth koth, String reason) {
        runtimeKoths.remove(koth.id());
        TaskHandle task = captureTasks.remove(koth.id());
        if (task != null) task.cancel();
        if (deathmatchService != null) deathmatchService.stop(koth);
        progressAccumulators.remove(koth.id());
        pointProgressAccumulators.remove(koth.id());
        pointProgressSnapshots.remove(koth.id());
        clearCaptureVisual(koth);
        hideBossBar(koth);
        if (hologramService != null) hologramService.remove(koth);
        if (koth.capturingPlayerId() != null) {
            Bukkit.getPluginManager().callEvent(new KothCaptureCancelEvent(koth, koth.capturingPlayerId(), reason));
        }
        koth.participants().clear();
    }

    /**
     * Boss bars are hidden for every koth kothManager knows about, not only the ones that were
     * running, because bossBars is keyed by koth id.
     */
    public void shutdown() {
        for (TaskHandle task : captureTasks.values()) task.cancel();
        captureTasks.clear();
        runtimeKoths.clear();
        progressAccumulators.clear();
        pointProgressAccumulators.clear();
        pointProgressSnapshots.clear();
        bossBarViewers.clear();
        clearAllCaptureVisuals();
        if (deathmatchService != null) deathmatchService.shutdown();
        for (Koth koth : kothManager.all()) hideBossBar(koth);
    }

    /**
     * Resends fake armor to a single viewer for every highlighted owner except the viewer, for
     * example after that viewer's client has lost the fake equipment.
     */
    public void refreshVisualsForViewer(Player viewer) {
        if (viewer == null || !captureVisualsEnabled()) return;
        for (UUID ownerId : highlightedOwners.values()) {
            Player target = Bukkit.getPlayer(ownerId);
            if (target == null || target.getUniqueId().equals(viewer.getUniqueId())) continue;
            sendFakeArmor(viewer, target);
        }
    }

    /**
     * Works in two passes. First the player is added to every running koth whose region contains
     * their location. Then the player is removed from any koth they were in but are no longer
     * inside. A player who fails isValidCandidate (bypass permission, spectator, or invisible when
     * ignored) gets an empty inside set and so leaves every koth.
     */
    public void refreshPlayer(Player player) {
        if (player == null) return;
        Set<String> inside = new HashSet<>();
        Location location = player.getLocation();
        if (isValidCandidate(player)) {
            for (Koth koth : kothManager.regionsAt(location)) {
                if (kothService == null || !kothService.isRunning(koth)) continue;
                addParticipant(koth, player);
                inside.add(koth.id());
            }
        }
        for (Koth koth : kothService == null ? kothManager.all() : kothService.runtimeKoths()) {
            if (inside.contains(koth.id())) continue;
            if (koth.participants().containsKey(player.getUniqueId())) {
                // During a deathmatch a player allowed to return keeps their participant entry
                // while outside the region.
                if (deathmatchService != null && deathmatchService.isAllowedReturn(koth, player.getUniqueId())) continue;
                removeParticipant(koth, player.getUniqueId(), "leave", koth.captureSettings().resetOnLeave());
            }
        }
    }

    public void removePlayer(UUID playerId, String reason) {
        for (Koth koth : kothService == null ? kothManager.all() : kothService.runtimeKoths()) {
            if (!koth.participants().containsKey(playerId)) continue;
            // Each reason selects its own reset flag; any other reason, such as "leave", uses
            // resetOnLeave.
            boolean reset = switch (reason) {
                case "death" -> koth.captureSettings().resetOnDeath();
                case "disconnect" -> koth.captureSettings().resetOnDisconnect();
                case "teleport" -> koth.captureSettings().resetOnTeleport();
                default -> koth.captureSettings().resetOnLeave();
            };
            removeParticipant(koth, playerId, reason, reset);
        }
    }

    public void handlePlayerDeath(Player victim, Player killer) {
        if (victim == null) return;
        UUID victimId = victim.getUniqueId();
        UUID killerId = killer == null ? null : killer.getUniqueId();
        // The deathmatches are collected before removePlayer runs, because removal deletes the
        // victim from participants and the filter needs the victim still present. With no killer
        // or no deathmatch service the list is empty.
        List<Koth> affectedDeathmatches = killerId == null || deathmatchService == null ? List.of()
                : (kothService == null ? kothManager.all() : kothService.runtimeKoths()).stream()
                .filter(koth -> deathmatchService.isActive(koth))
                .filter(koth -> koth.participants().containsKey(victimId))
                .toList();
        removePlayer(victimId, "death");
        if (killerId == null || affectedDeathmatches.isEmpty()) return;
        // The first deathmatch whose killWinner returns a snapshot is won, and the method returns
        // after that single win.
        for (Koth koth : affectedDeathmatches) {
            ParticipantSnapshot winner = deathmatchService.killWinner(koth, killerId);
            if (winner != null) {
                win(koth, winner);
                return;
            }
        }
    }

    public List<KothParticipantScore> rankedParticipants(Koth koth, int limit) {
        if (koth == null || limit < 1) return List.of();
        // In points mode the list first takes every stored owner with more than zero points,
        // including owners who have left, and then overwrites or adds entries for current
        // participants under their owner key. With team ownership, members share one key, so only
        // the last member iterated represents the team. Example: A left with 12.7 stored points
        // and B is inside with 5, giving [A 12, B 5].
        if (isPointsMode(koth)) {
            Map<String, KothParticipantScore> scores = new ConcurrentHashMap<>();
            Map<String, ParticipantSnapshot> snapshots = pointProgressSnapshots.getOrDefault(koth.id(), Map.of());
            Map<String, Double> progress = pointProgressAccumulators.getOrDefault(koth.id(), Map.of());
            for (Map.Entry<String, ParticipantSnapshot> entry : snapshots.entrySet()) {
                double value = progress.getOrDefault(entry.getKey(), 0D);
                if (value > 0D) scores.put(entry.getKey(), new KothParticipantScore(entry.getValue(), Math.max(0, (int) Math.floor(value))));
            }
            for (ParticipantSnapshot snapshot : koth.participants().values()) {
                String key = ownerKey(koth, snapshot);
                if (!key.isBlank()) scores.put(key, new KothParticipantScore(snapshot, participantProgress(koth, snapshot)));
            }
            // Sorted by progress in descending order; ties are ordered by player name, ignoring
            // case.
            return scores.values().stream()
                    .sorted(Comparator.comparingInt(KothParticipantScore::progress).reversed()
                            .thenComparing(score -> score.participant().playerName(), String.CASE_INSENSITIVE_ORDER))
                    .limit(limit)
                    .toList();
        }
        // In time mode only the participant matching the current owner scores progressSeconds;
        // every other participant scores 0.
        return koth.participants().values().stream()
                .map(participant -> new KothParticipantScore(participant, participantProgress(koth, participant)))
                .sorted(Comparator.comparingInt(KothParticipantScore::progress).reversed()
                        .thenComparing(score -> score.participant().playerName(), String.CASE_INSENSITIVE_ORDER))
                .limit(limit)
                .toList();
    }

    /**
     * Returns false only when there is nobody to rank. In time mode with no owner, every
     * participant scores 0, so the name tie-break picks the winner.
     */
    public boolean forceWinner(Koth koth) {
        KothParticipantScore winner = rankedParticipants(koth, 1).stream().findFirst().orElse(null);
        if (winner == null || winner.participant() == null) return false;
        win(koth, winner.participant());
        return true;
    }

    private void tick(Koth koth) {
        // The koth is no longer the instance registered in kothManager. Only the instance still
        // held in runtimeKoths is stopped and reset; for a replaced instance the tick just
        // returns.
        if (!isRegisteredRuntime(koth)) {
            if (runtimeKoths.get(koth.id()) == koth) {
                stop(koth, "missing");
                koth.resetRuntime();
            }
            return;
        }
        // While paused only the boss bar and hologram refresh; progress, participants and the
        // event timer are not checked.
        if (koth.paused() || koth.status() == KothStatus.PAUSED) {
            updateBossBar(koth);
            updateHologram(koth);
            return;
        }
        // Deathmatch outcomes are checked before the duration check, so a last survivor or an
        // expired deathmatch ends the event first.
        processExpiredDeathmatchReconnects(koth);
        if (deathmatchService != null && deathmatchService.isActive(koth)) {
            ParticipantSnapshot survivor = deathmatchService.lastAliveWinner(koth);
            if (survivor != null) {
                win(koth, survivor);
                return;
            }
            if (deathmatchService.maxDurationExpired(koth)) {
                finishDeathmatchByTimeout(koth);
                return;
            }
        }
        // When the event duration is reached and no deathmatch is running, a deathmatch is
        // attempted first. If begin returns true the event continues in deathmatch; otherwise it
        // ends by timeout.
        if (koth.startedAt() != null && koth.elapsed().toSeconds() >= koth.captureSettings().eventDurationSeconds()
                && (deathmatchService == null || !deathmatchService.isRunning(koth))) {
            if (deathmatchService != null && deathmatchService.begin(koth)) {
                updateBossBar(koth);
                updateHologram(koth);
                return;
            }
            finishByTimeout(koth);
            return;
        }
        Map<UUID, ParticipantSnapshot> participants = koth.participants();
        // Below the minimum player count nothing is captured and the highlight is cleared, but
        // stored progress is left as it is.
        if (participants.size() < koth.captureSettings().minimumPlayers()) {
            koth.status(deathmatchService != null && deathmatchService.isRunning(koth) ? KothStatus.DEATHMATCH : KothStatus.ACTIVE);
            clearCaptureVisual(koth);
            updateBossBar(koth);
            updateHologram(koth);
            return;
        }
        // The zone is contested when more than one team id is inside, or when same-team sharing is
        // disabled and more than one player is inside. Example: two players of the same team with
        // allowSameTeamInside false are contested.
        Set<String> teams = new HashSet<>();
        for (ParticipantSnapshot snapshot : participants.values()) teams.add(snapshot.teamId());
        if (teams.size() > 1 || (!koth.captureSettings().allowSameTeamInside() && participants.size() > 1)) {
            contest(koth);
            clearCaptureVisual(koth);
            updateBossBar(koth);
            updateHologram(koth);
            return;
        }
        // The candidate is the participant whose snapshot has the oldest lastSeen. It is null only
        // when the map is empty, which passes the check above when minimumPlayers is 0 or less.
        ParticipantSnapshot candidate = participants.values().stream().min(Comparator.comparing(ParticipantSnapshot::lastSeen)).orElse(null);
        if (candidate == null) {
            koth.status(deathmatchService != null && deathmatchService.isRunning(koth) ? KothStatus.DEATHMATCH : KothStatus.ACTIVE);
            clearCaptureVisual(koth);
            updateBossBar(koth);
            updateHologram(koth);
            return;
        }
        // A capture start is needed when there is no capturer or the candidate does not match the
        // owner. If the start event is cancelled, progress does not advance this tick.
        boolean newOwner = koth.capturingPlayerId() == null || !ownerMatches(koth, candidate);
        if (newOwner && !beginCapture(koth, candidate)) {
            updateBossBar(koth);
            updateHologram(koth);
            return;
        }
        koth.status(KothStatus.CAPTURING);
        updateCaptureVisual(koth);
        // Example in time mode with a 10-tick interval: a previous value of 3.5 becomes 4.0, and
        // the Koth's seconds become 4. In points mode at 2 points per second, each tick adds 1.0.
        double previous = activeProgressAccumulator(koth, candidate);
        double current = previous + progressIncrement(koth);
        storeActiveProgress(koth, candidate, current);
        Bukkit.getPluginManager().callEvent(new KothCaptureProgressEvent(koth, candidate.playerId(), progressValue(koth)));
        // Earned points are computed from the floors of the previous and current values, so only
        // crossings of whole points are counted.
        int earnedCapturePoints = earnedCapturePoints(koth, previous, current);
        playerDataService.cached(candidate.playerId()).ifPresent(data -> {
            // The fraction carries between ticks. With a 10-tick interval: 0.5 adds nothing and
            // keeps 0.5; the next tick gives 1.0, adds 1 second and keeps 0. Nothing is recorded
            // when the player's data is not cached.
            double seconds = captureSecondFractions.merge(candidate.playerId(), captureIntervalTicks / 20.0D, Double::sum);
            captureSecondFractions.put(candidate.playerId(), seconds % 1);
            data.totalCaptureSeconds(data.totalCaptureSeconds() + (long) seconds);
            if (earnedCapturePoints > 0) data.recordCapturePoints(earnedCapturePoints);
            playerDataService.markDirty(candidate.playerId());
        });
        updateBossBar(koth);
        updateHologram(koth);
        // The win check uses the value just stored. The deathmatch service can turn off winning by
        // capture while a deathmatch is active.
        if (progressValue(koth) >= requiredProgress(koth) && (deathmatchService == null || deathmatchService.captureCompletionEnabled(koth))) win(koth, candidate);
    }

    /**
     * A cancelled contested event leaves status and progress untouched for this tick.
     */
    private void contest(Koth koth) {
        KothContestedEvent event = new KothContestedEvent(koth);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        boolean deathmatchRunning = deathmatchService != null && deathmatchService.isRunning(koth);
        // The webhook fires only on the change into CONTESTED, not on every contested tick, and
        // never while a deathmatch is running.
        if (webhookService != null && koth.status() != KothStatus.CONTESTED && !deathmatchRunning) webhookService.send("contested", null, PlaceholderContext.of(koth));
        koth.status(deathmatchRunning ? KothStatus.DEATHMATCH : KothStatus.CONTESTED);
        // RESET wipes the current owner's progress and clears the owner; DECAY subtracts one
        // interval's decay; any other behavior leaves progress as it is.
        ContestedBehavior behavior = koth.captureSettings().contestedBehavior();
        if (behavior == ContestedBehavior.RESET) {
            resetActiveProgress(koth);
            koth.clearCaptureOwner();
        }
        else if (behavior == ContestedBehavior.DECAY) decayActiveProgress(koth, progressDecay(koth));
    }

    /**
     * The cancellable start event runs first; the webhook and all state changes happen only after
     * it is allowed.
     */
    private boolean beginCapture(Koth koth, ParticipantSnapshot snapshot) {
        KothCaptureStartEvent event = new KothCaptureStartEvent(koth, snapshot.playerId(), snapshot.playerName(), snapshot.teamId(), snapshot.teamName());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        if (webhookService != null) {
            webhookService.send("capture-start", Bukkit.getPlayer(snapshot.playerId()), PlaceholderContext.builder().koth(koth)
                    .value("capture_player", snapshot.playerName()).value("capture_team", snapshot.teamName()).build());
        }
        // The owner change must be applied after this step, because resetActiveProgress and
        // scaleActiveProgress act on the previous owner's key. Example in time mode with DECAY: an
        // owner at 40 s is halved to 20 s, and the new owner continues from 20.
        if (koth.capturingPlayerId() != null && !ownerMatches(koth, snapshot)) {
            ProgressMode mode = koth.captureSettings().progressMode();
            if (mode == ProgressMode.RESET) {
                resetActiveProgress(koth);
            } else if (mode == ProgressMode.DECAY) {
                scaleActiveProgress(koth, 0.5D);
            }
        }
        koth.captureOwner(snapshot);
        // Points mode loads the new owner's own stored total, or 0. Time mode keeps the single
        // shared accumulator.
        loadOwnerProgress(koth, snapshot);
        playerDataService.cached(snapshot.playerId()).ifPresent(data -> {
            data.recordCaptureStarted();
            playerDataService.markDirty(snapshot.playerId());
        });
        return true;
    }

    /**
     * Order of steps: win event, webhook, announcement, winner rewards (only if the winner is
     * online), participation rewards, stats, history, and finally stopping the event. History is
     * saved before the stop, while participants and progress are still set.
     */
    private void win(Koth koth, ParticipantSnapshot winner) {
        Bukkit.getPluginManager().callEvent(new KothWinEvent(koth, winner.playerId(), winner.playerName(), winner.teamId(), winner.teamName()));
        Player player = Bukkit.getPlayer(winner.playerId());
        if (webhookService != null) {
            webhookService.send("victory", player, PlaceholderContext.builder().player(player).koth(koth)
                    .value("capture_player", winner.playerName()).value("capture_team", winner.teamName()).build());
        }
        announceWinner(koth, player, winner);
        if (player != null) {
            giveRewardGroups(player, koth, koth.rewardGroups(), "winner", 1);
        }
        giveParticipationRewards(koth, winner.playerId());
        playerDataService.cached(winner.playerId()).ifPresent(data -> {
            // Points mode grants no win points, since capture points were already recorded tick by
            // tick; otherwise the configured value is used, 10 by default.
            int winPoints = isPointsMode(koth) ? 0 : configManager.config().getInt("statistics.points-per-win", 10);
            data.recordWin(winPoints);
            playerDataService.markDirty(winner.playerId());
        });
        storageProvider.saveHistory(new KothHistoryEntry(0L, koth.id(), koth.displayName(), winner.playerId(), winner.playerName(),
                winner.teamId(), winner.teamName(), Instant.now(), koth.elapsed().toSeconds(), koth.participants().keySet().stream().toList(),
                progressValue(koth), koth.rewardGroups()));
        if (kothService != null) kothService.stop(koth.id(), KothStatus.FINISHED);
    }

    /**
     * The deathmatch is stopped before the ordinary timeout handling decides whether anyone wins.
     */
    private void finishDeathmatchByTimeout(Koth koth) {
        if (deathmatchService != null) deathmatchService.stop(koth);
        finishByTimeout(koth);
    }

    /**
     * Players whose deathmatch reconnect window has expired are removed under the disconnect reset
     * rule.
     */
    private void processExpiredDeathmatchReconnects(Koth koth) {
        if (deathmatchService == null) return;
        for (UUID playerId : deathmatchService.expiredReconnects(koth)) {
            if (koth.participants().containsKey(playerId)) {
                removeParticipant(koth, playerId, "deathmatch-reconnect-expired", koth.captureSettings().resetOnDisconnect());
            }
        }
    }

    /**
     * Positions are ranked once before the loop. The winner and offline players are skipped. A
     * participant missing from the ranking, such as a team member collapsed under a shared points
     * key, gets position 0.
     */
    private void giveParticipationRewards(Koth koth, UUID winnerId) {
        Map<UUID, Integer> positions = participantPositions(koth);
        for (ParticipantSnapshot snapshot : koth.participants().values()) {
            if (snapshot.playerId().equals(winnerId)) continue;
            Player participant = Bukkit.getPlayer(snapshot.playerId());
            if (participant == null) continue;
            giveRewardGroups(participant, koth, koth.participationRewardGroups(), "participation", positions.getOrDefault(snapshot.playerId(), 0));
        }
    }

    private void giveRewardGroups(Player player, Koth koth, List<String> rewardGroups, String fallbackGroup) {
        giveRewardGroups(player, koth, rewardGroups, fallbackGroup, 1);
    }

    /**
     * A null or empty list falls back to the single named group ("winner" or "participation");
     * blank group names are skipped.
     */
    private void giveRewardGroups(Player player, Koth koth, List<String> rewardGroups, String fallbackGroup, int position) {
        List<String> groups = rewardGroups == null || rewardGroups.isEmpty() ? List.of(fallbackGroup) : rewardGroups;
        for (String group : groups) {
            if (group == null || group.isBlank()) continue;
            rewardService.give(player, koth, group, position);
        }
    }

    /**
     * Positions are 1-based in ranking order; the limit covers every participant, with a minimum
     * of 1.
     */
    private Map<UUID, Integer> participantPositions(Koth koth) {
        List<KothParticipantScore> ranked = rankedParticipants(koth, Math.max(1, koth.participants().size()));
        Map<UUID, Integer> positions = new HashMap<>();
        for (int index = 0; index < ranked.size(); index++) {
            positions.put(ranked.get(index).participant().playerId(), index + 1);
        }
        return positions;
    }

    private void announceWinner(Koth koth, Player winnerPlayer, ParticipantSnapshot winner) {
        // Both the global announcements switch and the winner switch must be on.
        if (!configManager.config().getBoolean("announcements.enabled", true) || !configManager.config().getBoolean("announcements.winner", true)) return;
        PlaceholderContext context = PlaceholderContext.builder()
                .player(winnerPlayer)
                .koth(koth)
                .value("winner", winner.playerName())
                .value("winner_uuid", winner.playerId())
                .value("winner_team", winner.teamName())
                .value("capture_player", winner.playerName())
                .value("capture_team", winner.teamName())
                .build();
        String permission = configManager.config().getString("announcements.permission", "dorledex.player.notifications");
        for (Player player : Bukkit.getOnlinePlayers()) {
            // A blank or null permission sends the announcement to everyone online; each message
            // is sent on that player's own entity scheduler.
            if (permission != null && !permission.isBlank() && !player.hasPermission(permission)) continue;
            scheduler.runEntity(player, () -> textService.send(player, "lang:messages.announcement.winner", context));
        }
    }

    /**
     * Runs every capturing tick, so the fake armor is resent to all viewers each interval. When
     * the owner changed, the previous owner's real armor comes back only if no other koth still
     * highlights that player.
     */
    private void updateCaptureVisual(Koth koth) {
        UUID ownerId = koth.capturingPlayerId();
        if (!captureVisualsEnabled() || ownerId == null || koth.status() != KothStatus.CAPTURING) {
            clearCaptureVisual(koth);
            return;
        }
        UUID previous = highlightedOwners.get(koth.id());
        if (previous != null && !previous.equals(ownerId)) {
            restoreHighlightedOwner(koth.id(), previous);
        }
        Player target = Bukkit.getPlayer(ownerId);
        // An offline owner cannot be shown in armor, so the highlight entry is dropped instead.
        if (target == null) {
            clearCaptureVisual(koth);
            return;
        }
        highlightedOwners.put(koth.id(), ownerId);
        applyFakeArmor(target);
    }

    /**
     * Real armor is restored only when no other koth still highlights the same player.
     */
    private void clearCaptureVisual(Koth koth) {
        UUID ownerId = highlightedOwners.remove(koth.id());
        if (ownerId == null || highlightedOwners.containsValue(ownerId)) return;
        restorePlayerVisual(ownerId);
    }

    private void clearAllCaptureVisuals() {
        Set<UUID> owners = new HashSet<>(highlightedOwners.values());
        highlightedOwners.clear();
        for (UUID ownerId : owners) restorePlayerVisual(ownerId);
    }

    /**
     * The entry for the current koth is excluded because the caller is about to overwrite it with
     * the new owner.
     */
    private void restoreHighlightedOwner(String currentKothId, UUID ownerId) {
        if (ownerId == null) return;
        boolean stillHighlighted = highlightedOwners.entrySet().stream()
                .anyMatch(entry -> !entry.getKey().equals(currentKothId) && ownerId.equals(entry.getValue()));
        if (!stillHighlighted) restorePlayerVisual(ownerId);
    }

    /**
     * Both the global visuals switch and the armor switch must be on.
     */
    private boolean captureVisualsEnabled() {
        return configManager.config().getBoolean("capture-visuals.enabled", true)
                && configManager.config().getBoolean("capture-visuals.armor.enabled", true);
    }

    /**
     * Each viewer gets the change on its own entity scheduler; the target never sees their own
     * fake armor.
     */
    private void applyFakeArmor(Player target) {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.getUniqueId().equals(target.getUniqueId())) continue;
            scheduler.runEntity(viewer, () -> sendFakeArmor(viewer, target));
        }
    }

    private void restorePlayerVisual(UUID ownerId) {
        Player target = Bukkit.getPlayer(ownerId);
        if (target == null) return;
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.getUniqueId().equals(target.getUniqueId())) continue;
            scheduler.runEntity(viewer, () -> sendActualArmor(viewer, target));
        }
    }

    /**
     * Each slot has its own config switch; all four are on by default. The change is client-side
     * only and leaves the target's real inventory unchanged.
     */
    private void sendFakeArmor(Player viewer, Player target) {
        Color color = configuredArmorColor();
        if (configManager.config().getBoolean("capture-visuals.armor.helmet", true)) {
            sendEquipment(viewer, target, EquipmentSlot.HEAD, fakeLeatherArmor(Material.LEATHER_HELMET, color));
        }
        if (configManager.config().getBoolean("capture-visuals.armor.chestplate", true)) {
            sendEquipment(viewer, target, EquipmentSlot.CHEST, fakeLeatherArmor(Material.LEATHER_CHESTPLATE, color));
        }
        if (configManager.config().getBoolean("capture-visuals.armor.leggings", true)) {
            sendEquipment(viewer, target, EquipmentSlot.LEGS, fakeLeatherArmor(Material.LEATHER_LEGGINGS, color));
        }
        if (configManager.config().getBoolean("capture-visuals.armor.boots", true)) {
            sendEquipment(viewer, target, EquipmentSlot.FEET, fakeLeatherArmor(Material.LEATHER_BOOTS, color));
        }
    }

    /**
     * Empty slots are sent as AIR so that any fake piece shown there is replaced.
     */
    private void sendActualArmor(Player viewer, Player target) {
        PlayerInventory inventory = target.getInventory();
        sendEquipment(viewer, target, EquipmentSlot.HEAD, cleanItem(inventory.getHelmet()));
        sendEquipment(viewer, target, EquipmentSlot.CHEST, cleanItem(inventory.getChestplate()));
        sendEquipment(viewer, target, EquipmentSlot.LEGS, cleanItem(inventory.getLeggings()));
        sendEquipment(viewer, target, EquipmentSlot.FEET, cleanItem(inventory.getBoots()));
    }

    /**
     * A runtime failure for one viewer is ignored so the remaining slots and viewers are still
     * processed.
     */
    private void sendEquipment(Player viewer, Player target, EquipmentSlot slot, ItemStack item) {
        try {
            viewer.sendEquipmentChange(target, slot, item);
        } catch (RuntimeException ignored) {
        }
    }

    private ItemStack fakeLeatherArmor(Material material, Color color) {
        ItemStack item = new ItemStack(material);
        if (item.getItemMeta() instanceof LeatherArmorMeta meta) {
            meta.setColor(color);
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack cleanItem(ItemStack item) {
        return item == null || item.getType().isAir() ? new ItemStack(Material.AIR) : item.clone();
    }

    /**
     * Accepts "#RRGGBB", "0xRRGGBB", "r,g,b" with each part clamped to 0–255, or a color name in
     * English or Spanish. Example: "255,300,-5" becomes (255,255,0). Bad numbers, unknown names
     * and blank values all give LIME.
     */
    private Color configuredArmorColor() {
        String configured = configManager.config().getString("capture-visuals.armor.color", "GREEN");
        if (configured == null || configured.isBlank()) return Color.LIME;
        String value = configured.trim();
        try {
            if (value.startsWith("#") && value.length() == 7) return Color.fromRGB(Integer.parseInt(value.substring(1), 16));
            if (value.toLowerCase(Locale.ROOT).startsWith("0x") && value.length() == 8) return Color.fromRGB(Integer.parseInt(value.substring(2), 16));
            String[] rgb = value.split(",");
            if (rgb.length == 3) return Color.fromRGB(
                    clampColor(Integer.parseInt(rgb[0].trim())),
                    clampColor(Integer.parseInt(rgb[1].trim())),
                    clampColor(Integer.parseInt(rgb[2].trim()))
            );
        } catch (NumberFormatException ignored) {
            return Color.LIME;
        }
        // Names are upper-cased, and spaces and hyphens become underscores, so "dark green"
        // matches DARK_GREEN. Note that "GREEN" maps to LIME, while DARK_GREEN maps to
        // Color.GREEN.
        return switch (value.toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_')) {
            case "WHITE", "BLANCO" -> Color.WHITE;
            case "BLACK", "NEGRO" -> Color.BLACK;
            case "RED", "ROJO" -> Color.RED;
            case "YELLOW", "AMARILLO" -> Color.YELLOW;
            case "GREEN", "VERDE", "LIME", "LIMA" -> Color.LIME;
            case "DARK_GREEN", "VERDE_OSCURO" -> Color.GREEN;
            case "AQUA", "CYAN", "CIAN" -> Color.AQUA;
            case "BLUE", "AZUL" -> Color.BLUE;
            case "ORANGE", "NARANJA" -> Color.ORANGE;
            case "PURPLE", "MORADO", "PURPURA" -> Color.PURPLE;
            case "FUCHSIA", "PINK", "ROSA" -> Color.FUCHSIA;
            case "GRAY", "GREY", "GRIS" -> Color.GRAY;
            default -> Color.LIME;
        };
    }

    private int clampColor(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * The team is resolved again and the snapshot replaced, with a fresh lastSeen, on every call.
     * Participation is recorded only when put returns null, that is, on first entry.
     */
    private void addParticipant(Koth koth, Player player) {
        TeamIdentity team = teamRegistry.resolve(player);
        ParticipantSnapshot snapshot = new ParticipantSnapshot(player.getUniqueId(), player.getName(), team.id(), team.displayName(), Instant.now());
        ParticipantSnapshot previous = koth.participants().put(player.getUniqueId(), snapshot);
        if (previous == null) {
            playerDataService.requireCached(player).recordParticipation();
            playerDataService.markDirty(player.getUniqueId());
        }
    }

    /**
     * Removing a non-owner only drops the entry. When the owner leaves, either the reset flag or
     * RESET mode clears their progress. Otherwise, in points mode, only the Koth's shown points go
     * to 0 while the stored per-owner total stays, so that owner can resume later. The reset must
     * run before clearCaptureOwner because it reads the owner key.
     */
    private void removeParticipant(Koth koth, UUID playerId, String reason, boolean resetOwnerProgress) {
        koth.participants().remove(playerId);
        if (koth.capturingPlayerId() != null && koth.capturingPlayerId().equals(playerId)) {
            Bukkit.getPluginManager().callEvent(new KothCaptureCancelEvent(koth, playerId, reason));
            if (resetOwnerProgress || koth.captureSettings().progressMode() == ProgressMode.RESET) {
                resetActiveProgress(koth);
            } else if (isPointsMode(koth)) {
                koth.capturePoints(0);
            }
            clearCaptureVisual(koth);
            koth.clearCaptureOwner();
            koth.status(deathmatchService != null && deathmatchService.isRunning(koth) ? KothStatus.DEATHMATCH : KothStatus.ACTIVE);
        }
    }

    /**
     * PLAYER ownership compares player ids; the team-like types compare team ids, so any teammate
     * continues the same capture.
     */
    private boolean ownerMatches(Koth koth, ParticipantSnapshot snapshot) {
        return switch (koth.captureSettings().ownerType()) {
            case PLAYER -> snapshot.playerId().equals(koth.capturingPlayerId());
            case TEAM, CLAN, FACTION -> snapshot.teamId().equals(koth.capturingTeamId());
        };
    }

    /**
     * A player with the bypass permission or in spectator mode never captures; invisible players
     * are excluded only while capture.ignore-invisible is true, which is the default.
     */
    private boolean isValidCandidate(Player player) {
        if (player.hasPermission("dorledex.admin.bypass.capture")) return false;
        if (player.getGameMode() == GameMode.SPECTATOR) return false;
        return !configManager.config().getBoolean("capture.ignore-invisible", true) || !player.isInvisible();
    }

    /**
     * The region check runs on each player's own entity scheduler, because it reads the player's
     * location.
     */
    private void refreshOnlinePlayers(Koth koth) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            scheduler.runEntity(player, () -> {
                if (koth.region() != null && koth.region().contains(player.getLocation()) && isValidCandidate(player)) {
                    addParticipant(koth, player);
                }
            });
        }
    }

    /**
     * The color, overlay and title are read again on every update, so config changes apply to bars
     * that already exist.
     */
    private void updateBossBar(Koth koth) {
        if (!configManager.config().getBoolean("bossbar.enabled", true)) {
            hideBossBar(koth);
            return;
        }
        BossBar bar = bossBars.computeIfAbsent(koth.id(), ignored -> BossBar.bossBar(Component.empty(), 0.0F, configuredBossBarColor(), configuredBossBarOverlay()));
        bar.color(configuredBossBarColor());
        bar.overlay(configuredBossBarOverlay());
        bar.name(textService.component(Bukkit.getConsoleSender(), configManager.config().getString("bossbar.title", "<red><bold>KOTH:</bold> <white><koth_name> <gray>- <yellow><remaining_time>"), PlaceholderContext.of(koth)));
        // With progress display turned off, the bar stays full.
        float progress = configManager.config().getBoolean("bossbar.progress", true) ? bossBarProgress(koth) : 1.0F;
        bar.progress(progress);
        Set<UUID> previousViewers = bossBarViewers.computeIfAbsent(koth.id(), ignored -> ConcurrentHashMap.newKeySet());
        Set<UUID> currentViewers = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (shouldSeeBossBar(koth, player)) {
                currentViewers.add(player.getUniqueId());
                scheduler.runEntity(player, () -> player.showBossBar(bar));
            }
        }
        // Iterates over a copy, and hides the bar only from players shown it last time who no
        // longer qualify.
        for (UUID id : new HashSet<>(previousViewers)) {
            if (!currentViewers.contains(id)) {
                Player player = Bukkit.getPlayer(id);
                if (player != null) scheduler.runEntity(player, () -> player.hideBossBar(bar));
            }
        }
        previousViewers.clear();
        previousViewers.addAll(currentViewers);
    }

    private boolean shouldSeeBossBar(Koth koth, Player player) {
        if (player == null) return false;
        String permission = configManager.config().getString("bossbar.permission", "");
        if (permission != null && !permission.isBlank() && !player.hasPermission(permission)) return false;
        // Values other than ALL, WORLD or PARTICIPANT(S), including the default NEARBY, use the
        // range check.
        String visibility = configManager.config().getString("bossbar.visibility", "NEARBY").toUpperCase(Locale.ROOT);
        return switch (visibility) {
            case "ALL" -> true;
            case "WORLD" -> isSameKothWorld(koth, player);
            case "PARTICIPANTS", "PARTICIPANT" -> koth.participants().containsKey(player.getUniqueId());
            default -> isNearKoth(koth, player);
        };
    }

    private boolean isSameKothWorld(Koth koth, Player player) {
        Location center = koth.center() == null ? null : koth.center().toLocation();
        return center != null && center.getWorld() != null && player.getWorld().equals(center.getWorld());
    }

    /**
     * Standing inside the region always counts, whatever the range. A range of 0 or less means
     * anywhere in the koth's world. Example: 48 blocks is compared as a squared distance against
     * 2304.
     */
    private boolean isNearKoth(Koth koth, Player player) {
        Location playerLocation = player.getLocation();
        if (koth.region() != null && koth.region().contains(playerLocation)) return true;
        Location center = koth.center() == null ? null : koth.center().toLocation();
        if (center == null || center.getWorld() == null || !player.getWorld().equals(center.getWorld())) return false;
        double range = Math.max(0D, configManager.config().getDouble("bossbar.range-blocks", 48D));
        return range <= 0D || playerLocation.distanceSquared(center) <= range * range;
    }

    private BossBar.Color configuredBossBarColor() {
        String value = configManager.config().getString("bossbar.color", "RED");
        if (value == null || value.isBlank()) return BossBar.Color.RED;
        try {
            return BossBar.Color.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return BossBar.Color.RED;
        }
    }

    private BossBar.Overlay configuredBossBarOverlay() {
        String value = configManager.config().getString("bossbar.overlay", "PROGRESS");
        if (value == null || value.isBlank()) return BossBar.Overlay.PROGRESS;
        try {
            return BossBar.Overlay.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return BossBar.Overlay.PROGRESS;
        }
    }

    private void hideBossBar(Koth koth) {
        BossBar bar = bossBars.remove(koth.id());
        bossBarViewers.remove(koth.id());
        if (bar == null) return;
        for (Player player : Bukkit.getOnlinePlayers()) scheduler.runEntity(player, () -> player.hideBossBar(bar));
    }

    private void updateHologram(Koth koth) {
        if (hologramService != null) hologramService.update(koth);
    }

    /**
     * CAPTURE modes show capture percentage. Otherwise the bar shows the fraction of time
     * remaining: a 300 s duration with 60 s elapsed gives 0.8. The duration is clamped to at least
     * 1 to avoid dividing by zero.
     */
    private float bossBarProgress(Koth koth) {
        String mode = configManager.config().getString("bossbar.progress-mode", "TIME").toUpperCase(Locale.ROOT);
        if ("CAPTURE".equals(mode) || "CAPTURE_PROGRESS".equals(mode)) {
            return (float) Math.max(0D, Math.min(1D, koth.progressPercentage() / 100D));
        }
        long elapsed = Math.max(0L, koth.elapsed().toSeconds());
        int duration = Math.max(1, koth.captureSettings().eventDurationSeconds());
        double remaining = Math.max(0D, duration - elapsed);
        return (float) Math.max(0D, Math.min(1D, remaining / duration));
    }

    /**
     * Identity comparison, so a koth reloaded under the same id counts as a different instance.
     */
    private boolean isRegisteredRuntime(Koth koth) {
        return kothManager.find(koth.id()).filter(registered -> registered == koth).isPresent();
    }

    /**
     * The top-ranked participant wins only when awarding on timeout is enabled and their progress
     * is above 0; otherwise the event stops with no winner.
     */
    private void finishByTimeout(Koth koth) {
        if (koth.captureSettings().awardHighestProgressOnTimeout()) {
            KothParticipantScore winner = rankedParticipants(koth, 1).stream().findFirst().orElse(null);
            if (winner != null && winner.progress() > 0) {
                setProgress(koth, winner.progress());
                koth.captureOwner(winner.participant());
                win(koth, winner.participant());
                return;
            }
        }
        if (kothService != null) kothService.stop(koth.id(), KothStatus.FINISHED);
    }

    private int progressValue(Koth koth) { return koth.progressValue(); }

    private int requiredProgress(Koth koth) { return koth.requiredProgress(); }

    /**
     * Time mode adds the interval's seconds; points mode scales the same seconds by
     * pointsPerSecond.
     */
    private double progressIncrement(Koth koth) {
        double seconds = captureIntervalTicks / 20.0D;
        if (koth.captureSettings().mode() == CaptureMode.POINTS) return koth.captureSettings().pointsPerSecond() * seconds;
        return seconds;
    }

    private double progressDecay(Koth koth) {
        double seconds = captureIntervalTicks / 20.0D;
        if (koth.captureSettings().mode() == CaptureMode.POINTS) return koth.captureSettings().pointsDecayPerSecond() * seconds;
        return seconds;
    }

    /**
     * Example: going from 2.8 to 3.3 earns 1 point, and going from 3.3 to 3.9 earns 0.
     */
    private int earnedCapturePoints(Koth koth, double previous, double current) {
        if (!isPointsMode(koth)) return 0;
        return Math.max(0, (int) Math.floor(current) - (int) Math.floor(previous));
    }

    /**
     * Floors the value and writes it to whichever Koth field the current mode displays.
     */
    private void setProgress(Koth koth, double value) {
        int progress = (int) Math.floor(value);
        if (koth.captureSettings().mode() == CaptureMode.POINTS) koth.capturePoints(progress);
        else koth.progressSeconds(progress);
    }

    private boolean isPointsMode(Koth koth) {
        return koth.captureSettings().mode() == CaptureMode.POINTS;
    }

    /**
     * When nothing has been stored yet, falls back to the Koth's current value.
     */
    private double activeProgressAccumulator(Koth koth, ParticipantSnapshot snapshot) {
        if (!isPointsMode(koth)) {
            return progressAccumulators.getOrDefault(koth.id(), (double) progressValue(koth));
        }
        String key = ownerKey(koth, snapshot);
        return pointProgress(koth).getOrDefault(key, (double) koth.capturePoints());
    }

    /**
     * Values below 0 are clamped. In points mode both the owner's total and snapshot are kept so
     * the owner stays in the ranking after leaving.
     */
    private void storeActiveProgress(Koth koth, ParticipantSnapshot snapshot, double value) {
        double safeValue = Math.max(0D, value);
        if (isPointsMode(koth)) {
            String key = ownerKey(koth, snapshot);
            if (!key.isBlank()) {
                pointProgress(koth).put(key, safeValue);
                pointProgressSnapshots(koth).put(key, snapshot);
            }
            setProgress(koth, safeValue);
            return;
        }
        progressAccumulators.put(koth.id(), safeValue);
        setProgress(koth, safeValue);
    }

    /**
     * Used when a new owner starts: points mode reads only that owner's stored total, defaulting
     * to 0.
     */
    private void loadOwnerProgress(Koth koth, ParticipantSnapshot snapshot) {
        if (!isPointsMode(koth)) {
            setProgress(koth, progressAccumulators.getOrDefault(koth.id(), (double) progressValue(koth)));
            return;
        }
        String key = ownerKey(koth, snapshot);
        setProgress(koth, pointProgress(koth).getOrDefault(key, 0D));
    }

    /**
     * Clears only the current owner's entry; other owners' stored points stay.
     */
    private void resetActiveProgress(Koth koth) {
        if (isPointsMode(koth)) {
            String key = captureOwnerKey(koth);
            if (!key.isBlank()) {
                pointProgress(koth).remove(key);
                pointProgressSnapshots(koth).remove(key);
            }
            koth.capturePoints(0);
            return;
        }
        progressAccumulators.put(koth.id(), 0D);
        koth.progressSeconds(0);
    }

    /**
     * Example: 1 point per second of decay with a 10-tick interval removes 0.5 per tick, so 3.2
     * becomes 2.7. Reaching 0 deletes the key and snapshot, and that owner drops out of the
     * ranking.
     */
    private void decayActiveProgress(Koth koth, double decay) {
        if (isPointsMode(koth)) {
            String key = captureOwnerKey(koth);
            double current = key.isBlank() ? koth.capturePoints() : pointProgress(koth).getOrDefault(key, (double) koth.capturePoints());
            double next = Math.max(0D, current - decay);
            if (!key.isBlank()) {
                if (next <= 0D) {
                    pointProgress(koth).remove(key);
                    pointProgressSnapshots(koth).remove(key);
                } else {
                    pointProgress(koth).put(key, next);
                }
            }
            setProgress(koth, next);
            return;
        }
        double current = Math.max(0D, progressAccumulators.getOrDefault(koth.id(), (double) progressValue(koth)) - decay);
        progressAccumulators.put(koth.id(), current);
        setProgress(koth, current);
    }

    /**
     * Same handling as decay, but multiplies instead; beginCapture uses 0.5 to halve the previous
     * owner's progress.
     */
    private void scaleActiveProgress(Koth koth, double multiplier) {
        if (isPointsMode(koth)) {
            String key = captureOwnerKey(koth);
            double current = key.isBlank() ? koth.capturePoints() : pointProgress(koth).getOrDefault(key, (double) koth.capturePoints());
            double next = Math.max(0D, current * multiplier);
            if (!key.isBlank()) {
                if (next <= 0D) {
                    pointProgress(koth).remove(key);
                    pointProgressSnapshots(koth).remove(key);
                } else {
                    pointProgress(koth).put(key, next);
                }
            }
            setProgress(koth, next);
            return;
        }
        double current = Math.max(0D, progressAccumulators.getOrDefault(koth.id(), (double) progressValue(koth)) * multiplier);
        progressAccumulators.put(koth.id(), current);
        setProgress(koth, current);
    }

    private Map<String, Double> pointProgress(Koth koth) {
        return pointProgressAccumulators.computeIfAbsent(koth.id(), ignored -> new ConcurrentHashMap<>());
    }

    private Map<String, ParticipantSnapshot> pointProgressSnapshots(Koth koth) {
        return pointProgressSnapshots.computeIfAbsent(koth.id(), ignored -> new ConcurrentHashMap<>());
    }

    /**
     * In points mode the owner's score is the larger of the stored total and the Koth's shown
     * points, floored.
     */
    private int participantProgress(Koth koth, ParticipantSnapshot snapshot) {
        if (snapshot == null) return 0;
        if (!isPointsMode(koth)) return ownerMatches(koth, snapshot) ? koth.progressSeconds() : 0;
        Map<String, Double> progress = pointProgressAccumulators.get(koth.id());
        double value = progress == null ? 0D : progress.getOrDefault(ownerKey(koth, snapshot), 0D);
        if (ownerMatches(koth, snapshot)) value = Math.max(value, koth.capturePoints());
        return Math.max(0, (int) Math.floor(value));
    }

    /**
     * A team owner with no team id falls back to the player's UUID, so a teamless player counts as
     * an owner of their own.
     */
    private String captureOwnerKey(Koth koth) {
        if (koth.capturingPlayerId() == null) return "";
        return switch (koth.captureSettings().ownerType()) {
            case PLAYER -> "player:" + koth.capturingPlayerId();
            case TEAM, CLAN, FACTION -> "team:" + ownerTeamId(koth.capturingTeamId(), koth.capturingPlayerId().toString());
        };
    }

    /**
     * Builds the same key format from a snapshot, so an owner's stored entry and the current
     * owner's key match.
     */
    private String ownerKey(Koth koth, ParticipantSnapshot snapshot) {
        if (snapshot == null) return "";
        return switch (koth.captureSettings().ownerType()) {
            case PLAYER -> "player:" + snapshot.playerId();
            case TEAM, CLAN, FACTION -> "team:" + ownerTeamId(snapshot.teamId(), snapshot.playerId().toString());
        };
    }

    private String ownerTeamId(String teamId, String fallback) {
        return teamId == null || teamId.isBlank() ? fallback : teamId;
    }

    /**
     * Score is floored whole progress: seconds in time mode, points in points mode.
     */
    public record KothParticipantScore(ParticipantSnapshot participant, int progress) {
    }
}
