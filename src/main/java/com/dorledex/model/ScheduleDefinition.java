/*
 * Immutable record describing when a KOTH runs: optional weekdays, a time of day, a repeat
 * interval in minutes, a timezone name, repeat and auto-start flags, and the announcement lead
 * times in seconds. The compact constructor normalises every construction path, including the
 * convenience constructor and each with* copy. fromSection parses a config section leniently,
 * skipping unknown day names and unparsable times instead of failing. write emits the same keys,
 * setting default values to null so Bukkit removes those keys. Each with* method returns a new
 * instance with one component replaced.
 */
package com.dorledex.model;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;

public record ScheduleDefinition(boolean enabled, Set<DayOfWeek> days, LocalTime time, int intervalMinutes, String timezone, boolean repeat, boolean autoStart, List<Integer> announcements) {

    public ScheduleDefinition {
        // The result is always immutable and non-null; Set.copyOf rejects null elements with an
        // exception.
        days = days == null || days.isEmpty() ? Set.of() : Set.copyOf(days);
        intervalMinutes = Math.max(0, intervalMinutes);
        timezone = timezone == null ? "" : timezone.trim();
        // Keeps the first occurrence of each positive value in order, so [60, 0, 60, -5, 30]
        // becomes [60, 30].
        announcements = announcements == null ? List.of() : announcements.stream()
                .filter(value -> value != null && value > 0)
                .distinct()
                .toList();
    }

    /**
     * Shorthand for an enabled schedule with no timezone and with repeat and auto-start on.
     */
    public ScheduleDefinition(Set<DayOfWeek> days, LocalTime time, int intervalMinutes, List<Integer> announcements) {
        this(true, days, time, intervalMinutes, "", true, true, announcements);
    }

    /**
     * Parsed entries default to enabled when no "enabled" key is present.
     */
    public static ScheduleDefinition fromSection(ConfigurationSection section, List<Integer> defaultAnnouncements) {
        return fromSection(section, defaultAnnouncements, true);
    }

    public static ScheduleDefinition fromSection(ConfigurationSection section, List<Integer> defaultAnnouncements, boolean defaultEnabled) {
        Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        // Names are trimmed and uppercased, so "monday" and " Friday " parse, while an
        // abbreviation such as "Mon" is skipped silently.
        for (String value : section.getStringList("days")) {
            try {
                days.add(DayOfWeek.valueOf(value.trim().toUpperCase()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        LocalTime time = null;
        String rawTime = section.getString("time");
        // Uses ISO-8601 local time, so "18:00" and "18:00:30" parse, while any other format leaves
        // time null.
        if (rawTime != null && !rawTime.isBlank()) {
            try {
                time = LocalTime.parse(rawTime);
            } catch (RuntimeException ignored) {
            }
        }
        int intervalMinutes = section.getInt("interval-minutes", 0);
        // The entry's own list is used only when the key holds a list; otherwise the caller's
        // default applies, which Koth.fromSection supplies as the shared announcement list.
        List<Integer> announcements = section.isList("announcements")
                ? section.getIntegerList("announcements")
                : defaultAnnouncements;
        return new ScheduleDefinition(
                section.getBoolean("enabled", defaultEnabled),
                days,
                time,
                Math.max(0, intervalMinutes),
                section.getString("timezone", ""),
                section.getBoolean("repeat", true),
                section.getBoolean("auto-start", true),
                announcements == null ? List.of() : announcements.stream()
                .filter(value -> value != null && value > 0)
                .distinct()
                .toList()
        );
    }

    /**
     * Setting a key to null removes it from a Bukkit section, so empty or default values leave no
     * key behind. Days are always written, even as an empty list.
     */
    public void write(ConfigurationSection section) {
        section.set("enabled", enabled);
        section.set("days", days.stream().map(Enum::name).collect(Collectors.toList()));
        section.set("time", time == null ? null : time.toString());
        section.set("interval-minutes", intervalMinutes <= 0 ? null : intervalMinutes);
        section.set("timezone", timezone == null || timezone.isBlank() ? null : timezone);
        section.set("repeat", repeat);
        section.set("auto-start", autoStart);
        section.set("announcements", announcements == null || announcements.isEmpty() ? null : announcements);
    }

    public ScheduleDefinition withEnabled(boolean enabled) {
        return new ScheduleDefinition(enabled, days, time, intervalMinutes, timezone, repeat, autoStart, announcements);
    }

    public ScheduleDefinition withDays(Set<DayOfWeek> days) {
        // Null becomes an empty set; the compact constructor copies the set again either way.
        return new ScheduleDefinition(enabled, days == null ? Set.of() : Set.copyOf(days), time, intervalMinutes, timezone, repeat, autoStart, announcements);
    }

    public ScheduleDefinition withTime(LocalTime time) {
        return new ScheduleDefinition(enabled, days, time, intervalMinutes, timezone, repeat, autoStart, announcements);
    }

    public ScheduleDefinition withIntervalMinutes(int intervalMinutes) {
        return new ScheduleDefinition(enabled, days, time, Math.max(0, intervalMinutes), timezone, repeat, autoStart, announcements);
    }

    public ScheduleDefinition withTimezone(String timezone) {
        return new ScheduleDefinition(enabled, days, time, intervalMinutes, timezone == null ? "" : timezone.trim(), repeat, autoStart, announcements);
    }

    public ScheduleDefinition withRepeat(boolean repeat) {
        return new ScheduleDefinition(enabled, days, time, intervalMinutes, timezone, repeat, autoStart, announcements);
    }

    public ScheduleDefinition withAutoStart(boolean autoStart) {
        return new ScheduleDefinition(enabled, days, time, intervalMinutes, timezone, repeat, autoStart, announcements);
    }

    /**
     * Applies the same filtering as the compact constructor, so the result matches passing the raw
     * list: [30, 30, 0] becomes [30].
     */
    public ScheduleDefinition withAnnouncements(List<Integer> announcements) {
        List<Integer> clean = announcements == null ? List.of() : announcements.stream()
                .filter(value -> value != null && value > 0)
                .distinct()
                .toList();
        return new ScheduleDefinition(enabled, days, time, intervalMinutes, timezone, repeat, autoStart, clean);
    }
}
