/*
 * Picks a language code for each player and looks up translation keys in per-language YAML files
 * obtained from ConfigManager, walking a fallback chain and returning a bracketed placeholder when
 * no file has the key. reload copies the language settings and menu flags from the main config and
 * clears the record of warned keys; until it runs, the hardcoded defaults apply. languageFor tries
 * the manual resolver, then the client locale, then the default language. raw and rawList share
 * one search order, and the resolveLangReference methods route values prefixed "lang:" through
 * them. Only the three built-in codes ever count as available.
 */
package com.dorledex.language;

import com.dorledex.configuration.ConfigManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/** Resolves canonical language files, player language and safe fallback lookups. */
public final class LanguageService {
    private final ConfigManager configManager;
    /**
     * Concurrent set of "language:key" pairs, so each missing key is logged once per language
     * until reload clears it.
     */
    private final Set<String> missingWarnings = ConcurrentHashMap.newKeySet();
    private final Set<String> availableLanguages = new LinkedHashSet<>(List.of("en_US", "es_ES", "ru_RU"));
    /**
     * The default resolver returns null, which isAvailable rejects, so lookup moves on to client
     * detection.
     */
    private Function<Player, String> manualLanguageResolver = _player -> null;
    private String defaultLanguage = "es_ES";
    private String fallbackLanguage = "en_US";
    private List<String> fallbackLanguages = List.of("en_US");
    private boolean autoDetectClient = true;
    private boolean closeAfterSelection = true;
    private boolean refreshAfterSelection = false;

    public LanguageService(ConfigManager configManager) { this.configManager = configManager; }

    public void reload() {
        FileConfiguration config = configManager.config();
        this.defaultLanguage = normalize(config.getString("language.default", "es_ES"));
        this.fallbackLanguage = normalize(config.getString("language.fallback", "en_US"));
        // Entries that normalize to null stay in the list; searchOrder skips them through
        // isAvailable.
        this.fallbackLanguages = config.getStringList("language.fallbacks").stream().map(this::normalize).toList();
        this.autoDetectClient = config.getBoolean("language.auto-detect-client", true);
        this.closeAfterSelection = config.getBoolean("language.menu.close-after-selection", true);
        this.refreshAfterSelection = config.getBoolean("language.menu.refresh-after-selection", false);
        // Clearing lets keys that are still missing after a reload be reported again.
        missingWarnings.clear();
    }

    public void manualLanguageResolver(Function<Player, String> resolver) {
        this.manualLanguageResolver = Objects.requireNonNull(resolver, "resolver");
    }

    public String languageFor(Player player) {
        if (player != null) {
            // A resolver answer such as "ES-es" normalizes to "es_ES" and is accepted; an unknown
            // code falls through.
            String manual = normalize(manualLanguageResolver.apply(player));
            if (isAvailable(manual)) return manual;
            if (autoDetectClient) {
                String detected = detectClientLanguage(player);
                if (isAvailable(detected)) return detected;
            }
        }
        // The fallback language is returned without an availability check when the default is
        // unavailable.
        return isAvailable(defaultLanguage) ? defaultLanguage : fallbackLanguage;
    }

    public String raw(Player player, String languageOrNull, String key) {
        String language = normalize(languageOrNull);
        // A null or unavailable hint is replaced by the player's language, or by the default when
        // there is no player.
        if (!isAvailable(language)) language = player == null ? defaultLanguage : languageFor(player);
        for (String candidate : searchOrder(language)) {
            FileConfiguration file = configManager.get("languages/" + candidate + ".yml");
            if (file.contains(key)) {
                // List values are joined with newlines, so ["a", "b"] becomes "a\nb".
                if (file.isList(key)) return String.join("\n", file.getStringList(key));
                return file.getString(key, readableKey(key));
            }
        }
        warnMissing(key, language);
        return readableKey(key);
    }

    public List<String> rawList(Player player, String languageOrNull, String key) {
        String language = normalize(languageOrNull);
        if (!isAvailable(language)) language = player == null ? defaultLanguage : languageFor(player);
        for (String candidate : searchOrder(language)) {
            FileConfiguration file = configManager.get("languages/" + candidate + ".yml");
            if (file.contains(key)) {
                // Lists come back as stored; a scalar value is wrapped in a one-element list.
                if (file.isList(key)) return file.getStringList(key);
                return List.of(file.getString(key, readableKey(key)));
            }
        }
        warnMissing(key, language);
        return List.of(readableKey(key));
    }

