/*
 * Builds the text for every built-in placeholder name and runs text through the external
 * placeholder plugins. The constructor fills a PlaceholderRegistry with resolvers, and each one
 * reads a PlaceholderContext (player and koth) plus the services injected later through the setter
 * methods. Until a service is set, or when the context lacks a koth or player, resolvers return
 * the configured fallback strings that reload() copies from the config. resolveInternal hands
 * input to the registry. resolveExternal passes text first to PlaceholderAPI and then to
 * MiniPlaceholders, both reached through reflection and only when that plugin is loaded.
 * Leaderboard, schedule and time helpers at the bottom turn service data into display strings.
 */
package com.dorledex.placeholder;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.model.CaptureMode;
import com.dorledex.model.Koth;
import com.dorledex.model.KothStatus;
import com.dorledex.service.CaptureService;
import com.dorledex.service.KothService;
import com.dorledex.service.PlayerDataService;
import com.dorledex.service.ScheduleService;
import com.dorledex.user.PlayerData;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class PlaceholderService {
    /**
     * Matches one percent-delimited token with no percent sign or whitespace inside, e.g.
     * "%player_name%" in "Hi %player_name%!"; used to resolve PlaceholderAPI tokens one by one.
     */
    private static final Pattern PERCENT_PLACEHOLDER = Pattern.compile("%[^%\\s]+%");
    /**
     * Prints the wall-clock time of the ZonedDateTime's own zone without showing the zone, e.g.
     * "2030-01-02 18:00:00"; player-local output goes through ScheduleService.formatDisplayTime
     * instead.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final ConfigManager configManager;
    private final PlaceholderRegistry registry = new PlaceholderRegistry();
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * These four services stay null until the setters run, so every resolver that uses one checks
     * for null first and falls back to a configured value.
     */
    private KothService kothService;
    private PlayerDataService playerDataService;
    private ScheduleService scheduleService;
    private CaptureService captureService;

    /**
     * The initial values match the defaults used by reload(), so output before the first reload
     * equals output from a config that lacks these keys.
     */
    private boolean placeholderApiEnabled = true;
    private boolean miniPlaceholdersEnabled = true;
    /**
     * When false, PlaceholderAPI results are tag-escaped token by token and MiniPlaceholders is
     * skipped entirely; when true, both get the whole string.
     */
    private boolean allowExternalMiniMessage = false;
    private String unavailableValue = "N/A";
    private String inactiveValue = "Inactivo";
    private String noPlayerValue = "Nadie";
    private String inactiveNumberValue = "0";
    private String inactivePercentageValue = "0.0";
    private String inactivePercentageFormattedValue = "0.0%";
    private String inactiveTimeValue = "0";
    private String inactiveTimeFormattedValue = "0s";
    /**
     * Entry templates for "entry"/"line"/"name_points" fields; formatTopEntry also accepts
     * <player>, <wins>, <uuid> and the %name%-style spellings.
     */
    private String topEntryFormat = "<name> - <points> puntos";
    private String winsTopEntryFormat = "<name> - <wins> victorias";

    /**
     * Registration happens before any service is injected; the lambdas read the service fields
     * when called, not when registered, so later injection still takes effect.
     */
    public PlaceholderService(ConfigManager configManager) {
        this.configManager = configManager;
        registerBuiltIns();
    }

    public void services(KothService kothService, PlayerDataService playerDataService) {
        this.kothService = kothService;
        this.playerDataService = playerDataService;
    }

    public void scheduleService(ScheduleService scheduleService) {
        this.scheduleService = scheduleService;
    }

    public void captureService(CaptureService captureService) {
        this.captureService = captureService;
    }

    /**
     * Refreshes only the cached display strings and flags; the registered names stay the same.
     * Status, mode and unit labels are not cached here because configuredLabel reads the config on
     * each call.
     */
    public void reload() {
        FileConfiguration config = configManager.config();
        this.placeholderApiEnabled = config.getBoolean("placeholders.placeholderapi.enabled", true);
        this.miniPlaceholdersEnabled = config.getBoolean("placeholders.miniplaceholders.enabled", true);
        this.allowExternalMiniMessage = config.getBoolean("placeholders.parsing.allow-minimessage-from-external-placeholders", false);
        this.unavailableValue = config.getString("placeholders.unavailable-value", "N/A");
        this.inactiveValue = config.getString("placeholders.inactive-value", "Inactivo");
        this.noPlayerValue = config.getString("placeholders.no-player-value", "Nadie");
        this.inactiveNumberValue = config.getString("placeholders.inactive-number-value", "0");
        this.inactivePercentageValue = config.getString("placeholders.inactive-percentage-value", "0.0");
        this.inactivePercentageFormattedValue = config.getString("placeholders.inactive-percentage-formatted-value", "0.0%");
        this.inactiveTimeValue = config.getString("placeholders.inactive-time-value", "0");
        this.inactiveTimeFormattedValue = config.getString("placeholders.inactive-time-formatted-value", "0s");
        this.topEntryFormat = config.getString("placeholders.top-entry-format", "<name> - <points> puntos");
        this.winsTopEntryFormat = config.getString("placeholders.wins-top-entry-format", "<name> - <wins> victorias");
    }

    public PlaceholderRegistry registry() {
        return registry;
    }

    /**
     * A null context becomes PlaceholderContext.empty(), so resolvers can call context.player() or
     * context.koth() without checking the context itself.
     */
    public String resolveInternal(String input, PlaceholderContext context) {
        return registry.resolve(input, context == null ? PlaceholderContext.empty() : context);
    }

    /**
     * A null input becomes "". Without a player both steps are skipped and the input comes back
     * unchanged. PlaceholderAPI runs first, so MiniPlaceholders sees its output. Plugin presence
     * is checked on every call, so a plugin loaded or removed at runtime is picked up.
     */
    public String resolveExternal(String input, Player player) {
        String output = input == null ? "" : input;
        if (player != null && placeholderApiEnabled && Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            output = resolvePlaceholderApi(output, player);
        }
        if (player != null && miniPlaceholdersEnabled && Bukkit.getPluginManager().getPlugin("MiniPlaceholders") != null) {
            output = resolveMiniPlaceholders(output, player);
        }
        return output;
    }

    public String unavailableValue() {
        return unavailableValue;
    }

    public String inactiveValue() {
        return inactiveValue;
    }

    public String noPlayerValue() {
        return noPlayerValue;
    }

    public String inactiveNumberValue() {
        return inactiveNumberValue;
    }

    public String inactivePercentageValue() {
        return inactivePercentageValue;
    }

    public String inactivePercentageFormattedValue() {
        return inactivePercentageFormattedValue;
    }

    public String inactiveTimeValue() {
        return inactiveTimeValue;
    }

    public String inactiveTimeFormattedValue() {
        return inactiveTimeFormattedValue;
    }

    /**
     * Looks up "placeholders.labels.status.<ENUM NAME>"; e.g. INACTIVE with no such key, or a
     * blank one, returns "INACTIVE". A null status gives inactiveValue, unlike a null capture mode
     * below, which gives unavailableValue.
     */
    public String statusLabel(KothStatus status) {
        if (status == null) {
            return inactiveValue;
        }
        return configuredLabel("placeholders.labels.status." + status.name(), status.name());
    }

    public String captureModeLabel(CaptureMode mode) {
        if (mode == null) {
            return unavailableValue;
        }
        return configuredLabel("placeholders.labels.capture-mode." + mode.name(), mode.name());
    }

    /**
     * The koth's unit string is used both as the key suffix and as the fallback text, so an
     * unconfigured unit is shown raw.
     */
    public String progressUnitLabel(Koth koth) {
        if (koth == null) {
            return unavailableValue;
        }
        String unit = koth.progressUnit();
        return configuredLabel("placeholders.labels.progress-unit." + unit, unit);
    }

    /**
     * The class and method are looked up by name, so this compiles and runs without PlaceholderAPI
     * on the classpath. Any ReflectiveOperationException, including an InvocationTargetException
     * wrapping an error thrown inside PlaceholderAPI, returns the input unchanged.
     */
    private String resolvePlaceholderApi(String input, Player player) {
        try {
            Class<?> api = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            Method setPlaceholders = api.getMethod("setPlaceholders", Player.class, String.class);
            // Trusting mode: the full string goes to PlaceholderAPI in one call, and any
            // MiniMessage tags in the results stay live.
            if (allowExternalMiniMessage) {
                return String.valueOf(setPlaceholders.invoke(null, player, input));
            }
            // Each %token% is resolved alone so only its result is escaped. escapeTags makes any
            // tags in the result show as literal text, and quoteReplacement stops $ or \ in the
            // result from being read as group references by appendReplacement.
            Matcher matcher = PERCENT_PLACEHOLDER.matcher(input);
            StringBuffer buffer = new StringBuffer();
            while (matcher.find()) {
                String token = matcher.group();
                String replacement = String.valueOf(setPlaceholders.invoke(null, player, token));
                matcher.appendReplacement(buffer, Matcher.quoteReplacement(miniMessage.escapeTags(replacement)));
            }
            // Copies the text after the last match; with no tokens at all the buffer ends up equal
            // to the input.
            matcher.appendTail(buffer);
            return buffer.toString();
        } catch (ReflectiveOperationException exception) {
            return input;
        }
    }

    /**
     * Runs only in the mode that accepts MiniMessage from outside, because MiniPlaceholders works
     * on MiniMessage tags. The parse method is looked up with an Audience parameter and called
     * with the player. A null result keeps the input, and reflection failures return the input
     * unchanged.
     */
    private String resolveMiniPlaceholders(String input, Player player) {
        if (!allowExternalMiniMessage) {
            return input;
        }
        try {
            Class<?> audienceClass = Class.forName("net.kyori.adventure.audience.Audience");
            Class<?> api = Class.forName("io.github.miniplaceholders.api.MiniPlaceholders");
            Method method = api.getMethod("parse", audienceClass, String.class);
            Object result = method.invoke(null, player, input);
            return result == null ? input : String.valueOf(result);
        } catch (ReflectiveOperationException exception) {
            return input;
        }
    }

    /**
     * Many names are aliases that share one resolver, e.g. "koth_status" and "status". Fallbacks
     * differ on purpose by kind: text fields use unavailableValue, names use noPlayerValue, and
     * counters use "0" or the inactive number/percentage/time values.
     */
    private void registerBuiltIns() {
        registry.register("player", context -> playerName(context));
        registry.register("player_name", context -> playerName(context));
        registry.register("player_uuid", context -> context.player() == null ? unavailableValue : context.player().getUniqueId().toString());
        // Reads only the cached player data, with no load; a player whose data is not cached, or
        // whose language is null, gets unavailableValue.
        registry.register("language", context -> {
            if (playerDataService == null || context.player() == null) {
                return unavailableValue;
            }
            return playerDataService.cached(context.player().getUniqueId()).map(data -> data.language() == null ? unavailableValue : data.language()).orElse(unavailableValue);
        });

        registry.register("koth_id", context -> koth(context).map(Koth::id).orElse(unavailableValue));
        registry.register("koth_name", context -> koth(context).map(Koth::displayName).orElse(unavailableValue));
        // These three names all report whether kothService says the koth is running now, not the
        // config flag (see koth_config_enabled). Without a koth in the context they report whether
        // any koth is active, and "false" when kothService is unset.
        registry.register("koth_enabled", context -> koth(context).map(koth -> String.valueOf(isRunning(koth))).orElse(String.valueOf(kothService != null && !kothService.activeKoths().isEmpty())));
        registry.register("koth_active", context -> koth(context).map(koth -> String.valueOf(isRunning(koth))).orElse(String.valueOf(kothService != null && !kothService.activeKoths().isEmpty())));
        registry.register("koth_running", context -> koth(context).map(koth -> String.valueOf(isRunning(koth))).orElse(String.valueOf(kothService != null && !kothService.activeKoths().isEmpty())));
        registry.register("koth_config_enabled", context -> koth(context).map(koth -> String.valueOf(koth.enabled())).orElse(unavailableValue));
        // Ignores the context and uses the first active koth. The id falls back to
        // unavailableValue, but the name falls back to inactiveValue.
        registry.register("active_koth_id", context -> activeKoth().map(Koth::id).orElse(unavailableValue));
        registry.register("active_koth_name", context -> activeKoth().map(Koth::displayName).orElse(inactiveValue));
        registry.register("koth_status", context -> koth(context).map(koth -> statusLabel(koth.status())).orElse(inactiveValue));
        registry.register("status", context -> koth(context).map(koth -> statusLabel(koth.status())).orElse(inactiveValue));
        // A koth with no center yields unavailableValue, the same text as having no koth at all.
        registry.register("koth_world", context -> koth(context).map(koth -> koth.center() == null ? unavailableValue : koth.center().worldName()).orElse(unavailableValue));
        registry.register("world", context -> koth(context).map(koth -> koth.center() == null ? unavailableValue : koth.center().worldName()).orElse(unavailableValue));
        registry.register("koth_x", context -> kothCoordinate(context, "x"));
        registry.register("koth_y", context -> kothCoordinate(context, "y"));
        registry.register("koth_z", context -> kothCoordinate(context, "z"));
        registry.register("x", context -> kothCoordinate(context, "x"));
        registry.register("y", context -> kothCoordinate(context, "y"));
        registry.register("z", context -> kothCoordinate(context, "z"));

        // Null or blank capturer names become noPlayerValue, so an uncaptured koth reads the same
        // as no koth.
        registry.register("capture_player", context -> koth(context).map(koth -> blankFallback(koth.capturingPlayerName(), noPlayerValue)).orElse(noPlayerValue));
        registry.register("capture_team", context -> koth(context).map(koth -> blankFallback(koth.capturingTeamName(), noPlayerValue)).orElse(noPlayerValue));
        registry.register("capture_mode", context -> koth(context).map(koth -> captureModeLabel(koth.captureSettings().mode())).orElse(unavailableValue));
        // Progress, seconds and points show inactiveNumberValue when the koth is FINISHED, STOPPED
        // or INACTIVE, even if a stored value remains. The "required" values below always show the
        // configured target, with a literal "0" fallback that is not configurable.
        registry.register("capture_progress", context -> koth(context).map(koth -> isInactive(koth) ? inactiveNumberValue : String.valueOf(koth.progressValue())).orElse(inactiveNumberValue));
        registry.register("capture_required", context -> koth(context).map(koth -> String.valueOf(koth.requiredProgress())).orElse("0"));
        registry.register("capture_unit", context -> koth(context).map(this::progressUnitLabel).orElse(unavailableValue));
        registry.register("capture_seconds", context -> koth(context).map(koth -> isInactive(koth) ? inactiveNumberValue : String.valueOf(koth.progressSeconds())).orElse(inactiveNumberValue));
        registry.register("capture_points", context -> koth(context).map(koth -> isInactive(koth) ? inactiveNumberValue : String.valueOf(koth.capturePoints())).orElse(inactiveNumberValue));
        registry.register("required_seconds", context -> koth(context).map(koth -> String.valueOf(koth.captureSettings().requiredSeconds())).orElse("0"));
        registry.register("required_points", context -> koth(context).map(koth -> String.valueOf(koth.captureSettings().requiredPoints())).orElse("0"));
        // Rates are printed with formatDecimal, so 2.0 shows as "2" and 1.5 as "1.5".
        registry.register("points_per_second", context -> koth(context).map(koth -> formatDecimal(koth.captureSettings().pointsPerSecond())).orElse("0"));
        registry.register("points_decay_per_second", context -> koth(context).map(koth -> formatDecimal(koth.captureSettings().pointsDecayPerSecond())).orElse("0"));
        registry.register("event_duration_seconds", context -> koth(context).map(koth -> String.valueOf(koth.captureSettings().eventDurationSeconds())).orElse("0"));
        registry.register("event_duration", context -> koth(context).map(koth -> formatSeconds(koth.captureSettings().eventDurationSeconds())).orElse("0s"));
        registry.register("minimum_players", context -> koth(context).map(koth -> String.valueOf(koth.captureSettings().minimumPlayers())).orElse("0"));
        registry.register("contested_behavior", context -> koth(context).map(koth -> koth.captureSettings().contestedBehavior().name()).orElse(unavailableValue));
        registry.register("progress_mode", context -> koth(context).map(koth -> koth.captureSettings().progressMode().name()).orElse(unavailableValue));
        registry.register("owner_type", context -> koth(context).map(koth -> koth.captureSettings().ownerType().name()).orElse(unavailableValue));
        registry.register("reset_on_leave", context -> koth(context).map(koth -> String.valueOf(koth.captureSettings().resetOnLeave())).orElse(unavailableValue));
        registry.register("reset_on_death", context -> koth(context).map(koth -> String.valueOf(koth.captureSettings().resetOnDeath())).orElse(unavailableValue));
        registry.register("reset_on_disconnect", context -> koth(context).map(koth -> String.valueOf(koth.captureSettings().resetOnDisconnect())).orElse(unavailableValue));
        registry.register("reset_on_teleport", context -> koth(context).map(koth -> String.valueOf(koth.captureSettings().resetOnTeleport())).orElse(unavailableValue));
        registry.register("allow_same_team_inside", context -> koth(context).map(koth -> String.valueOf(koth.captureSettings().allowSameTeamInside())).orElse(unavailableValue));
        registry.register("award_highest_progress_on_timeout", context -> koth(context).map(koth -> String.valueOf(koth.captureSettings().awardHighestProgressOnTimeout())).orElse(unavailableValue));
        // Both names join the same rewardGroups list with ", "; an empty list gives an empty
        // string, not the fallback.
        registry.register("reward_groups", context -> koth(context).map(koth -> String.join(", ", koth.rewardGroups())).orElse(unavailableValue));
        registry.register("winner_reward_groups", context -> koth(context).map(koth -> String.join(", ", koth.rewardGroups())).orElse(unavailableValue));
        registry.register("participation_reward_groups", context -> koth(context).map(koth -> String.join(", ", koth.participationRewardGroups())).orElse(unavailableValue));

        // One decimal with Locale.ROOT, so the separator is always a dot whatever the server
        // locale; 42.36 gives "42.4" and, formatted, "42.4%".
        registry.register("capture_percentage", context -> koth(context).map(koth -> isInactive(koth) ? inactivePercentageValue : String.format(Locale.ROOT, "%.1f", koth.progressPercentage())).orElse(inactivePercentageValue));
        registry.register("capture_percentage_formatted", context -> koth(context).map(koth -> isInactive(koth) ? inactivePercentageFormattedValue : String.format(Locale.ROOT, "%.1f%%", koth.progressPercentage())).orElse(inactivePercentageFormattedValue));
        // Formats the configured required capture seconds, not the elapsed time; e.g. 90 gives "1m
        // 30s".
        registry.register("capture_time", context -> koth(context).map(koth -> formatSeconds(koth.captureSettings().requiredSeconds())).orElse("0s"));
        // Event duration minus elapsed time; an inactive koth shows inactiveTimeFormattedValue
        // instead of "0s".
        registry.register("remaining_time", context -> koth(context).map(koth -> isInactive(koth) ? inactiveTimeFormattedValue : formatSeconds(remainingSeconds(koth))).orElse(inactiveTimeFormattedValue));
        // Elapsed seconds are truncated and narrowed to int before formatting, so 125.9 seconds
        // elapsed shows "2m 5s".
        registry.register("event_time", context -> koth(context).map(koth -> formatSeconds((int) koth.elapsed().toSeconds())).orElse("0s"));
        registry.register("participants", context -> koth(context).map(koth -> String.valueOf(koth.participants().size())).orElse("0"));
        // The next_event family ignores the context koth and describes whichever entry
        // ScheduleService.nextScheduledKoth returns.
        registry.register("next_event", context -> nextGlobalScheduleName());
        registry.register("next_event_name", context -> nextGlobalScheduleName());
        registry.register("scheduler_next_name", context -> nextGlobalScheduleName());
        registry.register("next_event_time", context -> nextGlobalScheduleCountdown());
        registry.register("next_event_countdown", context -> nextGlobalScheduleCountdown());
        registry.register("scheduler_next", context -> nextGlobalScheduleCountdown());
        registry.register("next_event_seconds", context -> nextGlobalScheduleSeconds());
        registry.register("scheduler_next_seconds", context -> nextGlobalScheduleSeconds());
        registry.register("next_event_date", context -> nextGlobalScheduleDate());
        registry.register("scheduler_next_date", context -> nextGlobalScheduleDate());
        // Local variants take the context because the display zone depends on the player; the
        // player may be null, and what formatDisplayTime does then is up to ScheduleService.
        registry.register("next_event_local_time", this::nextGlobalScheduleLocalDate);
        registry.register("next_event_time_local", this::nextGlobalScheduleLocalDate);
        registry.register("next_event_local_date", this::nextGlobalScheduleLocalDate);
        registry.register("next_event_date_local", this::nextGlobalScheduleLocalDate);
        // The timezone names depend only on the player, so next_event_* and next_start_* zone
        // names give the same output.
        registry.register("next_event_timezone", context -> scheduleService == null ? unavailableValue : scheduleService.displayZoneLabel(context.player()));
        registry.register("next_event_tz", context -> scheduleService == null ? unavailableValue : scheduleService.displayZoneLabel(context.player()));
        registry.register("next_event_timezone_id", context -> scheduleService == null ? unavailableValue : scheduleService.displayZoneId(context.player()).getId());
        registry.register("next_event_tzid", context -> scheduleService == null ? unavailableValue : scheduleService.displayZoneId(context.player()).getId());
        // next_start_* needs a koth in the context and otherwise returns unavailableValue.
        registry.register("next_start", context -> koth(context).map(this::nextScheduleCountdown).orElse(unavailableValue));
        // scheduler_next, scheduler_next_seconds and scheduler_next_date were also registered
        // above with global-only resolvers. These versions prefer the context koth's own next run
        // and fall back to the same global value, and PlaceholderRegistry.register decides which
        // registration stands. The fallback argument of orElse is computed even when a koth is
        // present.
        registry.register("scheduler_next", context -> koth(context).map(this::nextScheduleCountdown).orElse(nextGlobalScheduleCountdown()));
        registry.register("next_start_seconds", context -> koth(context).map(this::nextScheduleSeconds).orElse(unavailableValue));
        registry.register("scheduler_next_seconds", context -> koth(context).map(this::nextScheduleSeconds).orElse(nextGlobalScheduleSeconds()));
        registry.register("next_start_time", context -> koth(context).map(this::nextScheduleDate).orElse(unavailableValue));
        registry.register("next_start_date", context -> koth(context).map(this::nextScheduleDate).orElse(unavailableValue));
        registry.register("scheduler_next_time", context -> koth(context).map(this::nextScheduleDate).orElse(nextGlobalScheduleDate()));
        registry.register("scheduler_next_date", context -> koth(context).map(this::nextScheduleDate).orElse(nextGlobalScheduleDate()));
        registry.register("next_start_local_time", this::nextScheduleLocalDate);
        registry.register("next_start_time_local", this::nextScheduleLocalDate);
        registry.register("next_start_local_date", this::nextScheduleLocalDate);
        registry.register("next_start_date_local", this::nextScheduleLocalDate);
        // Chooses between the per-koth and global local time by whether the context carries a
        // koth.
        registry.register("scheduler_next_local_time", context -> koth(context).isPresent() ? nextScheduleLocalDate(context) : nextGlobalScheduleLocalDate(context));
        registry.register("scheduler_next_time_local", context -> koth(context).isPresent() ? nextScheduleLocalDate(context) : nextGlobalScheduleLocalDate(context));
        registry.register("next_start_timezone", context -> scheduleService == null ? unavailableValue : scheduleService.displayZoneLabel(context.player()));
        registry.register("next_start_tz", context -> scheduleService == null ? unavailableValue : scheduleService.displayZoneLabel(context.player()));
        registry.register("next_start_timezone_id", context -> scheduleService == null ? unavailableValue : scheduleService.displayZoneId(context.player()).getId());
        registry.register("next_start_tzid", context -> scheduleService == null ? unavailableValue : scheduleService.displayZoneId(context.player()).getId());

        // Registers ranks 1 to 10 in both "top_N" and "topN" spellings. topRank is a per-iteration
        // copy because a lambda can only capture an effectively final variable. top_* follows the
        // context koth's live ranking when there is one and the all-time points board otherwise.
        // event_top_* and koth_top_* need a koth, and the wins_* names ignore the context.
        for (int rank = 1; rank <= 10; rank++) {
            int topRank = rank;
            registry.register("top_" + rank, context -> topValue(context, topRank, "name"));
            registry.register("top" + rank, context -> topValue(context, topRank, "name"));
            registry.register("top_" + rank + "_name", context -> topValue(context, topRank, "name"));
            registry.register("top" + rank + "_name", context -> topValue(context, topRank, "name"));
            registry.register("top_" + rank + "_points", context -> topValue(context, topRank, "points"));
            registry.register("top" + rank + "_points", context -> topValue(context, topRank, "points"));
            registry.register("top_" + rank + "_name_points", context -> topValue(context, topRank, "name_points"));
            registry.register("top" + rank + "_name_points", context -> topValue(context, topRank, "name_points"));
            registry.register("top_" + rank + "_entry", context -> topValue(context, topRank, "entry"));
            registry.register("top" + rank + "_entry", context -> topValue(context, topRank, "entry"));
            registry.register("top_" + rank + "_line", context -> topValue(context, topRank, "line"));
            registry.register("top" + rank + "_line", context -> topValue(context, topRank, "line"));
            registry.register("top_" + rank + "_wins", context -> topValue(context, topRank, "wins"));
            registry.register("top" + rank + "_wins", context -> topValue(context, topRank, "wins"));
            registry.register("top_" + rank + "_uuid", context -> topValue(context, topRank, "uuid"));
            registry.register("top" + rank + "_uuid", context -> topValue(context, topRank, "uuid"));

            registry.register("event_top_" + rank, context -> eventTopValue(context, topRank, "name"));
            registry.register("event_top_" + rank + "_name", context -> eventTopValue(context, topRank, "name"));
            registry.register("event_top_" + rank + "_points", context -> eventTopValue(context, topRank, "points"));
            registry.register("event_top_" + rank + "_entry", context -> eventTopValue(context, topRank, "entry"));
            registry.register("koth_top_" + rank, context -> eventTopValue(context, topRank, "name"));
            registry.register("koth_top_" + rank + "_name", context -> eventTopValue(context, topRank, "name"));
            registry.register("koth_top_" + rank + "_points", context -> eventTopValue(context, topRank, "points"));
            registry.register("koth_top_" + rank + "_entry", context -> eventTopValue(context, topRank, "entry"));

            registry.register("wins_top_" + rank, context -> winsTopValue(topRank, "name"));
            registry.register("wins_top_" + rank + "_name", context -> winsTopValue(topRank, "name"));
            registry.register("wins_top_" + rank + "_wins", context -> winsTopValue(topRank, "wins"));
            registry.register("wins_top_" + rank + "_points", context -> winsTopValue(topRank, "points"));
            registry.register("wins_top_" + rank + "_entry", context -> winsTopValue(topRank, "entry"));
            registry.register("top_wins_" + rank, context -> winsTopValue(topRank, "name"));
            registry.register("top_wins_" + rank + "_name", context -> winsTopValue(topRank, "name"));
            registry.register("top_wins_" + rank + "_wins", context -> winsTopValue(topRank, "wins"));
            registry.register("top_wins_" + rank + "_points", context -> winsTopValue(topRank, "points"));
            registry.register("top_wins_" + rank + "_entry", context -> winsTopValue(topRank, "entry"));
        }
    }

    /**
     * Takes the koth only from the context and never falls back to the active koth, so koth
     * placeholders outside a koth context show their fallbacks.
     */
    private Optional<Koth> koth(PlaceholderContext context) {
        if (context.koth() != null) {
            return Optional.of(context.koth());
        }
        return Optional.empty();
    }

    private String playerName(PlaceholderContext context) {
        Player player = context.player();
        return player == null ? noPlayerValue : player.getName();
    }

    /**
     * Rounds to the nearest whole block with Math.round, which rounds halves up: 10.5 gives "11"
     * and -10.5 gives "-10". An unknown axis gives unavailableValue.
     */
    private String kothCoordinate(PlaceholderContext context, String axis) {
        return koth(context).map(koth -> {
            if (koth.center() == null) {
                return unavailableValue;
            }
            return switch (axis) {
                case "x" -> String.valueOf(Math.round(koth.center().x()));
                case "y" -> String.valueOf(Math.round(koth.center().y()));
                case "z" -> String.valueOf(Math.round(koth.center().z()));
                default -> unavailableValue;
            };
        }).orElse(unavailableValue);
    }

    private String blankFallback(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * A missing key returns the fallback through getString's default, and a present but blank
     * value is also replaced by the fallback.
     */
    private String configuredLabel(String path, String fallback) {
        String value = configManager.config().getString(path, fallback);
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Checks for a null context here as well, because this path can be reached without
     * resolveInternal supplying an empty one.
     */
    private String topValue(PlaceholderContext context, int rank, String field) {
        if (context != null && context.koth() != null) {
            return kothTopValue(context.koth(), rank, field);
        }
        return pointsTopValue(rank, field);
    }

    /**
     * Asks for a leaderboard of exactly rank entries and indexes rank - 1. E.g. rank 3 with only
     * two players gives a list of size 2, so the fallback is used. Fields not listed, such as
     * "name", fall through to the player name, with blank or null names shown as noPlayerValue.
     */
    private String pointsTopValue(int rank, String field) {
        if (playerDataService == null || rank < 1) {
            return topFallback(field);
        }
        List<PlayerData> leaderboard = playerDataService.leaderboardByPoints(rank);
        if (leaderboard.size() < rank) {
            return topFallback(field);
        }
        PlayerData data = leaderboard.get(rank - 1);
        return switch (field) {
            case "points" -> String.valueOf(data.points());
            case "wins" -> String.valueOf(data.wins());
            case "uuid" -> data.playerId().toString();
            case "name_points", "entry", "line" -> formatTopEntry(data);
            default -> data.playerName() == null || data.playerName().isBlank() ? noPlayerValue : data.playerName();
        };
    }

    /**
     * Same lookup as pointsTopValue but on the wins board; entries use the wins template, and the
     * fallback comes from winsTopFallback, so an empty slot reads in the wins wording.
     */
    private String winsTopValue(int rank, String field) {
        if (playerDataService == null || rank < 1) {
            return winsTopFallback(field);
        }
        List<PlayerData> leaderboard = playerDataService.leaderboardByWins(rank);
        if (leaderboard.size() < rank) {
            return winsTopFallback(field);
        }
        PlayerData data = leaderboard.get(rank - 1);
        return switch (field) {
            case "points" -> String.valueOf(data.points());
            case "wins" -> String.valueOf(data.wins());
            case "uuid" -> data.playerId().toString();
            case "name_points", "entry", "line" -> formatWinsTopEntry(data);
            default -> data.playerName() == null || data.playerName().isBlank() ? noPlayerValue : data.playerName();
        };
    }

    private String eventTopValue(PlaceholderContext context, int rank, String field) {
        return koth(context).map(koth -> kothTopValue(koth, rank, field)).orElse(topFallback(field));
    }

    /**
     * "points" here means the participant's progress in this koth, not stored points. Wins come
     * from cached player data and are 0 when not cached. Entries use the points template with that
     * progress, e.g. "PlayerOne - 35 puntos".
     */
    public String kothTopValue(Koth koth, int rank, String field) {
        if (captureService == null || koth == null || rank < 1) {
            return topFallback(field);
        }
        List<CaptureService.KothParticipantScore> leaderboard = captureService.rankedParticipants(koth, rank);
        if (leaderboard.size() < rank) {
            return topFallback(field);
        }
        CaptureService.KothParticipantScore score = leaderboard.get(rank - 1);
        String name = score.participant().playerName() == null || score.participant().playerName().isBlank() ? noPlayerValue : score.participant().playerName();
        String uuid = score.participant().playerId().toString();
        return switch (field) {
            case "points" -> String.valueOf(score.progress());
            case "wins" -> String.valueOf(participantWins(score));
            case "uuid" -> uuid;
            case "name_points", "entry", "line" -> formatTopEntry(name, score.progress(), participantWins(score), uuid);
            default -> name;
        };
    }

    /**
     * Fallback for an empty slot; an entry field renders the points template with noPlayerValue,
     * 0, 0 and unavailableValue, e.g. "Nadie - 0 puntos" with the defaults.
     */
    private String topFallback(String field) {
        return switch (field) {
            case "points" -> "0";
            case "wins" -> "0";
            case "uuid" -> unavailableValue;
            case "name_points", "entry", "line" -> formatTopEntry(noPlayerValue, 0, 0, unavailableValue);
            default -> noPlayerValue;
        };
    }

    /**
     * Same as topFallback but renders the wins template, e.g. "Nadie - 0 victorias" with the
     * defaults.
     */
    public String winsTopFallback(String field) {
        return switch (field) {
            case "points" -> "0";
            case "wins" -> "0";
            case "uuid" -> unavailableValue;
            case "name_points", "entry", "line" -> formatWinsTopEntry(noPlayerValue, 0, 0, unavailableValue);
            default -> noPlayerValue;
        };
    }

    /**
     * A null record renders the empty-slot entry, and a blank or null name is swapped for
     * noPlayerValue before formatting.
     */
    public String formatTopEntry(PlayerData data) {
        if (data == null) {
            return formatTopEntry(noPlayerValue, 0, 0, unavailableValue);
        }
        String name = data.playerName() == null || data.playerName().isBlank() ? noPlayerValue : data.playerName();
        return formatTopEntry(name, data.points(), data.wins(), data.playerId().toString());
    }

    public String formatWinsTopEntry(PlayerData data) {
        if (data == null) {
            return formatWinsTopEntry(noPlayerValue, 0, 0, unavailableValue);
        }
        String name = data.playerName() == null || data.playerName().isBlank() ? noPlayerValue : data.playerName();
        return formatWinsTopEntry(name, data.points(), data.wins(), data.playerId().toString());
    }

    /**
     * A null or blank configured template falls back to the default. Each token is replaced
     * literally with String.replace, so with "<name> - <points> puntos", name "PlayerOne" and 120
     * points the result is "PlayerOne - 120 puntos". Tokens the template does not contain are
     * simply ignored.
     */
    private String formatTopEntry(String name, int points, int wins, String uuid) {
        String format = topEntryFormat == null || topEntryFormat.isBlank() ? "<name> - <points> puntos" : topEntryFormat;
        return format
                .replace("<name>", name)
                .replace("<player>", name)
                .replace("<points>", String.valueOf(points))
                .replace("<wins>", String.valueOf(wins))
                .replace("<uuid>", uuid)
                .replace("%name%", name)
                .replace("%player%", name)
                .replace("%points%", String.valueOf(points))
                .replace("%wins%", String.valueOf(wins))
                .replace("%uuid%", uuid);
    }

    /**
     * Same substitution as formatTopEntry with the wins template; "PlayerOne" with 5 wins gives
     * "PlayerOne - 5 victorias" with the default.
     */
    private String formatWinsTopEntry(String name, int points, int wins, String uuid) {
        String format = winsTopEntryFormat == null || winsTopEntryFormat.isBlank() ? "<name> - <wins> victorias" : winsTopEntryFormat;
        return format
                .replace("<name>", name)
                .replace("<player>", name)
                .replace("<points>", String.valueOf(points))
                .replace("<wins>", String.valueOf(wins))
                .replace("<uuid>", uuid)
                .replace("%name%", name)
                .replace("%player%", name)
                .replace("%points%", String.valueOf(points))
                .replace("%wins%", String.valueOf(wins))
                .replace("%uuid%", uuid);
    }

    /**
     * Uses only cached data, so a participant whose data is not loaded shows 0 wins rather than
     * triggering a lookup.
     */
    private int participantWins(CaptureService.KothParticipantScore score) {
        if (playerDataService == null || score == null || score.participant() == null) {
            return 0;
        }
        return playerDataService.cached(score.participant().playerId()).map(PlayerData::wins).orElse(0);
    }

    /**
     * Takes the first koth in the order activeKoths() returns; with several koths running, only
     * that one is reported.
     */
    private Optional<Koth> activeKoth() {
        if (kothService == null) {
            return Optional.empty();
        }
        return kothService.activeKoths().stream().findFirst();
    }

    /**
     * A null koth or unset kothService counts as not running rather than throwing.
     */
    private boolean isRunning(Koth koth) {
        return kothService != null && koth != null && kothService.isRunning(koth);
    }

    private String nextGlobalScheduleName() {
        if (scheduleService == null) {
            return unavailableValue;
        }
        return scheduleService.nextScheduledKoth().map(entry -> entry.koth().displayName()).orElse(unavailableValue);
    }

    /**
     * Countdown to the global next start, using the d/h/m/s format of formatDuration; a start
     * already in the past shows "0s".
     */
    private String nextGlobalScheduleCountdown() {
        if (scheduleService == null) {
            return unavailableValue;
        }
        return scheduleService.nextScheduledKoth().map(entry -> formatDuration(secondsUntil(entry.startAt()))).orElse(unavailableValue);
    }

    private String nextGlobalScheduleSeconds() {
        if (scheduleService == null) {
            return unavailableValue;
        }
        return scheduleService.nextScheduledKoth().map(entry -> String.valueOf(secondsUntil(entry.startAt()))).orElse(unavailableValue);
    }

    /**
     * Printed in the zone stored in the schedule entry, not the player's; see the local variant
     * for per-player zones.
     */
    private String nextGlobalScheduleDate() {
        if (scheduleService == null) {
            return unavailableValue;
        }
        return scheduleService.nextScheduledKoth().map(entry -> DATE_TIME_FORMATTER.format(entry.startAt())).orElse(unavailableValue);
    }

    private String nextGlobalScheduleLocalDate(PlaceholderContext context) {
        if (scheduleService == null) {
            return unavailableValue;
        }
        return scheduleService.nextScheduledKoth().map(entry -> scheduleService.formatDisplayTime(entry.startAt(), context.player())).orElse(unavailableValue);
    }

    /**
     * nextRun yields the koth's next start as an Optional; an empty Optional means no upcoming run
     * and shows unavailableValue.
     */
    private String nextScheduleCountdown(Koth koth) {
        if (scheduleService == null) {
            return unavailableValue;
        }
        return scheduleService.nextRun(koth).map(next -> formatDuration(secondsUntil(next))).orElse(unavailableValue);
    }

    private String nextScheduleSeconds(Koth koth) {
        if (scheduleService == null) {
            return unavailableValue;
        }
        return scheduleService.nextRun(koth).map(next -> String.valueOf(secondsUntil(next))).orElse(unavailableValue);
    }

    private String nextScheduleDate(Koth koth) {
        if (scheduleService == null) {
            return unavailableValue;
        }
        return scheduleService.nextRun(koth).map(DATE_TIME_FORMATTER::format).orElse(unavailableValue);
    }

    /**
     * Takes the context rather than a koth because it needs both the koth (for nextRun) and the
     * player (for the display zone); with no koth in the context it returns unavailableValue.
     */
    private String nextScheduleLocalDate(PlaceholderContext context) {
        if (scheduleService == null) {
            return unavailableValue;
        }
        return koth(context)
                .flatMap(scheduleService::nextRun)
                .map(next -> scheduleService.formatDisplayTime(next, context.player()))
                .orElse(unavailableValue);
    }

    /**
     * Reads the current time in the start's own zone, truncates to whole seconds and clamps
     * negatives to 0. A start 90.7 s ahead gives 90, and one 5 s ago gives 0.
     */
    private long secondsUntil(ZonedDateTime startAt) {
        return Math.max(0L, Duration.between(ZonedDateTime.now(startAt.getZone()), startAt).toSeconds());
    }

    /**
     * Ended or idle koths give 0; otherwise the configured duration minus whole elapsed seconds,
     * clamped at 0. E.g. 300 s duration and 125.8 s elapsed give 175, shown as "2m 55s".
     */
    private int remainingSeconds(Koth koth) {
        if (koth.status() == KothStatus.FINISHED || koth.status() == KothStatus.STOPPED || koth.status() == KothStatus.INACTIVE) {
            return 0;
        }
        return Math.max(0, koth.captureSettings().eventDurationSeconds() - (int) koth.elapsed().toSeconds());
    }

    /**
     * A null koth counts as inactive, as do the FINISHED, STOPPED and INACTIVE statuses; any other
     * status counts as live.
     */
    private boolean isInactive(Koth koth) {
        return koth == null || koth.status() == KothStatus.FINISHED || koth.status() == KothStatus.STOPPED || koth.status() == KothStatus.INACTIVE;
    }

    /**
     * Minutes are not rolled into hours: 59 gives "59s", 125 gives "2m 5s", 3725 gives "62m 5s",
     * and a negative value gives "0s".
     */
    private String formatSeconds(int seconds) {
        int safe = Math.max(0, seconds);
        int minutes = safe / 60;
        int remainder = safe % 60;
        if (minutes <= 0) {
            return remainder + "s";
        }
        return minutes + "m " + remainder + "s";
    }

    /**
     * Whole values print without a decimal part (2.0 gives "2"). Others are rounded to two places
     * and then lose trailing zeros and a bare dot: 1.5 becomes "1.50" and then "1.5", 0.25 stays
     * "0.25", and 0.001 becomes "0.00", then "0." and finally "0".
     */
    private String formatDecimal(double value) {
        if (Math.rint(value) == value) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Shows at most three units and drops seconds once days appear. 90061 gives "1d 1h 1m", 3725
     * gives "1h 2m 5s", 125 gives "2m 5s", and a negative value gives "0s".
     */
    private String formatDuration(long seconds) {
        long safe = Math.max(0L, seconds);
        long days = safe / 86_400L;
        long hours = (safe % 86_400L) / 3_600L;
        long minutes = (safe % 3_600L) / 60L;
        long remainder = safe % 60L;
        if (days > 0) {
            return days + "d " + hours + "h " + minutes + "m";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m " + remainder + "s";
        }
        if (minutes > 0) {
            return minutes + "m " + remainder + "s";
        }
        return remainder + "s";
    }
}
