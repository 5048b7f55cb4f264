/*
 * Exposes KOTH lookup, control, player statistics and extension registration as one facade by
 * delegating to the injected managers and services. Reads of a single KOTH go through KothManager
 * lookups, while start, stop, pause, resume, reset and the running check go through KothService.
 * Snapshots pair a Koth with the running flag KothService reports at that moment. Per-id accessors
 * return fixed defaults (INACTIVE, an empty string, zero or an empty list) when the id is unknown.
 * The registration methods reject a null handler before handing it to the relevant registry.
 */
package com.dorledex.api;

import com.dorledex.koth.KothManager;
import com.dorledex.model.Koth;
import com.dorledex.model.KothStatus;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.placeholder.PlaceholderRegistry;
import com.dorledex.placeholder.PlaceholderService;
import com.dorledex.reward.RewardAction;
import com.dorledex.reward.RewardService;
import com.dorledex.service.KothService;
import com.dorledex.service.PlayerDataService;
import com.dorledex.team.TeamProvider;
import com.dorledex.team.TeamRegistry;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

public final class DefaultDorleDexAPI implements DorleDexAPI {
    /**
     * Reported unchanged by apiVersion.
     */
    private static final String API_VERSION = "1.0";

    private final KothManager kothManager;
    private final KothService kothService;
    private final PlayerDataService playerDataService;
    private final TeamRegistry teamRegistry;
    private final RewardService rewardService;
    private final PlaceholderService placeholderService;

    /**
     * Dependencies are stored without null checks, so a null one only fails with a
     * NullPointerException when a method first uses it.
     */
    public DefaultDorleDexAPI(KothManager kothManager, KothService kothService, PlayerDataService playerDataService, TeamRegistry teamRegistry, RewardService rewardService, PlaceholderService placeholderService) {
        this.kothManager = kothManager;
        this.kothService = kothService;
        this.playerDataService = playerDataService;
        this.teamRegistry = teamRegistry;
        this.rewardService = rewardService;
        this.placeholderService = placeholderService;
    }

    @Override
    public String apiVersion() {
        return API_VERSION;
    }

    @Override
    public Optional<Koth> getKoth(String id) {
        return this.kothManager.find(id);
    }

    @Override
    public Collection<Koth> getKoths() {
        return this.kothManager.all();
    }

    @Override
    public Optional<KothSnapshot> getKothSnapshot(String id) {
        // An unknown id gives an empty Optional rather than a snapshot.
        return this.getKoth(id).map(this::snapshot);
    }

    @Override
    public Collection<KothSnapshot> getKothSnapshots() {
        // Stream.toList returns an unmodifiable list, so callers cannot add or remove snapshots.
        return this.kothManager.all().stream().map(this::snapshot).toList();
    }

    @Override
    public Collection<KothSnapshot> activeKoths() {
        // The active set comes from KothService, not from the manager's full list.
        return this.kothService.activeKoths().stream().map(this::snapshot).toList();
    }

    @Override
    public Collection<String> kothIds() {
        return this.kothManager.ids();
    }

    @Override
    public boolean exists(String id) {
        return this.kothManager.find(id).isPresent();
    }

    @Override
    public boolean startKoth(String id) {
        return this.kothService.start(id);
    }

    @Override
    public boolean stopKoth(String id) {
        // Stopping always records STOPPED as the resulting status.
        return this.kothService.stop(id, KothStatus.STOPPED);
    }

    @Override
    public boolean pauseKoth(String id) {
        return this.kothService.pause(id);
    }

    @Override
    public boolean resumeKoth(String id) {
        return this.kothService.resume(id);
    }

    @Override
    public boolean resetKoth(String id) {
        return this.kothService.reset(id);
    }

    @Override
    public KothStatus status(String id) {
        // An unknown id also reports INACTIVE, so call exists to tell a missing KOTH apart from an
        // inactive one.
        return this.getKoth(id).map(Koth::status).orElse(KothStatus.INACTIVE);
    }

    @Override
    public boolean isRunning(String id) {
        // Unknown ids count as not running.
        return this.getKoth(id).map(this.kothService::isRunning).orElse(false);
    }

    @Override
    public String capturingPlayer(String id) {
        // An empty string stands for an unknown id.
        return this.getKoth(id).map(Koth::capturingPlayerName).orElse("");
    }

    @Override
    public Optional<UUID> capturingPlayerId(String id) {
        // Optional.map turns a null capturer id into an empty Optional, so a missing KOTH and a
        // KOTH with no capturer look the same.
        return this.getKoth(id).map(Koth::capturingPlayerId);
    }

    @Override
    public String capturingTeam(String id) {
        return this.getKoth(id).map(Koth::capturingTeamName).orElse("");
    }

    @Override
    public int progress(String id) {
        // Progress falls back to 0 for an unknown id, as do requiredProgress and
        // progressPercentage below.
        return this.getKoth(id).map(Koth::progressValue).orElse(0);
    }

    @Override
    public int requiredProgress(String id) {
        return this.getKoth(id).map(Koth::requiredProgress).orElse(0);
    }

    @Override
    public double progressPercentage(String id) {
        return this.getKoth(id).map(Koth::progressPercentage).orElse(0.0D);
    }

    @Override
    public String progressUnit(String id) {
        return this.getKoth(id).map(Koth::progressUnit).orElse("");
    }

    @Override
    public Collection<UUID> participants(String id) {
        // List.copyOf takes an unmodifiable copy of the participant keys, so later changes to the
        // map do not show in the returned list.
        return this.getKoth(id).map(koth -> List.copyOf(koth.participants().keySet())).orElse(List.of());
    }

    @Override
    public Optional<PlayerStatsSnapshot> cachedPlayerStats(UUID playerId) {
        // A null id returns empty before the data service is consulted.
        if (playerId == null) {
            return Optional.empty();
        }
        return this.playerDataService.cached(playerId).map(PlayerStatsSnapshot::from);
    }

    @Override
    public List<PlayerStatsSnapshot> leaderboardByPoints(int limit) {
        // The limit is passed through unchecked, and each entry is converted to a snapshot.
        return this.playerDataService.leaderboardByPoints(limit).stream().map(PlayerStatsSnapshot::from).toList();
    }

    @Override
    public List<PlayerStatsSnapshot> leaderboardByWins(int limit) {
        return this.playerDataService.leaderboardByWins(limit).stream().map(PlayerStatsSnapshot::from).toList();
    }

    @Override
    public void registerTeamProvider(TeamProvider provider) {
        this.teamRegistry.register(Objects.requireNonNull(provider, "provider"));
    }

    @Override
    public void registerRewardAction(String key, RewardAction action) {
        // Only the action is null-checked here; the key goes to the reward service as given.
        this.rewardService.register(key, Objects.requireNonNull(action, "action"));
    }

    @Override
    public void registerPlaceholder(String key, Function<PlaceholderContext, String> resolver) {
        // Registers into the same registry that placeholderRegistry returns.
        this.placeholderService.registry().register(key, Objects.requireNonNull(resolver, "resolver"));
    }

    @Override
    public PlaceholderRegistry placeholderRegistry() {
        return this.placeholderService.registry();
    }

    private KothSnapshot snapshot(Koth koth) {
        // The running flag is read when each snapshot is built, so it can go stale afterwards.
        return KothSnapshot.from(koth, this.kothService.isRunning(koth));
    }
}
