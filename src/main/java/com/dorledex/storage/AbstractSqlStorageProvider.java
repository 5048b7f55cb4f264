/*
 * Implements storage on a JDBC database, with subclasses supplying the driver class, the JDBC URL
 * and the storage key. initialize loads libraries into a separate class loader, instantiates and
 * registers the driver, builds a connection factory from configuration and then creates or widens
 * the schema; it must finish before any other call, because connection() uses the factory it sets.
 * Every read and write is queued through run or supply on one daemon thread and opens its own
 * connection per call. Player rows are mapped by readPlayerData, and history rows store
 * participant and reward lists as delimited text. close stops the queue before releasing the
 * factory, the driver and the libraries.
 */
package com.dorledex.storage;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.model.Koth;
import com.dorledex.model.KothHistoryEntry;
import com.dorledex.user.PlayerData;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

abstract class AbstractSqlStorageProvider implements StorageProvider {

    protected final JavaPlugin plugin;
    protected final ConfigManager configManager;
    protected final ExternalLibraryManager libraryManager;
    /**
     * One worker thread, so SQL operations run one at a time in the order they were submitted.
     */
    protected final ExecutorService executor;
    /**
     * Set by initialize and null until then; close skips it in that case.
     */
    private SqlConnectionFactory connectionFactory;
    /**
     * Kept so that close can deregister exactly the instance that was registered.
     */
    private Driver shim;

    AbstractSqlStorageProvider(JavaPlugin plugin, ConfigManager configManager, ExternalLibraryManager libraryManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.libraryManager = libraryManager;
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "DorleDex-SQL-Storage");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void initialize() {
        try {
            ClassLoader classLoader = libraryManager.loadLibraries();
            Class<?> driverClass = Class.forName(driverClassName(), true, classLoader);
            // Uses the public no-argument constructor; a missing or failing constructor surfaces
            // as ReflectiveOperationException and is rethrown below as IllegalStateException.
            Object driver = driverClass.getConstructor().newInstance();
            // the driver comes from a separate class loader, so it is registered through a shim
            if (driver instanceof Driver jdbcDriver) {
                // Registration happens only when the loaded class really implements Driver;
                // otherwise shim stays null.
                DriverManager.registerDriver(shim = new DriverShim(jdbcDriver));
            }
            this.connectionFactory = createConnectionFactory(classLoader);
            // Must come after the factory is assigned, because migrate obtains its connection
            // through connection().
            migrate();
        } catch (ReflectiveOperationException | SQLException exception) {
            throw new IllegalStateException("Could not initialize SQL storage using driver " + driverClassName(), exception);
        }
    }

    @Override
    public CompletableFuture<PlayerData> loadPlayer(UUID playerId, String playerName, String defaultLanguage) {
        return supply(() -> {
            try (Connection connection = connection();
                 PreparedStatement statement = connection.prepareStatement(
                         "SELECT * FROM dorledex_players WHERE uuid = ?"
                 )) {
                statement.setString(1, playerId.toString());
                try (ResultSet result = statement.executeQuery()) {
                    // No row means the player has no stored data: a fresh PlayerData with the
                    // caller's name and default language is returned, and nothing is written.
                    if (!result.next()) {
                        return new PlayerData(playerId, playerName, defaultLanguage);
                    }
                    return readPlayerData(result, playerId, playerName, defaultLanguage);
                }
            } catch (SQLException exception) {
                throw new IllegalStateException("Could not load player data for " + playerId, exception);
            }
        });
    }

