/*
 * Runs the plugin against each storage type and checks that stats, leaderboards and history
 * survive a restart on the same directory. It also checks that a missing driver, or one failing
 * its checksum, falls back to JSON. configure writes database.yml, copies driver jars from
 * target/drivers into the plugin's libraries folder and, for network databases, drops the old
 * tables first. win starts example and ticks until it ends. last returns the newest console lines
 * without the plugin prefix.
 */
package com.dorledex.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dorledex.TestServer;
import com.dorledex.api.DorleDexProvider;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.server.StandInPlayer;

/** Each storage type through the plugin: driver jars from target/drivers put in plugins/DorleDex/libraries/ as a user does. */
class StorageTest {
    /**
     * Relative to the working directory; the jars must already be there when the tests run.
     */
    private static final Path DRIVERS = Path.of("target/drivers");

    @ParameterizedTest
    @ValueSource(strings = {"JSON", "H2", "SQLITE", "MARIADB", "MYSQL", "POSTGRESQL"})
    void statsLeaderboardsAndHistoryOutliveARestart(String type) throws Exception {
        // A fresh directory per type keeps runs apart; the second start reuses it to prove the
        // data persisted.
        Path root = Files.createTempDirectory("dorledex");
        configure(root, type);
        try (TestServer test = TestServer.start(root)) {
            // The first start must log no SEVERE lines.
            assertEquals(List.of(), test.log.stream().filter(line -> line.startsWith("SEVERE")).toList());
            test.console("dorledex database");
            // dorledex database names the active storage type in its last line.
            assertTrue(last(test, 1).get(0).contains(type), test.server.consoleOutput().toString());
            // The HikariCP jar is copied only for MARIADB and JSON needs none, so every other SQL
            // type logs that it is missing.
            assertEquals(!type.equals("JSON") && !type.equals("MARIADB"), test.logged("HikariCP is not available"));
            // One-second captures keep each win short.
            TestServer.set(root, "koths/example.yml", "capture.required-seconds", 1);
            test.console("dorledex reload");
            StandInPlayer alice = test.join("Alice");
            // Alice chooses Spanish, so her stats later come back with Spanish words.
            alice.command("dorledex language es_ES");
            win(test);
            // Alice wins twice at the default points, which the later leaderboard shows as 20
            // points in total.
            win(test);
            alice.walkTo(20, 64, 20);
            // Alice leaves the zone and wins become worth 50, so Bob's single win scores 50
            // points.
            TestServer.set(root, "config.yml", "statistics.points-per-win", 50);
            test.console("dorledex reload");
            test.join("Bob");
            win(test);
        }
        try (TestServer test = TestServer.start(root)) {
            // Stats may load after the start, so this waits until both players appear on both
            // boards.
            assertTrue(test.await(() -> DorleDexProvider.get().leaderboardByPoints(10).size() == 2
                    && DorleDexProvider.get().leaderboardByWins(10).size() == 2), test.log::toString);
            test.console("dorledex top");
            // By points Bob leads, 50 to 20; by wins Alice leads, 2 to 1.
            assertEquals(List.of("#1 Bob - 50 points, 1 wins", "#2 Alice - 20 points, 2 wins"), last(test, 2));
            test.console("dorledex top wins");
            assertEquals(List.of("#1 Alice - 20 points, 2 wins", "#2 Bob - 50 points, 1 wins"), last(test, 2));
            test.console("dorledex history");
            // Waits until the header line containing KOTH sits above the three entries.
            assertTrue(test.await(() -> last(test, 4).get(0).contains("KOTH")));
            List<String> history = last(test, 3);
            assertTrue(history.stream().allMatch(line -> line.contains("Example - ")), history.toString());
            // The winner is the last word of each history line.
            List<String> winners = history.stream().map(line -> line.substring(line.lastIndexOf(' ') + 1)).toList();
            // JSON lists history oldest first, while the SQL stores list it newest first.
            assertEquals(type.equals("JSON") ? List.of("Alice", "Alice", "Bob") : List.of("Bob", "Alice", "Alice"), winners);
            StandInPlayer alice = test.join("Alice");
            alice.command("dorledex stats");
            String stats = alice.received().getLast();
            // The Spanish stats line shows 2 wins and ends with the 20 points.
            assertTrue(stats.contains("victorias 2,") && stats.endsWith("puntos 20"), stats);
        }
    }

    @Test
    void missingOrTamperedDriverFallsBackToJson() throws Exception {
        Path root = Files.createTempDirectory("dorledex");
        // SQLITE is requested without its jar, which must log the hint and run on JSON.
        TestServer.set(root, "database.yml", "storage.type", "SQLITE");
        try (TestServer test = TestServer.start(root)) {
            assertTrue(test.logged("Put sqlite-jdbc.jar in libraries/"), test.log.toString());
            test.console("dorledex database");
            assertTrue(last(test, 1).get(0).contains("JSON"));
        }
        Path jar = root.resolve("plugins/DorleDex/libraries/sqlite-jdbc.jar");
        Files.copy(DRIVERS.resolve("sqlite-jdbc.jar"), jar);
        // The recorded checksum is not the copied jar's, so the next start must refuse to load it
        // and fall back to JSON again.
        TestServer.set(root, "database.yml", "libraries.checksums.sqlite-jdbc.jar", "0".repeat(64));
        try (TestServer test = TestServer.start(root)) {
            assertTrue(test.logged("Checksum mismatch for sqlite-jdbc.jar. The library was not loaded."), test.log.toString());
            test.console("dorledex database");
            assertTrue(last(test, 1).get(0).contains("JSON"));
        }
    }

