/*
 * Stores player statistics as one hand-built JSON object per player in players/<uuid>.json, KOTH
 * definitions as YAML files under koths/, and win history as one JSON object per line in
 * history.jsonl, all inside the inherited directory. The public load, save and leaderboard methods
 * wrap the blocking readers and writers in futures through the inherited supply and run helpers.
 * Writing goes through field, numeric and fieldInline, which escape backslashes and quotes.
 * Reading goes through string and longValue, which find a key by text search instead of a full
 * JSON parse, so they only need to read back the layout these writers produce. I/O failures are
 * logged instead of thrown, so readers return defaults or empty lists.
 */
package com.dorledex.storage;

import com.dorledex.model.Koth;
import com.dorledex.model.KothHistoryEntry;
import com.dorledex.user.PlayerData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class JsonStorageProvider extends AbstractFileStorageProvider {

    public JsonStorageProvider(JavaPlugin plugin, File directory) {
        super(plugin, directory, "DorleDex-JSON-Storage");
    }

    @Override
    public CompletableFuture<PlayerData> loadPlayer(UUID playerId, String playerName, String defaultLanguage) {
        // The inherited supply helper runs the file read and returns its result as a future; the
        // name and language given here are used only as fallbacks when the file lacks those keys.
        return supply(() -> readPlayer(playerId, playerName, defaultLanguage));
    }

    @Override
    public CompletableFuture<Void> savePlayer(PlayerData playerData) {
        return run(() -> writePlayer(playerData));
    }

    @Override
    protected void writePlayer(PlayerData data) {
        // One key per line with fixed two-space indent, matching the layout that string and
        // longValue search for. A null lastWin is written as an empty string so the key is always
        // present.
        String json = "{\n"
                + field("uuid", data.playerId().toString()) + ",\n"
                + field("name", data.playerName()) + ",\n"
                + field("language", data.language()) + ",\n"
                + numeric("wins", data.wins()) + ",\n"
                + numeric("participations", data.participations()) + ",\n"
                + numeric("capturesStarted", data.capturesStarted()) + ",\n"
                + numeric("capturesCompleted", data.capturesCompleted()) + ",\n"
                + numeric("totalCaptureSeconds", data.totalCaptureSeconds()) + ",\n"
                + numeric("consecutiveWins", data.consecutiveWins()) + ",\n"
                + field("lastWin", data.lastWin() == null ? "" : data.lastWin().toString()) + ",\n"
                + numeric("points", data.points()) + ",\n"
                + numeric("deathsDuringEvents", data.deathsDuringEvents()) + ",\n"
                + numeric("killsInsideZones", data.killsInsideZones()) + "\n"
                + "}\n";
        // The whole file is replaced on every save, since Files.writeString without options
        // creates or truncates.
        write(playerFile(data.playerId()), json);
    }

    @Override
    protected PlayerData readPlayer(UUID playerId, String playerName, String defaultLanguage) {
        File file = playerFile(playerId);
        // A player with no file yet gets the inherited default record instead of an error.
        if (!file.exists()) {
            return defaultPlayer(playerId, playerName, defaultLanguage);
        }
        // If reading fails, read returns "{}", so every lookup below falls back: name and language
        // to the passed values, counters to zero.
        String json = read(file);
        PlayerData data = new PlayerData(playerId, string(json, "name", playerName), string(json, "language", defaultLanguage));
        data.wins(integer(json, "wins", 0));
        data.participations(integer(json, "participations", 0));
        data.capturesStarted(integer(json, "capturesStarted", 0));
        data.capturesCompleted(integer(json, "capturesCompleted", 0));
        data.totalCaptureSeconds(longValue(json, "totalCaptureSeconds", 0));
        data.consecutiveWins(integer(json, "consecutiveWins", 0));
        data.lastWin(parseInstant(string(json, "lastWin", "")));
        data.points(integer(json, "points", 0));
        data.deathsDuringEvents(integer(json, "deathsDuringEvents", 0));
        data.killsInsideZones(integer(json, "killsInsideZones", 0));
        return data;
    }

    @Override
    public CompletableFuture<List<PlayerData>> leaderboardByPoints(int limit) {
        // Every call re-reads all player files. Players with zero points are dropped, the rest are
        // sorted by points descending with case-insensitive name as the tie-break, and a limit of
        // zero or less is raised to one.
        return supply(() -> readPlayers().stream()
                .filter(data -> data.points() > 0)
                .sorted(Comparator.<PlayerData>comparingInt(PlayerData::points).reversed().thenComparing(PlayerData::playerName, String.CASE_INSENSITIVE_ORDER))
                .limit(Math.max(1, limit))
                .toList());
    }

    @Override
    public CompletableFuture<List<PlayerData>> leaderboardByWins(int limit) {
        // Ties on wins are broken by points descending, then by case-insensitive name; players
        // with no wins are left out.
        return supply(() -> readPlayers().stream()
                .filter(data -> data.wins() > 0)
                .sorted(Comparator.<PlayerData>comparingInt(PlayerData::wins).reversed()
                        .thenComparing(Comparator.<PlayerData>comparingInt(PlayerData::points).reversed())
                        .thenComparing(PlayerData::playerName, String.CASE_INSENSITIVE_ORDER))
                .limit(Math.max(1, limit))
                .toList());
    }

    @Override
    protected void writeKoth(Koth koth) {
        // KOTH definitions are saved as YAML through the Bukkit configuration API, one file per
        // KOTH id, under the same storage directory.
        File file = new File(new File(directory, "koths"), koth.id() + ".yml");
        YamlConfiguration yaml = new YamlConfiguration();
        koth.write(yaml);
        try {
            File parent = file.getParentFile();
            // A failed mkdirs only logs a warning and the save is still attempted; any resulting
            // IOException is logged as severe below.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                plugin.getLogger().warning("Could not create JSON KOTH backup folder: " + parent);
            }
            yaml.save(file);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not save JSON KOTH YAML backup.", exception);
        }
    }

    @Override
    protected List<KothHistoryEntry> readHistory() {
        File file = new File(directory, "history.jsonl");
        if (!file.exists()) {
            // A missing file means no history yet and yields an immutable empty list.
            return List.of();
        }
        List<KothHistoryEntry> history = new ArrayList<>();
        try {
            // Each line is parsed on its own, so blank lines, such as a trailing newline, are
            // skipped. Missing keys fall back to zero, empty strings or empty lists.
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (line.isBlank()) {
                    continue;
                }
                history.add(new KothHistoryEntry(
                        longValue(line, "id", 0),
                        string(line, "kothId", ""),
                        string(line, "kothName", ""),
                        uuid(string(line, "winnerId", "")),
                        string(line, "winnerName", ""),
                        string(line, "winnerTeamId", ""),
                        string(line, "winnerTeamName", ""),
                        parseInstant(string(line, "date", "")),
                        longValue(line, "durationSeconds", 0),
                        parseUuidList(string(line, "participants", "")),
                        integer(line, "finalProgressSeconds", 0),
                        parseStringList(string(line, "rewards", ""))));
            }
        } catch (IOException exception) {
            // On a read error the entries parsed so far are still returned.
            plugin.getLogger().log(Level.SEVERE, "Could not read history JSONL.", exception);
        }
        return history;
    }

    @Override
    protected void appendHistory(KothHistoryEntry entry) {
        File file = new File(directory, "history.jsonl");
        // Entries with no positive id get the current epoch milliseconds as their id, and a null
        // date is replaced by the current instant. Numeric fields go in unquoted so longValue can
        // read them back. Rewards are joined with '|' to match the split in parseStringList.
        String json = "{"
                + fieldInline("id", String.valueOf(entry.id() > 0 ? entry.id() : System.currentTimeMillis()), false) + ","
                + fieldInline("kothId", entry.kothId(), true) + ","
                + fieldInline("kothName", entry.kothName(), true) + ","
                + fieldInline("winnerId", entry.winnerId() == null ? "" : entry.winnerId().toString(), true) + ","
                + fieldInline("winnerName", entry.winnerName(), true) + ","
                + fieldInline("winnerTeamId", entry.winnerTeamId(), true) + ","
                + fieldInline("winnerTeamName", entry.winnerTeamName(), true) + ","
                + fieldInline("date", entry.date() == null ? Instant.now().toString() : entry.date().toString(), true) + ","
                + fieldInline("durationSeconds", String.valueOf(entry.durationSeconds()), false) + ","
                + fieldInline("participants", joinUuidList(entry.participants()), true) + ","
                + fieldInline("finalProgressSeconds", String.valueOf(entry.finalProgressSeconds()), false) + ","
                + fieldInline("rewards", String.join("|", entry.rewards()), true)
                + "}\n";
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                plugin.getLogger().warning("Could not create storage folder: " + parent);
            }
            // CREATE with APPEND adds one line per entry without rewriting the earlier history.
            Files.writeString(file.toPath(), json, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not append history JSONL.", exception);
        }
    }

    /**
     * Creating the players folder here is a side effect of both reads and writes. A failure is
     * only logged, and the file path is still returned.
     */
    private File playerFile(UUID playerId) {
        File players = new File(directory, "players");
        if (!players.exists() && !players.mkdirs()) {
            plugin.getLogger().warning("Could not create player JSON folder: " + players);
        }
        return new File(players, playerId + ".json");
    }

    private List<PlayerData> readPlayers() {
        File players = new File(directory, "players");
        // listFiles returns null when the folder is absent or cannot be read; both that and an
        // empty folder give an empty list.
        File[] files = players.listFiles((ignored, name) -> name.endsWith(".json"));
        if (files == null || files.length == 0) {
            return List.of();
        }
        List<PlayerData> data = new ArrayList<>();
        for (File file : files) {
            try {
                String name = file.getName();
                // Drops the five-character ".json" suffix, so "1a2b…json" becomes the UUID text.
                // Files whose base name is not a UUID make fromString throw and are skipped by the
                // catch.
                UUID id = UUID.fromString(name.substring(0, name.length() - 5));
                // Empty fallbacks mean a file without a name key yields a player whose name is the
                // empty string.
                data.add(readPlayer(id, "", ""));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return data;
    }

    private void write(File file, String content) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                plugin.getLogger().warning("Could not create JSON storage folder: " + parent);
            }
            Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not write JSON file " + file, exception);
        }
    }

    private String read(File file) {
        try {
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not read JSON file " + file, exception);
            return "{}";
        }
    }

    /**
     * Produces an indented line such as   "name": "Steve" for the multi-line player file.
     */
    private String field(String key, String value) {
        return "  \"" + escape(key) + "\": \"" + escape(value) + "\"";
    }

    private String numeric(String key, long value) {
        return "  \"" + escape(key) + "\": " + value;
    }

    /**
     * Unquoted values are written as given, so callers pass only numeric text with quoted set to
     * false.
     */
    private String fieldInline(String key, String value, boolean quoted) {
        return "\"" + escape(key) + "\":" + (quoted ? "\"" + escape(value) + "\"" : value);
    }

    private String string(String json, String key, String fallback) {
        // Matches the first occurrence of the quoted key anywhere in the text, then takes the
        // first quoted value after the next colon.
        String marker = "\"" + key + "\"";
        int start = json.indexOf(marker);
        if (start < 0) {
            return fallback;
        }
        int colon = json.indexOf(':', start + marker.length());
        int quote = json.indexOf('"', colon + 1);
        if (colon < 0 || quote < 0) {
            return fallback;
        }
        StringBuilder builder = new StringBuilder();
        boolean escaped = false;
        // Undoes escape: a backslash makes the next character literal, so \" becomes " and \\
        // becomes \. The first unescaped quote ends the value. For "name": "A\"b" the result is
        // A"b. A value with no closing quote returns the fallback.
        for (int i = quote + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (escaped) {
                builder.append(c);
                escaped = false;
                continue;
            }
            if (c == '\\') {
                escaped = true;
                continue;
            }
            if (c == '"') {
                return builder.toString();
            }
            builder.append(c);
        }
        return fallback;
    }

    private int integer(String json, String key, int fallback) {
        // The long is narrowed to int by a cast, so stored values outside the int range wrap
        // instead of failing.
        return (int) longValue(json, key, fallback);
    }

    private List<String> parseStringList(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        // The regex escape makes the split happen on a literal pipe: "a|b" gives [a, b]. A blank
        // value gives an empty list, not a list holding one empty string.
        return List.of(value.split("\\|"));
    }

    private long longValue(String json, String key, long fallback) {
        String marker = "\"" + key + "\"";
        int start = json.indexOf(marker);
        if (start < 0) {
            return fallback;
        }
        int colon = json.indexOf(':', start + marker.length());
        if (colon < 0) {
            return fallback;
        }
        int valueStart = colon + 1;
        // Skips the space that the multi-line writer puts after the colon.
        while (valueStart < json.length() && Character.isWhitespace(json.charAt(valueStart))) {
            valueStart++;
        }
        int valueEnd = valueStart;
        // Accepts only digits and minus signs, so in "wins": 12, the scan stops at the comma and
        // yields 12.
        while (valueEnd < json.length() && (Character.isDigit(json.charAt(valueEnd)) || json.charAt(valueEnd) == '-')) {
            valueEnd++;
        }
        try {
            // An empty run, as when the value is quoted, makes parseLong throw
            // NumberFormatException, and the fallback is returned.
            return Long.parseLong(json.substring(valueStart, valueEnd));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private UUID uuid(String value) {
        try {
            // Blank or malformed text gives null instead of an exception, so a history line
            // without a winner id still loads.
            return value == null || value.isBlank() ? null : UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private String escape(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of
        // each quote is not doubled again. Null becomes the empty string.
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