    public String resolveLangReference(Player player, String value) {
        if (value == null) return "";
        // "lang:menu.title" looks up key "menu.title" in the player's language; other values pass
        // through unchanged.
        if (value.startsWith("lang:")) return raw(player, null, value.substring("lang:".length()));
        return value;
    }

    public List<String> resolveLangReferenceList(Player player, List<String> values) {
        List<String> resolved = new ArrayList<>();
        for (String value : values) {
            // One reference can expand into several lines; null entries become empty strings, but
            // the list itself must not be null.
            if (value != null && value.startsWith("lang:")) resolved.addAll(rawList(player, null, value.substring("lang:".length())));
            else resolved.add(value == null ? "" : value);
        }
        return resolved;
    }

    /**
     * Normalizing first makes "en" and "EN-us" both match "en_US".
     */
    public boolean isAvailable(String language) { return language != null && availableLanguages.contains(normalize(language)); }
    public Set<String> availableLanguages() { return Set.copyOf(availableLanguages); }
    public boolean closeAfterSelection() { return closeAfterSelection; }
    public boolean refreshAfterSelection() { return refreshAfterSelection; }
    public String defaultLanguage() { return defaultLanguage; }
    public String fallbackLanguage() { return fallbackLanguage; }

    /**
     * Builds primary, fallback, each configured fallback, then default; the LinkedHashSet keeps
     * first positions and drops repeats, so primary ru_RU with fallback en_US and default es_ES
     * gives [ru_RU, en_US, es_ES].
     */
    private List<String> searchOrder(String primary) {
        LinkedHashSet<String> order = new LinkedHashSet<>();
        if (isAvailable(primary)) order.add(normalize(primary));
        if (isAvailable(fallbackLanguage)) order.add(fallbackLanguage);
        for (String fallback : fallbackLanguages) {
            if (isAvailable(fallback)) order.add(normalize(fallback));
        }
        if (isAvailable(defaultLanguage)) order.add(defaultLanguage);
        // en_US is added unconditionally, so every search ends with it unless it appeared earlier.
        order.add("en_US");
        return List.copyOf(order);
    }

    private String detectClientLanguage(Player player) {
        try {
            Locale locale = player.locale();
            if (locale == null) return null;
            String language = locale.getLanguage();
            String country = locale.getCountry();
            // An exact language_country match wins; "es" with "MX" gives es_MX, which is
            // unavailable, so the language-only mapping to es_ES follows.
            if (country != null && !country.isBlank() && isAvailable(language + "_" + country)) return normalize(language + "_" + country);
            if ("es".equalsIgnoreCase(language)) return "es_ES";
            if ("ru".equalsIgnoreCase(language)) return "ru_RU";
            if ("en".equalsIgnoreCase(language)) return "en_US";
            return null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Blank input yields null; "EN-us" becomes "en_US", bare "ru" becomes "ru_RU", and an unknown
     * bare code such as "pt" is returned as trimmed.
     */
    private String normalize(String language) {
        if (language == null || language.isBlank()) return null;
        String cleaned = language.trim().replace('-', '_');
        int separator = cleaned.indexOf('_');
        if (separator < 0) {
            return switch (cleaned.toLowerCase(Locale.ROOT)) {
                case "en" -> "en_US";
                case "es" -> "es_ES";
                case "ru" -> "ru_RU";
                default -> cleaned;
            };
        }
        return cleaned.substring(0, separator).toLowerCase(Locale.ROOT)
                + "_" + cleaned.substring(separator + 1).toUpperCase(Locale.ROOT);
    }

    private String readableKey(String key) {
        if (key == null || key.isBlank()) return "Missing translation";
        // The last dotted segment with dashes and underscores turned into spaces, so
        // "menu.close-button" gives "[close button]"; a key without dots uses the whole key.
        String leaf = key.substring(key.lastIndexOf('.') + 1).replace('-', ' ').replace('_', ' ');
        return "[" + leaf + "]";
    }

    private void warnMissing(String key, String language) {
        String warningKey = language + ":" + key;
        if (missingWarnings.add(warningKey)) {
            configManager.logger().warning("Missing translation key '" + key + "' for language " + language + ". This warning is shown once per key.");
        }
    }
}