    private static void configure(Path root, String type) throws Exception {
        TestServer.set(root, "database.yml", "storage.type", type);
        Path libraries = Files.createDirectories(root.resolve("plugins/DorleDex/libraries"));
        // JSON maps to an empty name and copies no jars.
        String jar = Map.of("H2", "h2.jar", "SQLITE", "sqlite-jdbc.jar", "MARIADB", "mariadb-java-client.jar",
                "MYSQL", "mysql-connector-j.jar", "POSTGRESQL", "postgresql.jar").getOrDefault(type, "");
        List<String> jars = switch (type) {
            case "JSON" -> List.of();
            // MARIADB also gets HikariCP and slf4j-api.
            case "MARIADB" -> List.of(jar, "HikariCP.jar", "slf4j-api.jar");
            default -> List.of(jar);
        };
        for (String name : jars) {
            Files.copy(DRIVERS.resolve(name), libraries.resolve(name));
        }
        if (type.equals("H2")) {
            // H2 gets its real SHA-256 recorded, so a checksum that matches still loads the
            // driver.
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(DRIVERS.resolve(jar))));
            TestServer.set(root, "database.yml", "libraries.checksums.h2.jar", sha);
        }
        if (List.of("MARIADB", "MYSQL", "POSTGRESQL").contains(type)) {
            String host = System.getenv("DORLEDEX_SQL_HOST");
            // Skips the network types instead of failing when the database host is not provided.
            assumeTrue(host != null, "DORLEDEX_SQL_HOST and the other DORLEDEX_SQL_* variables are not set (.ci/run sets them)");
            boolean postgres = type.equals("POSTGRESQL");
            String port = System.getenv(postgres ? "DORLEDEX_POSTGRESQL_PORT" : "DORLEDEX_MARIADB_PORT");
            // MYSQL uses the same server and port as MARIADB, but its own database so their tables
            // stay apart.
            String database = type.equals("MYSQL") ? "dorledex_mysql" : "dorledex";
            TestServer.set(root, "database.yml", "storage.sql.host", host);
            TestServer.set(root, "database.yml", "storage.sql.port", Integer.parseInt(port));
            TestServer.set(root, "database.yml", "storage.sql.database", database);
            TestServer.set(root, "database.yml", "storage.sql.username", System.getenv("DORLEDEX_SQL_USER"));
            TestServer.set(root, "database.yml", "storage.sql.password", System.getenv("DORLEDEX_SQL_PASSWORD"));
            // the servers keep tables between runs: start from none
            String driverJar = postgres ? "postgresql.jar" : "mariadb-java-client.jar";
            // Loading the driver in its own class loader, with the platform loader as parent,
            // keeps it off the test classpath; MYSQL tables are cleared through the MariaDB
            // driver.
            try (URLClassLoader loader = new URLClassLoader(new URL[]{DRIVERS.resolve(driverJar).toUri().toURL()},
                    ClassLoader.getPlatformClassLoader())) {
                Driver driver = (Driver) Class.forName(postgres ? "org.postgresql.Driver" : "org.mariadb.jdbc.Driver", true, loader)
                        .getConstructor().newInstance();
                Properties login = new Properties();
                login.setProperty("user", System.getenv("DORLEDEX_SQL_USER"));
                login.setProperty("password", System.getenv("DORLEDEX_SQL_PASSWORD"));
                String url = "jdbc:" + (postgres ? "postgresql" : "mariadb") + "://" + host + ":" + port + "/" + database
                        + (postgres ? "" : "?sslMode=disable");
                try (Connection connection = driver.connect(url, login); Statement statement = connection.createStatement()) {
                    for (String table : List.of("dorledex_schema", "dorledex_players", "dorledex_koths", "dorledex_history")) {
                        statement.execute("DROP TABLE IF EXISTS " + table);
                    }
                }
            }
        }
    }

    private static void win(TestServer test) {
        test.console("dorledex start example");
        // Gives the capture up to 200 ticks to end; failing means the KOTH was still running.
        assertTrue(test.server.tickUntil(() -> !DorleDexProvider.get().isRunning("example"), 200));
    }

    private static List<String> last(TestServer test, int count) {
        List<String> output = test.server.consoleOutput();
        // subList throws if the console has fewer than count lines.
        return output.subList(output.size() - count, output.size()).stream().map(line -> line.replace("[DorleDex] ", "")).toList();
    }
}