    @Override
    public CompletableFuture<Void> savePlayer(PlayerData data) {
        return run(() -> {
            try (Connection connection = connection()) {
                // Delete followed by insert works as an upsert without dialect-specific syntax;
                // inside one transaction either both apply or, on failure, the rollback keeps the
                // old row.
                connection.setAutoCommit(false);
                try (PreparedStatement delete = connection.prepareStatement(
                        "DELETE FROM dorledex_players WHERE uuid = ?"
                );
                     PreparedStatement insert = connection.prepareStatement("""
                             INSERT INTO dorledex_players
                             (uuid, name, language, wins, participations, captures_started, captures_completed, total_capture_seconds,
                              consecutive_wins, last_win, points, deaths_during_events, kills_inside_zones)
                             VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                             """)) {
                    delete.setString(1, data.playerId().toString());
                    delete.executeUpdate();

                    insert.setString(1, data.playerId().toString());
                    insert.setString(2, data.playerName());
                    insert.setString(3, data.language());
                    insert.setInt(4, data.wins());
                    insert.setInt(5, data.participations());
                    insert.setInt(6, data.capturesStarted());
                    insert.setInt(7, data.capturesCompleted());
                    insert.setLong(8, data.totalCaptureSeconds());
                    insert.setInt(9, data.consecutiveWins());
                    // lastWin is stored as Instant text in ISO-8601 form, or as SQL NULL when it
                    // is absent, which is what parseInstant reads back.
                    insert.setString(10, data.lastWin() == null ? null : data.lastWin().toString());
                    insert.setInt(11, data.points());
                    insert.setInt(12, data.deathsDuringEvents());
                    insert.setInt(13, data.killsInsideZones());
                    insert.executeUpdate();
                    connection.commit();
                } catch (SQLException exception) {
                    // Undoes the delete so that a failed insert does not leave the player without
                    // a row, then rethrows to the outer handler, which wraps the exception.
                    connection.rollback();
                    throw exception;
                } finally {
                    // Restores auto-commit on every path, so the connection is not left in
                    // manual-commit mode when it is closed.
                    connection.setAutoCommit(true);
                }
            } catch (SQLException exception) {
                throw new IllegalStateException("Could not save player data for " + data.playerId(), exception);
            }
        });
    }

    @Override
    public CompletableFuture<List<PlayerData>> leaderboardByPoints(int limit) {
        // Only players with positive points appear, highest first with name as the tie-breaker;
        // limit is clamped to at least 1, so both 0 and -5 fetch one row.
        return leaderboard("""
                SELECT * FROM dorledex_players
                WHERE points > 0
                ORDER BY points DESC, name ASC
                LIMIT ?
                """, Math.max(1, limit));
    }

    @Override
    public CompletableFuture<List<PlayerData>> leaderboardByWins(int limit) {
        // Same shape ranked by wins, with points and then name breaking ties, so two players on 3
        // wins each are ordered by their points.
        return leaderboard("""
                SELECT * FROM dorledex_players
                WHERE wins > 0
                ORDER BY wins DESC, points DESC, name ASC
                LIMIT ?
                """, Math.max(1, limit));
    }

    @Override
    public CompletableFuture<Void> saveKoth(Koth koth) {
        return run(() -> {
            // The KOTH is serialized into a YAML section named koth and stored as one text column,
            // so its fields need no columns of their own.
            YamlConfiguration yaml = new YamlConfiguration();
            koth.write(yaml.createSection("koth"));
            String serialized = yaml.saveToString();

            try (Connection connection = connection()) {
                connection.setAutoCommit(false);
                // The same delete-and-insert transaction as in savePlayer, keyed by the KOTH id.
                try (PreparedStatement delete = connection.prepareStatement("DELETE FROM dorledex_koths WHERE id = ?");
                     PreparedStatement insert = connection.prepareStatement("INSERT INTO dorledex_koths (id, yaml) VALUES (?, ?)")) {
                    delete.setString(1, koth.id());
                    delete.executeUpdate();
                    insert.setString(1, koth.id());
                    insert.setString(2, serialized);
                    insert.executeUpdate();
                    connection.commit();
                } catch (SQLException exception) {
                    connection.rollback();
                    throw exception;
                } finally {
                    connection.setAutoCommit(true);
                }
            } catch (SQLException exception) {
                throw new IllegalStateException("Could not save KOTH " + koth.id(), exception);
            }
        });
    }

