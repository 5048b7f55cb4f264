/*
 * Runs the /dorledex command from the console and as joined players. The tests cover the default
 * files written on first enable and left unchanged on a second start, and help and tab completion
 * filtered by permission. They also cover diagnostics, wand selection and position commands,
 * language switching with translated stats and leaderboards, hologram actions, run controls and
 * error replies. Each test gets a new server from the field initializer; the AfterEach hook closes
 * it and fails if a missing translation key was logged. The console and as helpers clear earlier
 * output first, so each returns only one command's reply.
 */
package com.dorledex.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.DorleDexPlugin;
import com.dorledex.TestServer;
import com.dorledex.api.DorleDexProvider;
import com.dorledex.configuration.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class CommandTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts its own server.
     */
    private TestServer test = TestServer.start();

    @AfterEach
    void stop() {
        test.close();
        // Checked after close, so messages logged during shutdown count too.
        assertFalse(test.logged("Missing translation key"), test.log::toString);
    }

    private String console(String command) {
        // Clearing first means the result holds only this command's output. test.console also
        // ticks twice so that replies from the scheduler arrive.
        test.server.consoleOutput().clear();
        test.console(command);
        return String.join("\n", test.server.consoleOutput());
    }

    private static String as(StandInPlayer player, String command) {
        // Clearing first means the result holds only this command's replies.
        player.received().clear();
        player.command(command);
        return String.join("\n", player.received());
    }

    private StandInPlayer admin() {
        StandInPlayer admin = test.join("Admin");
        // Operator status gives the permissions the admin subcommands need, as the wand and create
        // checks in mistakesAnswerWithTheirOwnMessages show.
        admin.setOp(true);
        return admin;
    }

    private long holograms() {
        // Holograms are counted as TextDisplay entities in the world.
        return test.server.entities().stream().filter(TextDisplay.class::isInstance).count();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(null);
    }

    @Test
    void enableSavesDefaultsPrintsBannerAndRewritesNothingNextTime() throws Exception {
        // Every default resource and the example KOTH must exist after the first enable. The
        // TreeMap size of 28 fixes how many distinct files that is.
        List<String> files = new ArrayList<>(field(ConfigManager.class, "DEFAULT_RESOURCES"));
        files.add("koths/example.yml");
        Map<String, String> first = new TreeMap<>();
        for (String file : files) {
            assertTrue(test.data(file).isFile(), file);
            first.put(file, Files.readString(test.data(file).toPath()));
        }
        assertEquals(28, first.size());
        // The console output must be exactly the banner lines followed by the version line.
        List<String> banner = new ArrayList<>(List.of((String[]) field(DorleDexPlugin.class, "STARTUP_BANNER")));
        banner.add("Version: 1.0.0");
        assertEquals(banner, test.server.consoleOutput());

        test.close();
        // Starting again on the same root is like a server that ran before. Every file must read
        // back with the same text.
        test = TestServer.start(test.root);
        for (String file : files) assertEquals(first.get(file), Files.readString(test.data(file).toPath()), file);
    }

    @Test
    void helpAndCompletionOfferOnlyPermittedSubcommands() {
        StandInPlayer alex = test.join("Alex");
        List<String> playerCommands = List.of("help", "menu", "language", "stats", "top", "list", "info", "teleport");
        // A player without operator rights is offered only these eight subcommands, in this order.
        assertEquals(playerCommands, test.server.complete(alex, "dorledex "));
        String help = as(alex, "dorledex help");
        assertTrue(help.startsWith("[DorleDex] DorleDex commands:"), help);
        // One header line plus one line per permitted subcommand.
        assertEquals(playerCommands.size() + 1, help.lines().count());
        assertFalse(help.contains("/dorledex create"));

        // Bare /dorledex from the console gives 31 lines, more than the player's nine lines of
        // help.
        assertEquals(31, console("dorledex").lines().count());
        // Completion keeps only entries starting with the typed h, including the holo alias.
        assertEquals(List.of("help", "history", "hologram", "holo"), test.server.complete(test.server.getConsoleSender(), "dorledex h"));
        assertEquals(List.of("example"), test.server.complete(alex, "dorledex info e"));
        assertEquals(List.of("points", "wins"), test.server.complete(alex, "dorledex top "));
    }

    @Test
    void diagnosticsAndListAnswerTheConsole() {
        // A fresh server has only the example KOTH, and it is inactive.
        assertEquals("[DorleDex] KOTHs:\n[DorleDex] - example (Example) INACTIVE", console("dorledex list"));
        String info = console("dorledex info example");
        assertTrue(info.contains("KOTH example: Example") && info.contains("Mode: TIME, required: 60 seconds"), info);
        String version = "[DorleDex] DorleDex 1.0.0 - storage JSON, 1 KOTHs, 0 running";
        assertEquals(version, console("dorledex version"));
        assertEquals(version, console("dorledex ver"));
        assertEquals("[DorleDex] Storage: JSON", console("dorledex database"));
        // Starting example changes running in the debug line from 0 to 1.
        test.console("dorledex start example");
        assertEquals("[DorleDex] Storage: JSON, KOTHs: 1, running: 1", console("dorledex debug"));
    }

    @Test
    void wandSelectionCreatesKoth() {
        StandInPlayer admin = admin();
        assertEquals("[DorleDex] You received the KOTH selection wand.", as(admin, "dorledex wand"));
        assertEquals(Material.GOLDEN_AXE, admin.getInventory().getItem(0).getType());
        // The two clicks set the corners, and the file stores them as min and max. center.x 15.5
        // matches CuboidRegion.center: (10 + 20 + 1) / 2.
        admin.leftClickBlock(10, 63, 10);
        admin.rightClickBlock(20, 66, 20);
        assertTrue(admin.received().getLast().contains("Selection complete"), admin.received()::toString);
        assertEquals("[DorleDex] KOTH arena created.", as(admin, "dorledex create arena"));
        YamlConfiguration arena = test.yaml("koths/arena.yml");
        assertEquals(List.of(10, 63, 10, 20, 66, 20), List.of(arena.getInt("region.min.x"), arena.getInt("region.min.y"),
                arena.getInt("region.min.z"), arena.getInt("region.max.x"), arena.getInt("region.max.y"), arena.getInt("region.max.z")));
        assertEquals(15.5, arena.getDouble("center.x"));
        assertTrue(test.data("holograms/arena.yml").isFile());
        // After create, the selection no longer counts, so a second create without new clicks is
        // refused.
        assertTrue(as(admin, "dorledex create other").contains("Select two positions with the wand first"));
    }

    @Test
    void positionsCenterTeleportAndDelete() {
        StandInPlayer admin = admin();
        // setpos1 and setpos2 use the admin's block position. The file then holds min from
        // position 1 and max from position 2 on the axes checked.
        admin.walkTo(12, 64, 12);
        assertEquals("[DorleDex] Position 1 of example set to your location.", as(admin, "dorledex setpos1 example"));
        admin.walkTo(30, 70, 30);
        assertEquals("[DorleDex] Position 2 of example set to your location.", as(admin, "dorledex setpos2 example"));
        // The center keeps fractional coordinates, unlike the block-aligned corners.
        admin.walkTo(25.5, 65, 20.5);
        assertEquals("[DorleDex] Center of example set to your location.", as(admin, "dorledex setcenter example"));
        YamlConfiguration example = test.yaml("koths/example.yml");
        assertEquals(List.of(12, 64, 30, 70), List.of(example.getInt("region.min.x"), example.getInt("region.min.y"),
                example.getInt("region.max.z"), example.getInt("region.max.y")));
        assertEquals(List.of(25.5, 65.0, 20.5), List.of(example.getDouble("center.x"), example.getDouble("center.y"), example.getDouble("center.z")));

        admin.walkTo(100, 64, 100);
        assertEquals("[DorleDex] Teleported to Example.", as(admin, "dorledex teleport example"));
        // The location is checked only after two ticks have passed.
        test.server.tick(2);
        assertEquals(List.of(25.5, 65.0, 20.5), List.of(admin.getLocation().getX(), admin.getLocation().getY(), admin.getLocation().getZ()));

        // delete removes both the KOTH file and its hologram file, and the list is then empty.
        assertEquals("[DorleDex] KOTH example deleted.", as(admin, "dorledex delete example"));
        assertFalse(test.data("koths/example.yml").exists() || test.data("holograms/example.yml").exists());
        assertEquals("[DorleDex] KOTHs:", console("dorledex list"));
    }

    @Test
    void languageThenStatsAndTopInSpanish() throws Exception {
        // Player records are JSON files named by UUID. These two are written by hand and picked up
        // by the reload to fill the leaderboards.
        Path players = Files.createDirectories(test.root.resolve("plugins/DorleDex/data/players"));
        Files.writeString(players.resolve("00000000-0000-0000-0000-000000000001.json"), "{\"name\": \"Ana\", \"points\": 50, \"wins\": 1}");
        Files.writeString(players.resolve("00000000-0000-0000-0000-000000000002.json"), "{\"name\": \"Bea\", \"points\": 10, \"wins\": 3}");
        test.console("dorledex reload");
        StandInPlayer alex = test.join("Alex");
        assertEquals("[DorleDex] Idioma cambiado a es_ES.", as(alex, "dorledex language es_ES"));
        assertEquals("[DorleDex] Tus estadísticas: victorias 0, participaciones 0, puntos 0", as(alex, "dorledex stats"));
        // top puts Ana first on points (50 against 10). top wins puts Bea first (3 wins against
        // 1).
        assertTrue(as(alex, "dorledex top").matches("(?s).*Mejores jugadores:\n.*#1 Ana.*\n.*#2 Bea.*"), alex.received()::toString);
        assertTrue(as(alex, "dorledex top wins").matches("(?s).*#1 Bea.*\n.*#2 Ana.*"), alex.received()::toString);
        // An unknown locale is refused in the player's current language, Spanish.
        assertTrue(as(alex, "dorledex language xx_XX").contains("Idioma desconocido xx_XX"));
        // The new language reaches the player's file through storage, so the test waits for it.
        assertTrue(test.await(() -> readPlayer(alex).contains("\"language\": \"es_ES\"")));
        // Players who never choose a language take their client locale. ru_RU answers in Russian,
        // and es_MX gets the same Spanish text as es_ES.
        assertEquals("[DorleDex] Ваша статистика: победы 0, участия 0, очки 0", as(test.join("Ivan", "ru_RU"), "dorledex stats"));
        assertEquals("[DorleDex] Tus estadísticas: victorias 0, participaciones 0, puntos 0", as(test.join("Mia", "es_MX"), "dorledex stats"));
    }

    private String readPlayer(StandInPlayer player) {
        try {
            File file = test.data("data/players/" + player.getUniqueId() + ".json");
            // A missing file reads as empty text, so await keeps polling instead of throwing.
            return file.isFile() ? Files.readString(file.toPath()) : "";
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Test
    void reloadAndHologramActions() {
        // Editing the English file on disk and then reloading must change the reply.
        TestServer.set(test.root, "languages/en_US.yml", "messages.command.reloaded", "Reloaded from disk.");
        assertEquals("[DorleDex] Reloaded from disk.", console("dorledex reload"));

        StandInPlayer admin = admin();
        // hologram and holo are the same command. show and hide add and remove the TextDisplay
        // entities.
        assertEquals("[DorleDex] Hologram of Example shown.", console("dorledex hologram example show"));
        assertTrue(holograms() > 0);
        assertEquals("[DorleDex] Hologram of Example hidden.", console("dorledex holo example hide"));
        assertEquals(0, holograms());
        admin.walkTo(3.5, 66, 4.5);
        // With no action, a player's command moves the hologram to the player's location and saves
        // it to holograms/example.yml.
        assertEquals("[DorleDex] Hologram of Example moved to your location.", as(admin, "dorledex hologram example"));
        assertEquals(3.5, test.yaml("holograms/example.yml").getDouble("location.x"));
        assertEquals("[DorleDex] Hologram of Example reloaded.", console("dorledex hologram example reload"));
        // After the file is deleted, create writes it again.
        assertTrue(test.data("holograms/example.yml").delete());
        assertEquals("[DorleDex] Hologram of Example created.", console("dorledex hologram example create"));
        assertTrue(test.data("holograms/example.yml").isFile());
        assertTrue(console("dorledex hologram example spin").contains("Unknown hologram action spin"));
    }

    @Test
    void runControlsAnswerWithTheirMessages() {
        assertEquals("[DorleDex] KOTH Example started.", console("dorledex start example"));
        // Repeating start, pause or stop when it has no effect answers Nothing changed, not an
        // error.
        assertEquals("[DorleDex] Nothing changed.", console("dorledex start example"));
        assertEquals("[DorleDex] KOTH Example paused.", console("dorledex pause example"));
        assertEquals("[DorleDex] Nothing changed.", console("dorledex pause example"));
        assertEquals("[DorleDex] KOTH Example resumed.", console("dorledex resume example"));
        assertEquals("[DorleDex] KOTH Example stopped.", console("dorledex stop example"));
        assertEquals("[DorleDex] Nothing changed.", console("dorledex stop example"));
        test.console("dorledex start example");
        // reset brings a running KOTH back to INACTIVE.
        assertEquals("[DorleDex] KOTH Example reset.", console("dorledex reset example"));
        assertTrue(console("dorledex info example").contains("Status: INACTIVE"));
    }

    @Test
    void serverStopSavesPlayerDataAndRemovesHolograms() throws InterruptedException {
        StandInPlayer alex = test.join("Alex");
        // Closing the server must write this death to the player's file without logging the
        // scheduler failure, and must remove the holograms.
        alex.die(null);
        test.console("dorledex hologram example show");
        assertTrue(holograms() > 0);
        test.close();
        assertTrue(readPlayer(alex).contains("\"deathsDuringEvents\": 1"), readPlayer(alex));
        assertEquals(0, holograms());
        assertFalse(test.logged("Could not use Bukkit scheduler"));
    }

    @Test
    void mistakesAnswerWithTheirOwnMessages() {
        assertEquals("[DorleDex] Unknown subcommand foo. Use /dorledex help.", console("dorledex foo"));
        assertEquals("[DorleDex] Missing argument: id.", console("dorledex info"));
        assertEquals("[DorleDex] Unknown KOTH nope.", console("dorledex start nope"));
        assertEquals("[DorleDex] Only players can use this command.", console("dorledex wand"));
        StandInPlayer alex = test.join("Alex");
        assertEquals("[DorleDex] You do not have permission to do that.", as(alex, "dorledex wand"));
        // The refused wand command gives no item.
        assertEquals(null, alex.getInventory().getItem(0));
        alex.setOp(true);
        // Even as operator, create refuses an id with characters outside the allowed set and an id
        // already taken.
        assertEquals("[DorleDex] Invalid id bad!id. Use 1-64 letters, digits, _ or -.", as(alex, "dorledex create bad!id"));
        assertEquals("[DorleDex] A KOTH with the id example already exists.", as(alex, "dorledex create example"));
    }
}
