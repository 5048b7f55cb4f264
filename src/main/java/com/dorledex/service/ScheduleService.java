/*
 * Runs a repeating timer that walks every enabled KOTH's enabled schedules. For each schedule it
 * works out the next start in that schedule's own time zone, sends countdown announcements and,
 * when the start is within a second, starts the event or only records the window. Two key sets are
 * shared across ticks so that each announcement and start is handled once, and they are pruned on
 * every tick. Call reload before start so the timer uses the configured zones. Otherwise
 * everything runs in UTC with empty display maps. The display helpers choose a zone for each
 * player from their locale so that start times can be shown in local time.
 */
package com.dorledex.service;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.koth.KothManager;
import com.dorledex.language.TextService;
import com.dorledex.model.Koth;
import com.dorledex.model.ScheduleDefinition;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.scheduler.TaskHandle;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class ScheduleService {
    private static final String DEFAULT_DISPLAY_TIME_FORMAT = "yyyy-MM-dd HH:mm z";

    private final ConfigManager configManager;
    private final KothManager kothManager;
    private final KothService kothService;
    private final TextService textService;
    private final PluginScheduler scheduler;
    /**
     * Holds keys of the form id:nextLocalDateTime:start. More than one tick can fall inside the
     * start window, and a key already here stops a second start for the same run.
     */
    private final Set<String> startedWindows = new HashSet<>();
    /**
     * Holds keys like the start keys but ending in :announce:<seconds>, so that each lead time is
     * announced once per run.
     */
    private final Set<String> announcedWindows = new HashSet<>();
    /**
     * Starts as NOOP so that the first start or shutdown can call cancel without a null check.
     */
    private TaskHandle task = TaskHandle.NOOP;
    private ZoneId zoneId = ZoneId.of("UTC");
    private DateTimeFormatter displayTimeFormatter = DateTimeFormatter.ofPattern(DEFAULT_DISPLAY_TIME_FORMAT);
    private Map<String, ZoneId> displayZonesByLocale = Map.of();
    private Map<String, ZoneId> displayZonesByCountry = Map.of();
    private Map<String, String> displayZoneLabels = Map.of();

    public ScheduleService(
        ConfigManager configManager,
        KothManager kothManager,
        KothService kothService,
        TextService textService,
        PluginScheduler scheduler
    ) {
        this.configManager = configManager;
        this.kothManager = kothManager;
        this.kothService = kothService;
        this.textService = textService;
        this.scheduler = scheduler;
    }

    /**
     * An unknown or malformed zone id falls back to UTC. Every display map is rebuilt and replaced
     * as a whole rather than merged.
     */
    public void reload() {
        String zone = configManager.config().getString("schedule.timezone", "UTC");
        try {
            this.zoneId = ZoneId.of(zone);
        } catch (RuntimeException ignored) {
            this.zoneId = ZoneId.of("UTC");
        }
        this.displayTimeFormatter = displayFormatter();
        this.displayZonesByLocale = loadDisplayZonesByLocale();
        this.displayZonesByCountry = loadDisplayZonesByCountry();
        this.displayZoneLabels = loadDisplayZoneLabels();
    }

    public void start() {
        // Cancelling first means repeated start calls, for example after a reload, leave only one
        // timer running.
        task.cancel();
        task = scheduler.runGlobalTimer(this::tick, 20L, 20L);
    }

    public void shutdown() {
        task.cancel();
    }

    public ZoneId zoneId() {
        return zoneId;
    }

    /**
     * The lookup runs from most to least specific. For locale en_US it tries the locale map at
     * "en_US", then the country map at "US", then the locale map at "en", and finally the server
     * zone. A runtime failure while reading the locale also ends at the server zone.
     */
    public ZoneId displayZoneId(Player player) {
        if (player == null) {
            return zoneId;
        }
        try {
            Locale locale = player.locale();
            if (locale != null) {
                String language = locale.getLanguage();
                String country = locale.getCountry();
                if (language != null && !language.isBlank()) {
                    if (country != null && !country.isBlank()) {
                        ZoneId exact = displayZonesByLocale.get(normalizeLocaleKey(language + "_" + country));
                        if (exact != null) {
                            return exact;
                        }
                        ZoneId countryZone = displayZonesByCountry.get(normalizeCountryKey(country));
                        if (countryZone != null) {
                            return countryZone;
                        }
                    }
                    ZoneId languageOnly = displayZonesByLocale.get(normalizeLocaleKey(language));
                    if (languageOnly != null) {
                        return languageOnly;
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        return zoneId;
    }

    public String displayZoneLabel(Player player) {
        ZoneId zone = displayZoneId(player);
        // Labels are keyed by the raw zone id. A zone with no label, for example America/New_York,
        // is shown as its id.
        return displayZoneLabels.getOrDefault(zone.getId(), zone.getId());
    }

    public String formatDisplayTime(ZonedDateTime startAt, Player player) {
        if (startAt == null) {
            return "";
        }
        // Keeps the same instant and only changes the wall-clock zone before formatting with the
        // configured pattern.
        return displayTimeFormatter.format(startAt.withZoneSameInstant(displayZoneId(player)));
    }

    public Optional<ZonedDateTime> nextRun(Koth koth) {
        if (koth == null || !koth.enabled()) {
            return Optional.empty();
        }
        // Each schedule is evaluated in its own zone. The earliest instant wins, because
        // ZonedDateTime's natural order compares instants first.
        return koth.schedules().stream()
            .filter(ScheduleDefinition::enabled)
            .map(schedule -> {
                ZoneId scheduleZone = scheduleZone(schedule);
                LocalDateTime next = nextRun(schedule, ZonedDateTime.now(scheduleZone));
                return next == null ? null : next.atZone(scheduleZone);
            })
            .filter(Objects::nonNull)
            .min(Comparator.naturalOrder());
    }

    public Optional<ScheduledKoth> nextScheduledKoth() {
        // Works like nextRun(Koth) but across all KOTHs, keeping the KOTH with its start time.
        return kothManager.all().stream()
            .filter(Koth::enabled)
            .flatMap(koth -> koth.schedules().stream()
                .filter(ScheduleDefinition::enabled)
                .map(schedule -> {
                    ZoneId scheduleZone = scheduleZone(schedule);
                    LocalDateTime next = nextRun(schedule, ZonedDateTime.now(scheduleZone));
                    return next == null ? null : new ScheduledKoth(koth, next.atZone(scheduleZone));
                })
                .filter(Objects::nonNull))
            .min(Comparator.comparing(ScheduledKoth::startAt));
    }

    private void tick() {
        // Pruning uses dates in the server zone, while the keys hold dates in each schedule's
        // zone. This is why the filter below keeps a day either side.
        ZonedDateTime cleanupNow = ZonedDateTime.now(zoneId);
        for (Koth koth : kothManager.all()) {
            if (!koth.enabled()) {
                continue;
            }
            for (ScheduleDefinition schedule : koth.schedules()) {
                if (schedule.enabled()) {
                    handleSchedule(koth, schedule, ZonedDateTime.now(scheduleZone(schedule)));
                }
            }
        }
        LocalDate today = cleanupNow.toLocalDate();
        // a key holds the date in its entry's zone, up to a day before or after today here
        Predicate<String> stale = key -> Stream.of(today.minusDays(1), today, today.plusDays(1)).noneMatch(day -> key.contains(day.toString()));
        // Any key whose text contains none of the three date strings is dropped, so both sets stay
        // bounded however long the server runs.
        startedWindows.removeIf(stale);
        announcedWindows.removeIf(stale);
    }

    private void handleSchedule(Koth koth, ScheduleDefinition schedule, ZonedDateTime now) {
        LocalDateTime next = nextRun(schedule, now);
        if (next == null) {
            return;
        }
        // Both sides are local times in the schedule zone, and toSeconds truncates toward zero. A
        // start 0.6 seconds away therefore gives 0.
        long secondsUntil = Duration.between(now.toLocalDateTime(), next).toSeconds();

        for (Integer announcement : schedule.announcements()) {
            // Allows one second of slack so that a tick landing slightly early or late still
            // matches. With announcement 60, ticks at 61 and 60 seconds both match, but only the
            // first adds the key and sends the message.
            if (Math.abs(secondsUntil - announcement) <= 1L) {
                String key = koth.id() + ":" + next + ":announce:" + announcement;
                if (announcedWindows.add(key)) {
                    announce(koth, "messages.schedule.announcement", announcement);
                }
            }
        }

        // A start is caught only when it is between 0 and 1 seconds away. Once that time has
        // passed, nextRun moves on to the following slot, so a missed window is not started late.
        if (secondsUntil >= 0L && secondsUntil <= 1L) {
            String key = koth.id() + ":" + next + ":start";
            if (startedWindows.add(key)) {
                // Without auto-start nothing is launched. The window is still recorded, and a
                // one-shot schedule is disabled.
                if (!schedule.autoStart()) {
                    disableOneShotSchedule(koth, schedule);
                    return;
                }
                // Defaults to 1, so by default a start needs at least one player online.
                int minimumOnline = configManager.config().getInt("schedule.minimum-online-players", 1);
                if (Bukkit.getOnlinePlayers().size() < minimumOnline) {
                    announce(koth, "messages.schedule.cancelled-not-enough-players", 0);
                    disableOneShotSchedule(koth, schedule);
                    return;
                }
                // A failed start is only logged. The one-shot schedule is still disabled below, so
                // it is not retried.
                try {
                    kothService.start(koth.id());
                } catch (RuntimeException exception) {
                    configManager.logger().warning("Scheduled KOTH " + koth.id() + " could not start: " + exception.getMessage());
                }
                disableOneShotSchedule(koth, schedule);
            }
        }
    }

    private void disableOneShotSchedule(Koth koth, ScheduleDefinition schedule) {
        // Repeating schedules stay enabled.
        if (schedule.repeat()) {
            return;
        }
        // indexOf returns -1 when the schedule is no longer in the list, and in that case nothing
        // changes.
        int index = koth.schedules().indexOf(schedule);
        // The schedule is disabled in memory first. If saving then fails, the old definition is
        // put back so that memory and storage agree.
        if (index >= 0 && koth.updateSchedule(index, schedule.withEnabled(false)) && !kothManager.save(koth)) {
            koth.updateSchedule(index, schedule);
        }
    }

    private LocalDateTime nextRun(ScheduleDefinition schedule, ZonedDateTime now) {
        if (schedule.intervalMinutes() > 0) {
            // Treating the local time as UTC counts minutes from a local-time epoch, so slots line
            // up with local clock multiples of the interval. With interval 15 at local 10:07:30,
            // the minute count mod 15 is 7. The code adds 8 minutes to get 10:15:30 and then cuts
            // to 10:15:00.
            long minute = now.toLocalDateTime().toEpochSecond(ZoneOffset.UTC) / 60;
            int remainder = (int) (minute % schedule.intervalMinutes());
            ZonedDateTime candidate = now.plusMinutes(remainder == 0 ? 0 : schedule.intervalMinutes() - remainder).withSecond(0).withNano(0);
            // Cutting the seconds can land before now. At 10:15:30 the remainder is 0 and the
            // result is 10:15:00, which is in the past, so the interval is added to give 10:30:00.
            if (candidate.toLocalDateTime().isBefore(now.toLocalDateTime())) {
                candidate = candidate.plusMinutes(schedule.intervalMinutes());
            }
            return candidate.toLocalDateTime();
        }

        LocalTime time = schedule.time();
        if (time == null) {
            return null;
        }
        // An empty day set means every day. Scanning today plus seven more days finds a weekly
        // slot whose time has already passed today on the same weekday next week.
        for (int offset = 0; offset <= 7; offset++) {
            LocalDate date = now.toLocalDate().plusDays(offset);
            DayOfWeek day = date.getDayOfWeek();
            if (schedule.days().isEmpty() || schedule.days().contains(day)) {
                LocalDateTime candidate = LocalDateTime.of(date, time);
                // A candidate equal to now still counts as upcoming.
                if (!candidate.isBefore(now.toLocalDateTime())) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private ZoneId scheduleZone(ScheduleDefinition schedule) {
        // A null, blank or unparseable schedule zone falls back to the server zone.
        String configured = schedule == null ? "" : schedule.timezone();
        if (configured == null || configured.isBlank()) {
            return zoneId;
        }
        try {
            return ZoneId.of(configured);
        } catch (RuntimeException ignored) {
            return zoneId;
        }
    }

    public record ScheduledKoth(Koth koth, ZonedDateTime startAt) {
    }

    private DateTimeFormatter displayFormatter() {
        String pattern = configManager.config().getString("schedule.display.time-format", DEFAULT_DISPLAY_TIME_FORMAT);
        try {
            // A blank pattern uses the default. An invalid pattern is logged and also falls back
            // to the default.
            return DateTimeFormatter.ofPattern(pattern == null || pattern.isBlank() ? DEFAULT_DISPLAY_TIME_FORMAT : pattern);
        } catch (RuntimeException exception) {
            configManager.logger().warning("Invalid schedule.display.time-format '" + pattern + "'. Using " + DEFAULT_DISPLAY_TIME_FORMAT + ".");
            return DateTimeFormatter.ofPattern(DEFAULT_DISPLAY_TIME_FORMAT);
        }
    }

    private Map<String, ZoneId> loadDisplayZonesByLocale() {
        ConfigurationSection section = configManager.config().getConfigurationSection("schedule.display.timezone-by-locale");
        return loadZoneMap(section, "schedule.display.timezone-by-locale", true);
    }

    private Map<String, ZoneId> loadDisplayZonesByCountry() {
        ConfigurationSection section = configManager.config().getConfigurationSection("schedule.display.timezone-by-country");
        return loadZoneMap(section, "schedule.display.timezone-by-country", false);
    }

    /**
     * Keys are normalised the same way as the lookups in displayZoneId, using locale form or
     * country form depending on localeKeys. A blank value is skipped silently, an invalid zone is
     * logged and skipped, and the result is an immutable copy.
     */
    private Map<String, ZoneId> loadZoneMap(ConfigurationSection section, String path, boolean localeKeys) {
        if (section == null) {
            return Map.of();
        }
        Map<String, ZoneId> zones = new HashMap<>();
        for (String key : section.getKeys(false)) {
            String value = section.getString(key);
            if (value == null || value.isBlank()) {
                continue;
            }
            try {
                zones.put(localeKeys ? normalizeLocaleKey(key) : normalizeCountryKey(key), ZoneId.of(value));
            } catch (RuntimeException exception) {
                configManager.logger().warning("Invalid timezone '" + value + "' for " + path + "." + key + ".");
            }
        }
        return Map.copyOf(zones);
    }

    private Map<String, String> loadDisplayZoneLabels() {
        ConfigurationSection section = configManager.config().getConfigurationSection("schedule.display.timezone-labels");
        if (section == null) {
            return Map.of();
        }
        Map<String, String> labels = new HashMap<>();
        for (String key : section.getKeys(false)) {
            String value = section.getString(key);
            if (value != null && !value.isBlank()) {
                // Keys are stored as written, unnormalised, because they are matched against
                // ZoneId.getId().
                labels.put(key, value);
            }
        }
        return Map.copyOf(labels);
    }

    /**
     * Hyphens become underscores, and the text is split only at the first underscore. For example
     * "EN-us" becomes "en_US", and "pt" becomes "pt".
     */
    private String normalizeLocaleKey(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String cleaned = value.trim().replace('-', '_');
        int separator = cleaned.indexOf('_');
        if (separator < 0) {
            return cleaned.toLowerCase(Locale.ROOT);
        }
        return cleaned.substring(0, separator).toLowerCase(Locale.ROOT)
            + "_"
            + cleaned.substring(separator + 1).toUpperCase(Locale.ROOT);
    }

    private String normalizeCountryKey(String value) {
        // Upper-cases the key so that "us" and "US" both match the country map.
        return value == null || value.isBlank() ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    private void announce(Koth koth, String key, int secondsBefore) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only players holding the notifications permission are told. The cancellation message
            // passes 0 for seconds_before.
            if (player.hasPermission("dorledex.player.notifications")) {
                PlaceholderContext playerContext = PlaceholderContext.builder()
                    .player(player)
                    .koth(koth)
                    .value("seconds_before", secondsBefore)
                    .build();
                // Sending is handed to the scheduler's per-player entity task rather than done
                // directly on this timer's thread.
                scheduler.runEntity(player, () -> textService.send(player, "lang:" + key, playerContext));
            }
        }
    }
}
