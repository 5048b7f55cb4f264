/*
 * Drives the inventory menus the way a player would, through commands, slot clicks, drags and
 * chat. It then checks the titles, the item names and the YAML files that the editors write. Each
 * test gets a fresh server that is closed afterwards, and the close also fails the test if the log
 * reports a missing translation key. Menu state is read back from the player: the open and close
 * lines the player received give the title, and the top inventory gives the item names. A click
 * can therefore target an item by its displayed name rather than by a fixed slot.
 */
package com.dorledex.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.TestServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class MenuTest {
    /**
     * JUnit creates a new instance for each test method, so this field starts a separate server
     * per test.
     */
    private final TestServer test = TestServer.start();

    @AfterEach
    void stop() {
        test.close();
        // The log is checked after close, so anything logged during shutdown also counts.
        assertFalse(test.logged("Missing translation key"), test.log::toString);
    }

    private StandInPlayer admin() {
        StandInPlayer admin = test.join("Admin");
        admin.setOp(true);
        return admin;
    }

    private void run(StandInPlayer player, String command) {
        player.command(command);
        // Two ticks let the server handle the command and open or change the menu before the test
        // reads it.
        test.server.tick(2);
    }

    /** Display names of the open top inventory, by slot. */
    private static List<String> names(StandInPlayer player) {
        Inventory top = player.getOpenInventory().getTopInventory();
        List<String> names = new ArrayList<>();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            // Empty slots are recorded as "" so that a list index always equals its slot number,
            // which click relies on.
            names.add(item == null ? "" : PlainTextComponentSerializer.plainText().serialize(item.getItemMeta().displayName()));
        }
        return names;
    }

    /** Title of the open menu, "" when none is open. */
    private static String title(StandInPlayer player) {
        // The reduce keeps only the last matching line. If that line is a close, the result is "",
        // even after earlier opens.
        String last = player.received().stream().filter(line -> line.startsWith("open: ") || line.startsWith("close: "))
                .reduce("", (first, second) -> second);
        return last.startsWith("open: ") ? last.substring(6) : "";
    }

    private void click(StandInPlayer player, String name, ClickType type) {
        List<String> names = names(player);
        // The first name that starts with the prefix is chosen, so "Mode: TIME" or "Required
        // seconds" match items whose names carry a changing value. indexOf then returns the slot
        // of that exact name.
        int slot = names.stream().filter(candidate -> candidate.startsWith(name)).findFirst().map(names::indexOf)
                .orElseThrow(() -> new AssertionError(name + " not in " + names));
        player.clickTop(slot, type);
        test.server.tick(2);
    }

    private void click(StandInPlayer player, String name) {
        click(player, name, ClickType.LEFT);
    }

    @Test
    void playerOpensMainMenuThenASubmenuAndBackReturns() {
        StandInPlayer player = test.join("Steve");
        run(player, "dorledex menu");
        assertEquals("DorleDex", title(player));
        assertTrue(names(player).containsAll(List.of("Active KOTHs", "All KOTHs", "My statistics", "Leaderboard", "Language", "Close")));

        click(player, "All KOTHs");
        assertEquals("KOTHs", title(player));
        click(player, "Example");
        assertEquals("KOTH Example", title(player));
        click(player, "Back");
        assertEquals("KOTHs", title(player));
        click(player, "Back");
        assertEquals("DorleDex", title(player));
    }

    @Test
    void aSkinTextureThatIsNoUrlAndADragLeaveTheMenuWhole() {
        // A texture value that is not a valid URL must not stop the main menu from opening.
        TestServer.set(test.root, "menus/main-menu.yml", "menu.items.stats.material", "PLAYER_HEAD");
        TestServer.set(test.root, "menus/main-menu.yml", "menu.items.stats.texture", "http://textures.minecraft.net/texture/no url");
        test.console("dorledex reload");
        StandInPlayer player = test.join("Steve");
        run(player, "dorledex menu");
        assertEquals("DorleDex", title(player));
        player.getInventory().setItem(0, new ItemStack(Material.DIRT, 2));
        player.drag(Set.of(12, 13));
        // Slots 12 and 13 hold the statistics and leaderboard items. The drag must leave them in
        // place, and the 2 dirt must stay in the player's own slot 0.
        assertEquals(List.of("My statistics", "Leaderboard"), names(player).subList(12, 14));
        assertEquals(2, player.getInventory().getItem(0).getAmount());
    }

    @Test
    void adminMenusNeedTheAdminMenuPermission() {
        StandInPlayer player = test.join("Steve");
        for (String menu : List.of("admin-menu", "confirm-menu")) {
            player.received().clear();
            run(player, "dorledex menu " + menu);
            // Each admin menu is refused with exactly one permission message and nothing else.
            assertEquals(List.of("[DorleDex] You do not have permission to do that."), player.received());
        }
        run(player, "dorledex menu");
        assertFalse(names(player).contains("Administration"));

        player.setPermission("dorledex.admin.menu", true);
        run(player, "dorledex menu");
        click(player, "Administration");
        assertEquals("DorleDex admin", title(player));
    }

    @Test
    void kothListPagesThroughMoreKothsThanOnePageHolds() throws IOException {
        // perPage is the number of dynamic slots on one koth-list page. The loop makes perPage + 1
        // copies, which with the original gives perPage + 2 KOTHs, all named Example. Page two
        // therefore shows 2, and a further Next page stays on that last page.
        int perPage = test.yaml("menus/koth-list.yml").getIntegerList("menu.dynamic-slots.koths").size();
        Path example = test.data("koths/example.yml").toPath();
        for (int i = 0; i <= perPage; i++) {
            Files.copy(example, example.resolveSibling("copy" + i + ".yml"));
        }
        test.console("dorledex reload");
        StandInPlayer player = test.join("Steve");
        run(player, "dorledex menu koth-list");
        assertEquals(perPage, Collections.frequency(names(player), "Example"));
        click(player, "Next page");
        assertEquals(2, Collections.frequency(names(player), "Example"));
        click(player, "Next page");
        assertEquals(2, Collections.frequency(names(player), "Example"));
        click(player, "Previous page");
        assertEquals(perPage, Collections.frequency(names(player), "Example"));
    }

    @Test
    void captureEditorClicksChangeTheKothFile() {
        StandInPlayer admin = admin();
        run(admin, "dorledex edit example");
        assertEquals("Edit Example", title(admin));
        click(admin, "Capture settings");
        click(admin, "Mode: TIME");
        click(admin, "Required seconds", ClickType.LEFT);
        // Each click writes straight to koths/example.yml, which is why the file is read again
        // after the clicks to check the stored mode and seconds.
        assertTrue(names(admin).containsAll(List.of("Mode: POINTS", "Required seconds: 90")), names(admin)::toString);
        assertEquals("POINTS", test.yaml("koths/example.yml").getString("capture.mode"));
        assertEquals(90, test.yaml("koths/example.yml").getInt("capture.required-seconds"));

        for (int i = 0; i < 4; i++) {
            click(admin, "Required seconds", ClickType.RIGHT);
        }
        assertEquals(1, test.yaml("koths/example.yml").getInt("capture.required-seconds"));
        click(admin, "Mode: POINTS");
        assertEquals("TIME", test.yaml("koths/example.yml").getString("capture.mode"));
    }

    @Test
    void createKothTakesTheIdFromChatAndCancelAborts() {
        StandInPlayer admin = admin();
        run(admin, "dorledex edit");
        click(admin, "Create a KOTH");
        // Create a KOTH closes the menu to wait for an id in chat. The word cancel then returns
        // the player to the admin menu instead of creating koths/cancel.yml.
        assertEquals("", title(admin));
        admin.chat("cancel");
        test.server.tick(2);
        assertEquals("DorleDex admin", title(admin));
        assertFalse(test.data("koths/cancel.yml").exists());

        click(admin, "Create a KOTH");
        admin.chat("arena");
        test.server.tick(2);
        assertTrue(test.data("koths/arena.yml").exists());
        assertEquals("Edit arena", title(admin));

        // A prompt left for another menu does not take the next chat line.
        click(admin, "Back");
        click(admin, "Create a KOTH");
        run(admin, "dorledex menu");
        admin.chat("gg");
        test.server.tick(2);
        assertFalse(test.data("koths/gg.yml").exists());
        // The line is broadcast as ordinary chat, which shows that no prompt consumed it.
        assertTrue(admin.received().contains("<Admin> gg"));
    }

    @Test
    void rewardAddItemTakesTheItemClickedInTheOwnInventory() {
        StandInPlayer admin = admin();
        admin.getInventory().setItem(3, new ItemStack(Material.GOLDEN_APPLE, 2));
        run(admin, "dorledex rewards");
        click(admin, "Add an item reward");
        // The click on own-inventory slot 3 takes the two golden apples. The reward id is built
        // from the material as item_golden_apple, and the amount is the stack's 2.
        admin.clickOwn(3, ClickType.LEFT);
        test.server.tick(2);

        ConfigurationSection reward = test.yaml("rewards.yml").getConfigurationSection("rewards.item_golden_apple");
        assertEquals("ITEM", reward.getString("type"));
        assertEquals(Material.GOLDEN_APPLE, reward.getItemStack("item").getType());
        assertEquals(2, reward.getInt("amount"));
        assertEquals("Reward item_golden_apple", title(admin));
    }

    @Test
    void scheduleAddAppendsATimeEntry() {
        StandInPlayer admin = admin();
        int before = test.yaml("koths/example.yml").getMapList("schedule.times").size();
        run(admin, "dorledex schedule");
        click(admin, "Example");
        click(admin, "Schedules");
        click(admin, "Add a schedule");

        List<Map<?, ?>> times = test.yaml("koths/example.yml").getMapList("schedule.times");
        assertEquals(before + 1, times.size());
        // The new entry's time is 20:00, and the editor title numbers the schedule by its 1-based
        // position, which equals the new list size.
        assertEquals("20:00", times.getLast().get("time"));
        assertEquals("Example schedule #" + times.size(), title(admin));
    }

    @Test
    void deleteAsksForConfirmationAndCancelKeepsTheKoth() {
        StandInPlayer admin = admin();
        run(admin, "dorledex edit example");
        click(admin, "Delete");
        // The confirmation title carries the action key koth-delete. Cancel returns to the editor
        // and keeps the file, while Confirm deletes it and lands on the admin list.
        assertEquals("Confirm: koth-delete", title(admin));
        click(admin, "Cancel");
        assertEquals("Edit Example", title(admin));
        assertTrue(test.data("koths/example.yml").exists());

        click(admin, "Delete");
        click(admin, "Confirm");
        assertFalse(test.data("koths/example.yml").exists());
        assertTrue(names(admin).contains("Create a KOTH"));
    }
}
