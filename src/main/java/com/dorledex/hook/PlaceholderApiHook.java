/*
 * Exposes KOTH event state, schedules, leaderboards and cached player stats as PlaceholderAPI
 * placeholders. onRequest lowercases the key, answers fixed keys first, then tries the four regex
 * leaderboard resolvers, then player stats, and finally the per-KOTH prefix table in
 * resolveKothPlaceholder. A resolver returns null only when its pattern does not match, so the
 * first one that matches ends the search. ScheduleService is injected after construction through
 * scheduleService(...), and every schedule-based key reports PlaceholderService's unavailable
 * value while it is still null.
 */
package com.dorledex.hook;

import com.dorledex.model.Koth;
import com.dorledex.model.KothStatus;
import com.dorledex.placeholder.PlaceholderService;
import com.dorledex.service.KothService;
import com.dorledex.service.PlayerDataService;
import com.dorledex.service.ScheduleService;
import com.dorledex.user.PlayerData;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PlaceholderApiHook extends PlaceholderExpansion {
    /**
     * Has no zone field, so a start time prints in its own zone as 24-hour text, e.g. "2030-01-05
     * 18:30:00".
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * The underscore after "top" is optional, so "top5" and "top_5" both match; a missing field
     * suffix later defaults to "name".
     */
    private static final Pattern TOP_PATTERN = Pattern.compile("top_?(\\d+)(?:_(name_points|entry|line|name|points|wins|uuid))?");
    /**
     * Accepts both word orders, "wins_top_2_points" and "top_wins_2_points".
     */
    private static final Pattern WINS_TOP_PATTERN = Pattern.compile("(?:wins_top_|top_wins_)(\\d+)(?:_(name_points|entry|line|name|points|wins|uuid))?");
    /**
     * The trailing group is the KOTH id. "name_points" is listed before "name" because here "name"
     * could also match and leave "points_arena" as the id. With no field word, "koth_top_1_points"
     * backtracks and reads "points" as the id.
     */
    private static final Pattern KOTH_TOP_PATTERN = Pattern.compile("(?:koth_top_|event_top_)(\\d+)(?:_(name_points|entry|line|name|points|wins|uuid))?_(.+)");
    /**
     * Ranks come from the first active KOTH's own scoreboard rather than a global board.
     */
    private static final Pattern ACTIVE_TOP_PATTERN = Pattern.compile("(?:active_top_|current_top_)(\\d+)(?:_(name_points|entry|line|name|points|wins|uuid))?");

    private final KothService kothService;
    private final PlayerDataService playerDataService;
    private final PlaceholderService placeholderService;
    private final String version;
    /**
     * Not final and null until scheduleService(...) is called; every use checks for null first.
     */
    private ScheduleService scheduleService;

    public PlaceholderApiHook(KothService kothService, PlayerDataService playerDataService, PlaceholderService placeholderService, String version) {
        this.kothService = kothService;
        this.playerDataService = playerDataService;
        this.placeholderService = placeholderService;
        // A null or blank version string is reported as "unknown".
        this.version = version == null || version.isBlank() ? "unknown" : version;
    }

    /**
     * Setter-style injection; it can be called at any time and replaces the previous service.
     */
    public void scheduleService(ScheduleService scheduleService) {
        this.scheduleService = scheduleService;
    }

    @Override
    public @NotNull String getIdentifier() {
        // PlaceholderAPI uses this as the key prefix, so keys arrive here without it.
        return "dorledex";
    }

    @Override
    public @NotNull String getAuthor() {
        return "SampleWorks";
    }

    @Override
    public @NotNull String getVersion() {
        return version;
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        // Lowercased with Locale.ROOT, so any KOTH id embedded in the key also reaches
        // kothService.find in lowercase.
        String key = params.toLowerCase(Locale.ROOT);
        if (key.equals("active")) {
            return kothService.activeKoths().isEmpty() ? "false" : "true";
        }
        if (key.equals("active_count")) {
            return String.valueOf(kothService.activeKoths().size());
        }
        if (key.equals("active_name")) {
            // With several active KOTHs, only the first one in activeKoths() order is reported.
            return kothService.activeKoths().stream().findFirst().map(Koth::displayName).orElse(placeholderService.inactiveValue());
        }
        if (key.equals("active_id")) {
            return kothService.activeKoths().stream().findFirst().map(Koth::id).orElse(placeholderService.unavailableValue());
        }
        // Aliases that give the same answer as "active".
        if (key.equals("koth_enabled") || key.equals("koth_active") || key.equals("koth_running")) {
            return kothService.activeKoths().isEmpty() ? "false" : "true";
        }
        if (key.equals("koth_id") || key.equals("active_koth_id")) {
            return kothService.activeKoths().stream().findFirst().map(Koth::id).orElse(placeholderService.unavailableValue());
        }
        if (key.equals("koth_name") || key.equals("active_koth_name")) {
            return kothService.activeKoths().stream().findFirst().map(Koth::displayName).orElse(placeholderService.inactiveValue());
        }
        if (key.equals("next_event") || key.equals("next_event_name") || key.equals("scheduler_next_name")) {
            return nextGlobalScheduleName();
        }
        if (key.equals("next_event_time") || key.equals("next_event_countdown") || key.equals("scheduler_next")) {
            return nextGlobalScheduleCountdown();
        }
        if (key.equals("next_event_seconds") || key.equals("scheduler_next_seconds")) {
            return nextGlobalScheduleSeconds();
        }
        if (key.equals("next_event_date") || key.equals("scheduler_next_date")) {
            return nextGlobalScheduleDate();
        }
        if (key.equals("next_event_local_time") || key.equals("next_event_time_local")
                || key.equals("next_event_local_date") || key.equals("next_event_date_local")
                || key.equals("scheduler_next_local_time") || key.equals("scheduler_next_time_local")) {
            // All six aliases give the same text: the global next start in the player's display
            // zone. An offline or null player passes null, which leaves the zone choice to
            // ScheduleService.
            return nextGlobalScheduleLocalDate(player);
        }
        if (key.equals("next_event_timezone") || key.equals("next_event_tz")) {
            return scheduleService == null ? placeholderService.unavailableValue() : scheduleService.displayZoneLabel(onlinePlayer(player));
        }
        if (key.equals("next_event_timezone_id") || key.equals("next_event_tzid")) {
            return scheduleService == null ? placeholderService.unavailableValue() : scheduleService.displayZoneId(onlinePlayer(player)).getId();
        }
        // The leaderboard resolvers run before the prefix table because "active_top_1" would
        // otherwise match the "active_" prefix with id "top_1". Any match returns at once, even if
        // the value is an unavailable marker.
        String topValue = resolveKothTopPlaceholder(key);
        if (topValue != null) {
            return topValue;
        }
        topValue = resolveActiveTopPlaceholder(key);
        if (topValue != null) {
            return topValue;
        }
        topValue = resolveWinsTopPlaceholder(key);
        if (topValue != null) {
            return topValue;
        }
        topValue = resolveTopPlaceholder(key);
        if (topValue != null) {
            return topValue;
        }
        // Stats come only from the cache, so an uncached player shows "0". With a null player
        // these keys fall through to the prefix table, which has no matching prefix and returns
        // the unavailable value.
        if (player != null) {
            Optional<PlayerData> data = playerDataService.cached(player.getUniqueId());
            if (key.equals("player_wins")) return data.map(value -> String.valueOf(value.wins())).orElse("0");
            if (key.equals("player_participations")) return data.map(value -> String.valueOf(value.participations())).orElse("0");
            if (key.equals("player_points")) return data.map(value -> String.valueOf(value.points())).orElse("0");
            if (key.equals("player_language")) return data.map(value -> value.language() == null ? placeholderService.unavailableValue() : value.language()).orElse(placeholderService.unavailableValue());
        }
        return resolveKothPlaceholder(key, player);
    }

    /**
     * Splits the key into a known prefix and a KOTH id. An unknown prefix or an unknown id both
     * yield the unavailable value.
     */
    private String resolveKothPlaceholder(String key, OfflinePlayer player) {
        // Longer prefixes come before the shorter ones they start with, since the first match wins
        String[] prefixes = {
            "next_start_seconds_",
            "next_start_local_time_",
            "next_start_time_local_",
            "next_start_local_date_",
            "next_start_date_local_",
            "next_start_timezone_id_",
            "next_start_tzid_",
            "next_start_timezone_",
            "next_start_tz_",
            "next_start_time_",
            "next_start_date_",
            "next_start_",
            "scheduler_next_seconds_",
            "scheduler_next_local_time_",
            "scheduler_next_time_local_",
            "scheduler_next_local_date_",
            "scheduler_next_date_local_",
            "scheduler_next_timezone_id_",
            "scheduler_next_tzid_",
            "scheduler_next_timezone_",
            "scheduler_next_tz_",
            "scheduler_next_time_",
            "scheduler_next_date_",
            "scheduler_next_",
            "time_left_formatted_",
            "timeleft_formatted_",
            "timeleftf_",
            "remaining_time_formatted_",
            "percentage_formatted_",
            "percentagef_",
            "progress_percent_",
            "progress_unit_",
            "name_",
            "id_",
            "config_enabled_",
            "running_",
            "active_",
            "started_",
            "enabled_",
            "world_",
            "x_",
            "y_",
            "z_",
            "capture_mode_",
            "status_",
            "capture_player_",
            "capture_team_",
            "progress_seconds_",
            "progress_",
            "capture_points_",
            "required_seconds_",
            "required_points_",
            "required_progress_",
            "percentage_",
            "time_left_",
            "timeleft_",
            "remaining_time_",
            "elapsed_time_",
            "participants_"
        };
        // Order of the array decides the match. For example, "time_left_formatted_arena" must hit
        // "time_left_formatted_" before "time_left_" would take id "formatted_arena".
        for (String prefix : prefixes) {
            if (key.startsWith(prefix)) {
                String id = key.substring(prefix.length());
                // The switch is on the matched prefix, and each prefix in the array has a case.
                // The default branch is only reached if a prefix is added without one.
                return kothService.find(id).map(koth -> switch (prefix) {
                    case "next_start_seconds_", "scheduler_next_seconds_" -> nextScheduleSeconds(koth);
                    case "next_start_local_time_", "next_start_time_local_", "next_start_local_date_", "next_start_date_local_",
                            "scheduler_next_local_time_", "scheduler_next_time_local_", "scheduler_next_local_date_", "scheduler_next_date_local_" -> nextScheduleLocalDate(koth, player);
                    case "next_start_timezone_", "next_start_tz_", "scheduler_next_timezone_", "scheduler_next_tz_" -> scheduleService == null
                            ? placeholderService.unavailableValue()
                            : scheduleService.displayZoneLabel(onlinePlayer(player));
                    case "next_start_timezone_id_", "next_start_tzid_", "scheduler_next_timezone_id_", "scheduler_next_tzid_" -> scheduleService == null
                            ? placeholderService.unavailableValue()
                            : scheduleService.displayZoneId(onlinePlayer(player)).getId();
                    // Both "time" and "date" aliases print the per-KOTH next start with the fixed
                    // pattern in the schedule's own zone.
                    case "next_start_time_", "scheduler_next_time_", "next_start_date_", "scheduler_next_date_" -> nextScheduleDate(koth);
                    case "next_start_", "scheduler_next_" -> nextScheduleCountdown(koth);
                    // Terminal statuses show configured text instead of a countdown. Otherwise,
                    // for example, 355 remaining seconds prints "5m 55s".
                    case "time_left_formatted_", "timeleft_formatted_", "timeleftf_", "remaining_time_formatted_" -> isInactive(koth) ? placeholderService.inactiveTimeFormattedValue() : formatDuration(remainingSeconds(koth));
                    // Locale.ROOT keeps a dot as the decimal separator; 66.666 becomes "66.7%".
                    case "percentage_formatted_", "percentagef_" -> isInactive(koth) ? placeholderService.inactivePercentageFormattedValue() : String.format(Locale.ROOT, "%.1f%%", koth.progressPercentage());
                    case "progress_percent_" -> isInactive(koth) ? placeholderService.inactivePercentageValue() : String.format(Locale.ROOT, "%.1f", koth.progressPercentage());
                    case "name_" -> koth.displayName();
                    case "id_" -> koth.id();
                    // Reports the configured flag, while "enabled_" below reports whether the KOTH
                    // is currently running.
                    case "config_enabled_" -> String.valueOf(koth.enabled());
                    case "running_", "active_", "started_", "enabled_" -> String.valueOf(kothService.isRunning(koth));
                    case "world_" -> koth.center() == null ? placeholderService.unavailableValue() : koth.center().worldName();
                    // Math.round rounds halves upward, so 10.5 gives 11 and -10.5 gives -10.
                    case "x_" -> koth.center() == null ? placeholderService.unavailableValue() : String.valueOf(Math.round(koth.center().x()));
                    case "y_" -> koth.center() == null ? placeholderService.unavailableValue() : String.valueOf(Math.round(koth.center().y()));
                    case "z_" -> koth.center() == null ? placeholderService.unavailableValue() : String.valueOf(Math.round(koth.center().z()));
                    case "capture_mode_" -> placeholderService.captureModeLabel(koth.captureSettings().mode());
                    case "status_" -> placeholderService.statusLabel(koth.status());
                    // A blank capturer name shows the no-player text.
                    case "capture_player_" -> koth.capturingPlayerName().isBlank() ? placeholderService.noPlayerValue() : koth.capturingPlayerName();
                    case "capture_team_" -> koth.capturingTeamName().isBlank() ? placeholderService.noPlayerValue() : koth.capturingTeamName();
                    // Inactive KOTHs show a configured placeholder instead of a number, here and
                    // in the next two cases.
                    case "progress_seconds_" -> isInactive(koth) ? placeholderService.inactiveNumberValue() : String.valueOf(koth.progressSeconds());
                    case "progress_" -> isInactive(koth) ? placeholderService.inactiveNumberValue() : String.valueOf(koth.progressValue());
                    case "capture_points_" -> isInactive(koth) ? placeholderService.inactiveNumberValue() : String.valueOf(koth.capturePoints());
                    // Configured requirements are shown whatever the KOTH status.
                    case "required_seconds_" -> String.valueOf(koth.captureSettings().requiredSeconds());
                    case "required_points_" -> String.valueOf(koth.captureSettings().requiredPoints());
                    case "required_progress_" -> String.valueOf(koth.requiredProgress());
                    case "progress_unit_" -> placeholderService.progressUnitLabel(koth);
                    case "percentage_" -> isInactive(koth) ? placeholderService.inactivePercentageValue() : String.format(Locale.ROOT, "%.1f", koth.progressPercentage());
                    // Raw remaining seconds; "remaining_time_" below returns the same value.
                    case "time_left_", "timeleft_" -> isInactive(koth) ? placeholderService.inactiveTimeValue() : String.valueOf(remainingSeconds(koth));
                    case "remaining_time_" -> isInactive(koth) ? placeholderService.inactiveTimeValue() : String.valueOf(remainingSeconds(koth));
                    // Elapsed time is shown in all statuses, truncated to whole seconds.
                    case "elapsed_time_" -> String.valueOf(koth.elapsed().toSeconds());
                    case "participants_" -> String.valueOf(koth.participants().size());
                    default -> placeholderService.unavailableValue();
                }).orElse(placeholderService.unavailableValue());
            }
        }
        // Reached when no prefix in the array starts the key.
        return placeholderService.unavailableValue();
    }

    /**
     * Points leaderboard. For example, "top_3_points" gives rank 3 and field "points", asks for
     * the top 3 entries and returns the points of index 2.
     */
    private String resolveTopPlaceholder(String key) {
        Matcher matcher = TOP_PATTERN.matcher(key);
        if (!matcher.matches()) {
            return null;
        }
        int rank;
        try {
            // The pattern guarantees digits, so this fails only on overflow, e.g.
            // "top_99999999999".
            rank = Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException exception) {
            return placeholderService.unavailableValue();
        }
        String field = matcher.group(2) == null ? "name" : matcher.group(2);
        // Rank 0 cannot index the list, so it gets the empty-slot text like a missing entry.
        if (rank < 1) {
            return topFallback(field);
        }
        List<PlayerData> leaderboard = playerDataService.leaderboardByPoints(rank);
        // Fewer players than the requested rank gives the same fallback as an empty slot.
        if (leaderboard.size() < rank) {
            return topFallback(field);
        }
        PlayerData data = leaderboard.get(rank - 1);
        return switch (field) {
            case "entry", "line", "name_points" -> placeholderService.formatTopEntry(data);
            case "points" -> String.valueOf(data.points());
            case "wins" -> String.valueOf(data.wins());
            case "uuid" -> data.playerId().toString();
            // The default branch also serves the explicit "name" field; a null or blank stored
            // name shows the no-player text.
            default -> data.playerName() == null || data.playerName().isBlank() ? placeholderService.noPlayerValue() : data.playerName();
        };
    }

    /**
     * Same flow as resolveTopPlaceholder but ranked by wins, with fallbacks and entry lines from
     * the wins-specific PlaceholderService methods.
     */
    private String resolveWinsTopPlaceholder(String key) {
        Matcher matcher = WINS_TOP_PATTERN.matcher(key);
        if (!matcher.matches()) {
            return null;
        }
        int rank;
        try {
            rank = Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException exception) {
            return placeholderService.unavailableValue();
        }
        String field = matcher.group(2) == null ? "name" : matcher.group(2);
        if (rank < 1) {
            return placeholderService.winsTopFallback(field);
        }
        List<PlayerData> leaderboard = playerDataService.leaderboardByWins(rank);
        if (leaderboard.size() < rank) {
            return placeholderService.winsTopFallback(field);
        }
        PlayerData data = leaderboard.get(rank - 1);
        return switch (field) {
            case "entry", "line", "name_points" -> placeholderService.formatWinsTopEntry(data);
            // The "points" field still prints the player's points even on the wins board.
            case "points" -> String.valueOf(data.points());
            case "wins" -> String.valueOf(data.wins());
            case "uuid" -> data.playerId().toString();
            default -> data.playerName() == null || data.playerName().isBlank() ? placeholderService.noPlayerValue() : data.playerName();
        };
    }

    /**
     * Rank and field are not range-checked here. kothTopValue receives them as parsed, including
     * rank 0.
     */
    private String resolveKothTopPlaceholder(String key) {
        Matcher matcher = KOTH_TOP_PATTERN.matcher(key);
        if (!matcher.matches()) {
            return null;
        }
        int rank;
        try {
            rank = Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException exception) {
            return placeholderService.unavailableValue();
        }
        String field = matcher.group(2) == null ? "name" : matcher.group(2);
        String id = matcher.group(3);
        // An id that matches no KOTH yields the unavailable value.
        return kothService.find(id)
                .map(koth -> placeholderService.kothTopValue(koth, rank, field))
                .orElse(placeholderService.unavailableValue());
    }

    /**
     * With no KOTH active, the result is the same empty-slot text as the global points board.
     */
    private String resolveActiveTopPlaceholder(String key) {
        Matcher matcher = ACTIVE_TOP_PATTERN.matcher(key);
        if (!matcher.matches()) {
            return null;
        }
        int rank;
        try {
            rank = Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException exception) {
            return placeholderService.unavailableValue();
        }
        String field = matcher.group(2) == null ? "name" : matcher.group(2);
        return kothService.activeKoths().stream().findFirst()
                .map(koth -> placeholderService.kothTopValue(koth, rank, field))
                .orElse(topFallback(field));
    }

    /**
     * Used for empty leaderboard slots: numeric fields read "0" so they stay numeric, and entry
     * lines come from formatTopEntry(null).
     */
    private String topFallback(String field) {
        return switch (field) {
            case "entry", "line", "name_points" -> placeholderService.formatTopEntry(null);
            case "points", "wins" -> "0";
            case "uuid" -> placeholderService.unavailableValue();
            default -> placeholderService.noPlayerValue();
        };
    }

    /**
     * The global next entry pairs a KOTH with its start time. No scheduled KOTH yields the
     * unavailable value.
     */
    private String nextGlobalScheduleName() {
        if (scheduleService == null) {
            return placeholderService.unavailableValue();
        }
        return scheduleService.nextScheduledKoth()
                .map(entry -> entry.koth().displayName())
                .orElse(placeholderService.unavailableValue());
    }

    /**
     * A start 3725 seconds away prints "1h 2m 5s".
     */
    private String nextGlobalScheduleCountdown() {
        if (scheduleService == null) {
            return placeholderService.unavailableValue();
        }
        return scheduleService.nextScheduledKoth()
                .map(entry -> formatDuration(secondsUntil(entry.startAt())))
                .orElse(placeholderService.unavailableValue());
    }

    private String nextGlobalScheduleSeconds() {
        if (scheduleService == null) {
            return placeholderService.unavailableValue();
        }
        return scheduleService.nextScheduledKoth()
                .map(entry -> String.valueOf(secondsUntil(entry.startAt())))
                .orElse(placeholderService.unavailableValue());
    }

    /**
     * Printed in the entry's own zone, unlike nextGlobalScheduleLocalDate, which uses the player's
     * display zone.
     */
    private String nextGlobalScheduleDate() {
        if (scheduleService == null) {
            return placeholderService.unavailableValue();
        }
        return scheduleService.nextScheduledKoth()
                .map(entry -> DATE_TIME_FORMATTER.format(entry.startAt()))
                .orElse(placeholderService.unavailableValue());
    }

    /**
     * ScheduleService formats the start for the online player; null is passed when the player is
     * offline.
     */
    private String nextGlobalScheduleLocalDate(OfflinePlayer player) {
        if (scheduleService == null) {
            return placeholderService.unavailableValue();
        }
        return scheduleService.nextScheduledKoth()
                .map(entry -> scheduleService.formatDisplayTime(entry.startAt(), onlinePlayer(player)))
                .orElse(placeholderService.unavailableValue());
    }

    /**
     * Per-KOTH variant that uses nextRun for one KOTH instead of the global next entry.
     */
    private String nextScheduleCountdown(Koth koth) {
        if (scheduleService == null) {
            return placeholderService.unavailableValue();
        }
        return scheduleService.nextRun(koth)
                .map(next -> formatDuration(secondsUntil(next)))
                .orElse(placeholderService.unavailableValue());
    }

    /**
     * Whole seconds until this KOTH's next run, clamped at zero.
     */
    private String nextScheduleSeconds(Koth koth) {
        if (scheduleService == null) {
            return placeholderService.unavailableValue();
        }
        return scheduleService.nextRun(koth)
                .map(next -> String.valueOf(secondsUntil(next)))
                .orElse(placeholderService.unavailableValue());
    }

    /**
     * Same fixed pattern as the global date, applied to this KOTH's next run.
     */
    private String nextScheduleDate(Koth koth) {
        if (scheduleService == null) {
            return placeholderService.unavailableValue();
        }
        return scheduleService.nextRun(koth)
                .map(DATE_TIME_FORMATTER::format)
                .orElse(placeholderService.unavailableValue());
    }

    /**
     * Per-KOTH start time rendered in the player's display zone, or in ScheduleService's choice
     * when the player is offline.
     */
    private String nextScheduleLocalDate(Koth koth, OfflinePlayer player) {
        if (scheduleService == null) {
            return placeholderService.unavailableValue();
        }
        return scheduleService.nextRun(koth)
                .map(next -> scheduleService.formatDisplayTime(next, onlinePlayer(player)))
                .orElse(placeholderService.unavailableValue());
    }

    private Player onlinePlayer(OfflinePlayer player) {
        // Bukkit's getPlayer() returns null for a player who is not online.
        return player == null ? null : player.getPlayer();
    }

    private long secondsUntil(ZonedDateTime startAt) {
        // Now is taken in the start's zone, and a start already passed clamps to 0. For example,
        // 90.7 seconds ahead gives 90, and 5 seconds past gives 0.
        return Math.max(0L, Duration.between(ZonedDateTime.now(startAt.getZone()), startAt).toSeconds());
    }

    /**
     * Terminal statuses report zero. Otherwise a 600-second event with 245 seconds elapsed leaves
     * 355, and overtime clamps to 0.
     */
    private long remainingSeconds(Koth koth) {
        if (koth.status() == KothStatus.FINISHED || koth.status() == KothStatus.STOPPED || koth.status() == KothStatus.INACTIVE) {
            return 0L;
        }
        return Math.max(0L, koth.captureSettings().eventDurationSeconds() - koth.elapsed().toSeconds());
    }

    /**
     * Only these three statuses, or a null KOTH, count as inactive; any other status is treated as
     * live.
     */
    private boolean isInactive(Koth koth) {
        return koth == null
                || koth.status() == KothStatus.FINISHED
                || koth.status() == KothStatus.STOPPED
                || koth.status() == KothStatus.INACTIVE;
    }

    /**
     * Shows at most three units and drops the smallest once days appear. 90061 gives "1d 1h 1m",
     * 59 gives "59s", and negative input prints "0s".
     */
    private String formatDuration(long seconds) {
        long safe = Math.max(0L, seconds);
        long days = safe / 86_400L;
        long hours = (safe % 86_400L) / 3_600L;
        long minutes = (safe % 3_600L) / 60L;
        long remainder = safe % 60L;
        if (days > 0L) {
            return days + "d " + hours + "h " + minutes + "m";
        }
        if (hours > 0L) {
            return hours + "h " + minutes + "m " + remainder + "s";
        }
        if (minutes > 0L) {
            return minutes + "m " + remainder + "s";
        }
        return remainder + "s";
    }
}