    @Override
    public CompletableFuture<List<KothHistoryEntry>> loadHistory() {
        return supply(() -> {
            List<KothHistoryEntry> history = new ArrayList<>();
            // Rows come back in descending id order, so with ids assigned on insert the latest
            // entries come first.
            try (Connection connection = connection();
                 PreparedStatement statement = connection.prepareStatement(
                         "SELECT * FROM dorledex_history ORDER BY id DESC");
                 ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    // Text columns are decoded leniently: a bad winner id becomes null, a bad date
                    // becomes EPOCH, and malformed participant ids are skipped, so one bad value
                    // does not fail the whole load.
                    history.add(new KothHistoryEntry(
                            result.getLong("id"),
                            result.getString("koth_id"),
                            result.getString("koth_name"),
                            parseUuid(result.getString("winner_id")),
                            result.getString("winner_name"),
                            result.getString("winner_team_id"),
                            result.getString("winner_team_name"),
                            parseInstant(result.getString("date")),
                            result.getLong("duration_seconds"),
                            parseUuidList(result.getString("participants")),
                            result.getInt("final_progress_seconds"),
                            parseStringList(result.getString("rewards"))
                    ));
                }
                return history;
            } catch (SQLException exception) {
                throw new IllegalStateException("Could not load KOTH history.", exception);
            }
        });
    }

    @Override
    public CompletableFuture<Void> saveHistory(KothHistoryEntry entry) {
        return run(() -> {
            try (Connection connection = connection();
                 PreparedStatement statement = connection.prepareStatement("""
                         INSERT INTO dorledex_history
                         (koth_id, koth_name, winner_id, winner_name, winner_team_id, winner_team_name, date,
                          duration_seconds, participants, final_progress_seconds, rewards)
                         VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                         """)) {
                statement.setString(1, entry.kothId());
                statement.setString(2, entry.kothName());
                // An absent winner id is stored as SQL NULL, which parseUuid reads back as null.
                statement.setString(3, entry.winnerId() == null ? null : entry.winnerId().toString());
                statement.setString(4, entry.winnerName());
                statement.setString(5, entry.winnerTeamId());
                statement.setString(6, entry.winnerTeamName());
                // The date column is NOT NULL, so a missing date is replaced by the current
                // instant.
                statement.setString(7, entry.date() == null ? Instant.now().toString() : entry.date().toString());
                statement.setLong(8, entry.durationSeconds());
                // Participants are joined with commas and rewards with pipes, the same separators
                // parseUuidList and parseStringList split on; an empty reward list is stored as
                // empty text and read back as an empty list.
                statement.setString(9, joinUuidList(entry.participants()));
                statement.setInt(10, entry.finalProgressSeconds());
                statement.setString(11, String.join("|", entry.rewards()));
                statement.executeUpdate();
            } catch (SQLException exception) {
                throw new IllegalStateException("Could not save KOTH history for " + entry.kothId(), exception);
            }
        });
    }

    @Override
    public CompletableFuture<Void> close() {
        // Runs outside executor because awaiting that executor's termination from its own thread
        // could never succeed; queued SQL finishes, or is interrupted after five seconds, before
        // the factory is closed underneath it.
        return CompletableFuture.runAsync(() -> {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                executor.shutdownNow();
            }
            // Null when initialize failed before the factory was created.
            if (connectionFactory != null) {
                connectionFactory.close();
            }
            try {
                // Failures here are ignored so that library cleanup below still runs.
                DriverManager.deregisterDriver(shim);
            } catch (SQLException ignored) {
            }
            // Closed last, once the factory and the driver that came from its class loader have
            // been released.
            libraryManager.close();
        });
    }

    /**
     * Name of this back end, used in the warning logged when pooling is unavailable.
     */
    protected abstract String storageKey();

    /**
     * Fully qualified driver class, loaded reflectively in initialize and also passed to the
     * pooled factory.
     */
    protected abstract String driverClassName();

    /**
     * Target URL used by both the pooled factory and the direct one.
     */
    protected abstract String jdbcUrl();

    /**
     * A blank or missing username or password is left out entirely instead of being sent as an
     * empty string; ssl is always set, to true or false, and defaults to false.
     */
    protected Properties connectionProperties() {
        Properties properties = new Properties();
        String username = configManager.database().getString("storage.sql.username", "");
        String password = configManager.database().getString("storage.sql.password", "");
        if (!username.isBlank()) {
            properties.setProperty("user", username);
        }
        if (!password.isBlank()) {
            properties.setProperty("password", password);
        }
        properties.setProperty("ssl", String.valueOf(configManager.database().getBoolean("storage.sql.use-ssl", false)));
        return properties;
    }

    /**
     * Each call hands out a connection that the caller closes through try-with-resources; the
     * factory is only set once initialize has reached that step.
     */
    protected Connection connection() throws SQLException {
        return connectionFactory.connection();
    }

    /**
     * CREATE TABLE IF NOT EXISTS leaves existing tables alone, and the ensureColumn calls then add
     * any listed column an existing table lacks, so this can run on every start.
     */
    protected void migrate() throws SQLException {
        try (Connection connection = connection();
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS dorledex_schema (version INTEGER NOT NULL)");
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS dorledex_players (
                        uuid VARCHAR(36) PRIMARY KEY,
                        name VARCHAR(64),
                        language VARCHAR(16),
                        wins INTEGER NOT NULL DEFAULT 0,
                        participations INTEGER NOT NULL DEFAULT 0,
                        captures_started INTEGER NOT NULL DEFAULT 0,
                        captures_completed INTEGER NOT NULL DEFAULT 0,
                        total_capture_seconds BIGINT NOT NULL DEFAULT 0,
                        consecutive_wins INTEGER NOT NULL DEFAULT 0,
                        last_win VARCHAR(64),
                        points INTEGER NOT NULL DEFAULT 0,
                        deaths_during_events INTEGER NOT NULL DEFAULT 0,
                        kills_inside_zones INTEGER NOT NULL DEFAULT 0
                    )
                    """);
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS dorledex_koths (
                        id VARCHAR(64) PRIMARY KEY,
                        yaml TEXT NOT NULL
                    )
                    """);
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS dorledex_history (
                        id %s,
                        koth_id VARCHAR(64) NOT NULL,
                        koth_name VARCHAR(128) NOT NULL,
                        winner_id VARCHAR(36),
                        winner_name VARCHAR(64),
                        winner_team_id VARCHAR(128),
                        winner_team_name VARCHAR(128),
                        date VARCHAR(64) NOT NULL,
                        duration_seconds BIGINT NOT NULL,
                        participants TEXT,
                        final_progress_seconds INTEGER NOT NULL,
                        rewards TEXT
                    )
                    """.formatted(historyIdDefinition()));
            // Tables created with fewer columns gain the missing ones here; columns already
            // present are left untouched.
            ensureColumn(connection, "dorledex_players", "language", "VARCHAR(16)");
            ensureColumn(connection, "dorledex_players", "participations", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn(connection, "dorledex_players", "captures_started", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn(connection, "dorledex_players", "captures_completed", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn(connection, "dorledex_players", "total_capture_seconds", "BIGINT NOT NULL DEFAULT 0");
            ensureColumn(connection, "dorledex_players", "consecutive_wins", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn(connection, "dorledex_players", "last_win", "VARCHAR(64)");
            ensureColumn(connection, "dorledex_players", "points", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn(connection, "dorledex_players", "deaths_during_events", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn(connection, "dorledex_players", "kills_inside_zones", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn(connection, "dorledex_history", "winner_team_id", "VARCHAR(128)");
            ensureColumn(connection, "dorledex_history", "winner_team_name", "VARCHAR(128)");
            ensureColumn(connection, "dorledex_history", "participants", "TEXT");
            ensureColumn(connection, "dorledex_history", "final_progress_seconds", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn(connection, "dorledex_history", "rewards", "TEXT");
        }
    }

    /**
     * Default auto-increment key syntax; subclasses override it where the database spells this
     * differently.
     */
    protected String historyIdDefinition() {
        return "INTEGER PRIMARY KEY AUTOINCREMENT";
    }

    /**
     * Logs at SEVERE and rethrows so the future completes exceptionally; each operation has
     * already wrapped its SQLException in IllegalStateException before it gets here.
     */
    protected CompletableFuture<Void> run(Runnable runnable) {
        return CompletableFuture.runAsync(() -> {
            try {
                runnable.run();
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.SEVERE, "SQL storage operation failed.", exception);
                throw exception;
            }
        }, executor);
    }

    protected <T> CompletableFuture<T> supply(Supplier<T> supplier) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return supplier.get();
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.SEVERE, "SQL storage operation failed.", exception);
                throw exception;
            }
        }, executor);
    }

    /**
     * Shared by both leaderboards; the statement's single parameter is the LIMIT placeholder.
     */
    private CompletableFuture<List<PlayerData>> leaderboard(String sql, int limit) {
        return supply(() -> {
            List<PlayerData> leaderboard = new ArrayList<>();
            try (Connection connection = connection();
                 PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setInt(1, limit);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        // The row's own name and language are passed as fallbacks, so the stored
                        // values are kept as they are; a uuid that is not a valid UUID makes
                        // fromString throw, which fails the whole future.
                        leaderboard.add(readPlayerData(result,
                                UUID.fromString(result.getString("uuid")),
                                result.getString("name"),
                                result.getString("language")));
                    }
                }
                return leaderboard;
            } catch (SQLException exception) {
                throw new IllegalStateException("Could not load player leaderboard.", exception);
            }
        });
    }

    private PlayerData readPlayerData(ResultSet result, UUID playerId, String playerName, String defaultLanguage)
            throws SQLException {
        // Stored name and language take priority unless they are null or blank, so a blank stored
        // language falls back to defaultLanguage.
        PlayerData data = new PlayerData(
                playerId,
                valueOrFallback(result.getString("name"), playerName),
                valueOrFallback(result.getString("language"), defaultLanguage)
        );
        data.wins(result.getInt("wins"));
        data.participations(result.getInt("participations"));
        data.capturesStarted(result.getInt("captures_started"));
        data.capturesCompleted(result.getInt("captures_completed"));
        data.totalCaptureSeconds(result.getLong("total_capture_seconds"));
        data.consecutiveWins(result.getInt("consecutive_wins"));
        // lastWin is null when the column is empty and EPOCH when its text cannot be parsed.
        data.lastWin(parseInstant(result.getString("last_win")));
        data.points(result.getInt("points"));
        data.deathsDuringEvents(result.getInt("deaths_during_events"));
        data.killsInsideZones(result.getInt("kills_inside_zones"));
        return data;
    }

    private String valueOrFallback(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    // probes the column with an empty select and adds it when the probe fails
    private void ensureColumn(Connection connection, String table, String column, String definition) throws SQLException {
        try (Statement check = connection.createStatement()) {
            // WHERE 1 = 0 makes the probe return no rows, so it only checks that the column
            // resolves; any SQLException, not only one for a missing column, leads to the ALTER
            // below.
            ResultSet ignored = check.executeQuery("SELECT " + column + " FROM " + table + " WHERE 1 = 0");
            if (ignored != null) {
                ignored.close();
            }
        } catch (SQLException missing) {
            // If the ALTER also fails, its SQLException escapes and aborts migrate, and with it
            // initialize.
            try (Statement alter = connection.createStatement()) {
                alter.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
            }
        }
    }

    private SqlConnectionFactory createConnectionFactory(ClassLoader classLoader) {
        Properties properties = connectionProperties();
        try {
            // Pool defaults when the keys are unset: at most 10 connections, at least 2 idle,
            // 10000 ms to obtain a connection, a 600000 ms (10 minute) idle timeout and a 1800000
            // ms (30 minute) maximum lifetime.
            int maximumPoolSize = configManager.database().getInt("storage.sql.pool.maximum-pool-size", 10);
            int minimumIdle = configManager.database().getInt("storage.sql.pool.minimum-idle", 2);
            long connectionTimeout = configManager.database().getLong("storage.sql.pool.connection-timeout-milliseconds", 10000L);
            long idleTimeout = configManager.database().getLong("storage.sql.pool.idle-timeout-milliseconds", 600000L);
            long maximumLifetime = configManager.database().getLong("storage.sql.pool.maximum-lifetime-milliseconds", 1800000L);
            return new HikariConnectionFactory(
                    classLoader,
                    jdbcUrl(),
                    driverClassName(),
                    properties,
                    maximumPoolSize,
                    minimumIdle,
                    connectionTimeout,
                    idleTimeout,
                    maximumLifetime
            );
        } catch (ReflectiveOperationException exception) {
            // Without the pool classes, every connection() call goes straight to the driver with
            // the same URL and properties.
            plugin.getLogger().warning("HikariCP is not available in libraries. Falling back to direct DriverManager connections for " + storageKey() + ".");
            return new DriverManagerConnectionFactory(jdbcUrl(), properties);
        }
    }

    /**
     * Blank or malformed text yields null instead of throwing, so a single bad history value
     * cannot abort loadHistory.
     */
    private UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Null for empty text and EPOCH for unparsable text, which lets readers tell a missing value
     * from a corrupt one.
     */
    private Instant parseInstant(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Instant.parse(value);
        } catch (RuntimeException ignored) {
            return Instant.EPOCH;
        }
    }

    /**
     * A valid id, then a junk token, then another valid id gives a two-element list; null or blank
     * input gives an empty immutable list.
     */
    private List<UUID> parseUuidList(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        List<UUID> ids = new ArrayList<>();
        for (String token : value.split(",")) {
            UUID uuid = parseUuid(token.trim());
            if (uuid != null) {
                ids.add(uuid);
            }
        }
        return ids;
    }

    private String joinUuidList(List<UUID> ids) {
        if (ids == null || ids.isEmpty()) {
            return "";
        }
        return String.join(",", ids.stream().map(UUID::toString).toList());
    }

    /**
     * Splits on a literal pipe, escaped because split takes a regular expression; the resulting
     * list is immutable.
     */
    private List<String> parseStringList(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        return List.of(value.split("\\|"));
    }
}
