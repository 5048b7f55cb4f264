/*
 * Holds one KOTH's configuration (region, center, capture settings, icon, reward groups,
 * schedules) together with its live match state, and converts the configuration to and from a
 * Bukkit ConfigurationSection. fromSection reads the same keys that write emits, filling defaults
 * for anything missing. start, stop and resetRuntime each zero both progress counters, clear the
 * capture owner and empty the participant map; they differ only in the status and timestamps they
 * leave. Runtime fields are volatile and participants is a ConcurrentHashMap, so other threads can
 * read them, while the configuration fields and lists are plain. The progress setters clamp
 * against the current capture settings, so set those first.
 */
package com.dorledex.model;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;

public final class Koth {
    private final String id;
    private String displayName;
    private boolean enabled;
    private CuboidRegion region;
    private WorldPosition center;
    private CaptureSettings captureSettings;
    private KothIcon icon;
    private final List<String> rewardGroups;
    private final List<String> participationRewardGroups;
    private final List<ScheduleDefinition> schedules;
    /**
     * Keyed by player UUID and emptied by start, stop and resetRuntime. participants() hands out
     * this live map itself, so callers add and remove entries directly.
     */
    private final Map<UUID, ParticipantSnapshot> participants = new ConcurrentHashMap<>();

    /**
     * Each field is volatile on its own, which makes every single read or write visible across
     * threads. A group of updates, such as the four owner fields in captureOwner, is not applied
     * atomically.
     */
    private volatile KothStatus status = KothStatus.INACTIVE;
    private volatile UUID capturingPlayerId;
    private volatile String capturingPlayerName = "";
    private volatile String capturingTeamId = "";
    private volatile String capturingTeamName = "";
    private volatile int progressSeconds;
    private volatile int capturePoints;
    private volatile Instant startedAt;
    private volatile Instant endedAt;
    private volatile boolean paused;

    public Koth(String id, String displayName, boolean enabled, CuboidRegion region, WorldPosition center,
                CaptureSettings captureSettings, KothIcon icon, List<String> rewardGroups,
                List<String> participationRewardGroups, List<ScheduleDefinition> schedules) {
        // The id is validated and lowercased here. The display-name fallback on the next line
        // still uses the parameter, so Koth("Arena_1", null, ...) gets id "arena_1" and display
        // name "Arena_1".
        this.id = validateId(id);
        this.displayName = displayName == null || displayName.isBlank() ? id : displayName;
        this.enabled = enabled;
        this.region = region;
        this.center = center;
        this.captureSettings = captureSettings == null ? CaptureSettings.defaults() : captureSettings;
        this.icon = icon == null ? KothIcon.defaults() : icon;
        // A null list falls back to a single default group, but an empty list is copied as-is and
        // stays empty. This differs from the setters, which route through replaceGroups.
        this.rewardGroups = new ArrayList<>(rewardGroups == null ? List.of("winner") : rewardGroups);
        this.participationRewardGroups = new ArrayList<>(
                participationRewardGroups == null ? List.of("participation") : participationRewardGroups
        );
        this.schedules = new ArrayList<>(schedules == null ? List.of() : schedules);
    }

    /**
     * The result is enabled, has no region or center, uses default capture settings and icon, and
     * starts with no schedules.
     */
    public static Koth createEmpty(String id) {
        return new Koth(id, id, true, null, null, CaptureSettings.defaults(), KothIcon.defaults(), List.of("winner"),
                List.of("participation"), List.of());
    }

    public static Koth fromSection(String id, ConfigurationSection section, CaptureSettings globalCapture) {
        String name = section.getString("name", id);
        // The "enabled" key takes precedence; the "enable" key is consulted only when "enabled" is
        // absent. Both default to true.
        boolean enabled = section.contains("enabled") ? section.getBoolean("enabled", true) : section.getBoolean("enable", true);
        CuboidRegion region = CuboidRegion.fromSection(section.getConfigurationSection("region"));
        WorldPosition center = WorldPosition.fromSection(section.getConfigurationSection("center"));
        CaptureSettings capture = CaptureSettings.fromSection(section.getConfigurationSection("capture"), globalCapture);
        KothIcon icon = KothIcon.fromSection(section.getConfigurationSection("icon"));
        // Bukkit returns an empty list for a missing key, so a missing list and an empty list both
        // fall back to the single default group.
        List<String> rewards = section.getStringList("rewards");
        if (rewards.isEmpty()) {
            rewards = List.of("winner");
        }
        List<String> participationRewards = section.getStringList("participation-rewards");
        if (participationRewards.isEmpty()) {
            participationRewards = List.of("participation");
        }
        List<ScheduleDefinition> schedules = new ArrayList<>();
        ConfigurationSection scheduleRoot = section.getConfigurationSection("schedule");
        if (scheduleRoot != null) {
            boolean scheduleEnabled = scheduleRoot.getBoolean("enabled", false);
            // Each announcement map's "seconds-before" value is stringified and parsed; a missing
            // key becomes "0", and unparsable text also becomes 0. Non-positive values are then
            // dropped, so [{seconds-before: 60}, {seconds-before: "x"}] yields [60].
            List<Integer> announcements = scheduleRoot.getMapList("announcements").stream()
                    .map(announcement -> Objects.toString(announcement.get("seconds-before"), "0"))
                    .map(value -> {
                        try {
                            return Integer.parseInt(value);
                        } catch (NumberFormatException ignored) {
                            return 0;
                        }
                    })
                    .filter(value -> value > 0)
                    .toList();
            // Each "times" entry is a plain map, so it is copied into a temporary child section
            // that ScheduleDefinition.fromSection can read by key. The child is removed after each
            // entry, so the next entry starts from an empty section and nothing is left behind in
            // the caller's section.
            for (Map<?, ?> map : scheduleRoot.getMapList("times")) {
                ConfigurationSection synthetic = section.createSection("__schedule_tmp__");
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    synthetic.set(String.valueOf(entry.getKey()), entry.getValue());
                }
                // The shared announcement list and the schedule-level enabled flag act as defaults
                // for any entry that lacks its own "announcements" or "enabled" key.
                schedules.add(ScheduleDefinition.fromSection(synthetic, announcements, scheduleEnabled));
                section.set("__schedule_tmp__", null);
            }
        }
        return new Koth(id, name, enabled, region, center, capture, icon, rewards, participationRewards, schedules);
    }

    /**
     * Always writes "enabled", never the alternative "enable" key. Region and center are written
     * only when their own fields are set, so a center derived by center() from the region is not
     * persisted.
     */
    public void write(ConfigurationSection section) {
        section.set("enabled", enabled);
        section.set("name", displayName);
        if (region != null) {
            region.write(section.createSection("region"));
        }
        if (center != null) {
            center.write(section.createSection("center"));
        }
        captureSettings.write(section.createSection("capture"));
        icon.write(section.createSection("icon"));
        section.set("rewards", rewardGroups);
        section.set("participation-rewards", participationRewardGroups);
        writeSchedule(section.createSection("schedule"));
    }

    private void writeSchedule(ConfigurationSection section) {
        // The top-level flag is true when at least one schedule is enabled; with no schedules it
        // is false.
        section.set("enabled", schedules.stream().anyMatch(ScheduleDefinition::enabled));
        // The shared announcement list comes from the first schedule that has a non-empty list, or
        // [300, 60, 30, 10] when none does. When the section is read back, entries without their
        // own list take this shared one.
        List<Integer> announcements = schedules.stream()
                .filter(schedule -> !schedule.announcements().isEmpty())
                .findFirst()
                .map(ScheduleDefinition::announcements)
                .orElse(List.of(300, 60, 30, 10));
        section.set("announcements", announcements.stream().map(seconds -> {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("seconds-before", seconds);
            return map;
        }).toList());
        List<Map<String, Object>> times = new ArrayList<>();
        if (schedules.isEmpty()) {
            section.set("times", times);
            return;
        }
        for (ScheduleDefinition schedule : schedules) {
            Map<String, Object> map = new LinkedHashMap<>();
            // Days, time, interval and timezone are written only when set, while enabled, repeat
            // and auto-start are always written. A per-entry announcement list is written only
            // when it differs from the shared list: with lists [60] and [30], the shared list is
            // [60], so only the second entry gets its own "announcements".
            if (!schedule.days().isEmpty()) {
                map.put("days", schedule.days().stream().map(Enum::name).toList());
            }
            if (schedule.time() != null) {
                map.put("time", schedule.time().toString());
            }
            if (schedule.intervalMinutes() > 0) {
                map.put("interval-minutes", schedule.intervalMinutes());
            }
            map.put("enabled", schedule.enabled());
            if (schedule.timezone() != null && !schedule.timezone().isBlank()) {
                map.put("timezone", schedule.timezone());
            }
            map.put("repeat", schedule.repeat());
            map.put("auto-start", schedule.autoStart());
            if (!schedule.announcements().isEmpty() && !schedule.announcements().equals(announcements)) {
                map.put("announcements", schedule.announcements());
            }
            times.add(map);
        }
        section.set("times", times);
    }

    /**
     * Records the start time and clears endedAt, so elapsed() counts up from now.
     */
    public void start() {
        status = KothStatus.ACTIVE;
        startedAt = Instant.now();
        endedAt = null;
        paused = false;
        progressSeconds = 0;
        capturePoints = 0;
        clearCaptureOwner();
        participants.clear();
    }

    /**
     * A null final status becomes FINISHED. startedAt is kept, so elapsed() afterwards measures
     * from start to end.
     */
    public void stop(KothStatus finalStatus) {
        status = finalStatus == null ? KothStatus.FINISHED : finalStatus;
        endedAt = Instant.now();
        paused = false;
        progressSeconds = 0;
        capturePoints = 0;
        participants.clear();
        clearCaptureOwner();
    }

    /**
     * Unlike stop, this clears both timestamps, so elapsed() returns zero.
     */
    public void resetRuntime() {
        status = KothStatus.INACTIVE;
        startedAt = null;
        endedAt = null;
        paused = false;
        progressSeconds = 0;
        capturePoints = 0;
        participants.clear();
        clearCaptureOwner();
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Here the fallback reads the field, which holds the lowercased id, unlike the constructor,
     * which keeps the id's original casing.
     */
    public void displayName(String displayName) {
        this.displayName = displayName == null || displayName.isBlank() ? id : displayName;
    }

    public boolean enabled() {
        return enabled;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    public CuboidRegion region() {
        return region;
    }

    public void region(CuboidRegion region) {
        this.region = region;
    }

    public WorldPosition center() {
        // Falls back to the region's center only when no explicit center is set; with neither a
        // center nor a region it returns null.
        return center == null && region != null ? region.center() : center;
    }

    public void center(WorldPosition center) {
        this.center = center;
    }

    public CaptureSettings captureSettings() {
        return captureSettings;
    }

    public void captureSettings(CaptureSettings captureSettings) {
        this.captureSettings = captureSettings == null ? CaptureSettings.defaults() : captureSettings;
    }

    public KothIcon icon() {
        return icon;
    }

    public void icon(KothIcon icon) {
        this.icon = icon == null ? KothIcon.defaults() : icon;
    }

    /**
     * These are read-only views of the internal lists, so they reflect later changes made through
     * the setters.
     */
    public List<String> rewardGroups() {
        return Collections.unmodifiableList(rewardGroups);
    }

    public void rewardGroups(List<String> groups) {
        replaceGroups(rewardGroups, groups, "winner");
    }

    public List<String> participationRewardGroups() {
        return Collections.unmodifiableList(participationRewardGroups);
    }

    public void participationRewardGroups(List<String> groups) {
        replaceGroups(participationRewardGroups, groups, "participation");
    }

    public List<ScheduleDefinition> schedules() {
        return Collections.unmodifiableList(schedules);
    }

    /**
     * A null argument just clears the list, and null entries in the argument are skipped.
     */
    public void schedules(List<ScheduleDefinition> definitions) {
        this.schedules.clear();
        if (definitions != null) {
            definitions.stream().filter(Objects::nonNull).forEach(this.schedules::add);
        }
    }

    public void addSchedule(ScheduleDefinition definition) {
        if (definition != null) {
            this.schedules.add(definition);
        }
    }

    /**
     * Returns false and leaves the list untouched for an out-of-range index or a null definition.
     */
    public boolean updateSchedule(int index, ScheduleDefinition definition) {
        if (index < 0 || index >= this.schedules.size() || definition == null) {
            return false;
        }
        this.schedules.set(index, definition);
        return true;
    }

    public boolean removeSchedule(int index) {
        if (index < 0 || index >= this.schedules.size()) {
            return false;
        }
        this.schedules.remove(index);
        return true;
    }

    public Map<UUID, ParticipantSnapshot> participants() {
        return participants;
    }

    public KothStatus status() {
        return status;
    }

    /**
     * Sets the status directly without touching the paused flag. paused(boolean) is the path that
     * keeps the two consistent.
     */
    public void status(KothStatus status) {
        this.status = status;
    }

    public UUID capturingPlayerId() {
        return capturingPlayerId;
    }

    /**
     * These getters substitute "" because captureOwner copies whatever the snapshot holds, which
     * may be null.
     */
    public String capturingPlayerName() {
        return capturingPlayerName == null ? "" : capturingPlayerName;
    }

    public String capturingTeamId() {
        return capturingTeamId == null ? "" : capturingTeamId;
    }

    public String capturingTeamName() {
        return capturingTeamName == null ? "" : capturingTeamName;
    }

    /**
     * Requires a non-null snapshot. Only the four identity fields are copied; lastSeen is not
     * kept.
     */
    public void captureOwner(ParticipantSnapshot snapshot) {
        this.capturingPlayerId = snapshot.playerId();
        this.capturingPlayerName = snapshot.playerName();
        this.capturingTeamId = snapshot.teamId();
        this.capturingTeamName = snapshot.teamName();
    }

    public void clearCaptureOwner() {
        this.capturingPlayerId = null;
        this.capturingPlayerName = "";
        this.capturingTeamId = "";
        this.capturingTeamName = "";
    }

    public int progressSeconds() {
        return progressSeconds;
    }

    public void progressSeconds(int progressSeconds) {
        // Clamps to the range 0 to requiredSeconds: with 120 required, 150 stores 120 and -5
        // stores 0. The clamp uses the settings at call time, so a later change to the capture
        // settings does not re-clamp a value already stored.
        this.progressSeconds = Math.max(0, Math.min(captureSettings.requiredSeconds(), progressSeconds));
    }

    public int capturePoints() {
        return capturePoints;
    }

    /**
     * Same clamp against requiredPoints, e.g. 0 to 50 when 50 points are required.
     */
    public void capturePoints(int capturePoints) {
        this.capturePoints = Math.max(0, Math.min(captureSettings.requiredPoints(), capturePoints));
    }

    /**
     * Only POINTS mode reads the point counter; every other capture mode reads the seconds
     * counter.
     */
    public int progressValue() {
        return captureSettings.mode() == CaptureMode.POINTS ? capturePoints : progressSeconds;
    }

    public int requiredProgress() {
        return captureSettings.mode() == CaptureMode.POINTS ? captureSettings.requiredPoints() : captureSettings.requiredSeconds();
    }

    public String progressUnit() {
        return captureSettings.mode() == CaptureMode.POINTS ? "points" : "seconds";
    }

    /**
     * Returns 0 when the requirement is zero or negative, which avoids dividing by zero. Otherwise
     * the result is capped at 100: 45 of 120 seconds gives 37.5.
     */
    public double progressPercentage() {
        int required = requiredProgress();
        if (required <= 0) {
            return 0D;
        }
        return Math.min(100D, progressValue() * 100D / required);
    }

    public Instant startedAt() {
        return startedAt;
    }

    public Instant endedAt() {
        return endedAt;
    }

    public boolean paused() {
        return paused;
    }

    /**
     * Switches between PAUSED and ACTIVE only in the matching direction. Unpausing a KOTH whose
     * status is not PAUSED, for example FINISHED, leaves the status alone.
     */
    public void paused(boolean paused) {
        this.paused = paused;
        if (paused && status != KothStatus.PAUSED) {
            status = KothStatus.PAUSED;
        } else if (!paused && status == KothStatus.PAUSED) {
            status = KothStatus.ACTIVE;
        }
    }

    /**
     * Measures up to now while endedAt is unset, otherwise up to endedAt. Returns zero before any
     * start.
     */
    public Duration elapsed() {
        if (startedAt == null) {
            return Duration.ZERO;
        }
        return Duration.between(startedAt, endedAt == null ? Instant.now() : endedAt);
    }

    private static String validateId(String id) {
        // Allows 1 to 64 ASCII letters, digits, underscores or hyphens, checked before
        // lowercasing, so "Arena-1" is accepted and stored as "arena-1".
        if (id == null || !id.matches("[a-zA-Z0-9_-]{1,64}")) {
            throw new IllegalArgumentException("Invalid KOTH id: " + id);
        }
        return id.toLowerCase();
    }

    /**
     * Drops null and blank entries, trims the rest, then removes duplicates after trimming, so ["
     * a", "a", "", null] becomes ["a"]. If nothing survives, the fallback group is stored alone,
     * so the list is never empty.
     */
    private void replaceGroups(List<String> target, List<String> groups, String fallback) {
        target.clear();
        List<String> sanitized = groups == null ? List.<String>of() : groups.stream()
                .filter(group -> group != null && !group.isBlank())
                .map(String::trim)
                .distinct()
                .toList();
        if (sanitized.isEmpty()) {
            target.add(fallback);
        } else {
            target.addAll(sanitized);
        }
    }
}
