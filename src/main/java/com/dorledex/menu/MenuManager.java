/*
 * Keeps three player-keyed maps: sessions holds the menu each player is in, slotEntries records
 * which dynamic entry sits on each slot of the last render, and inputs holds a pending chat or
 * item prompt. Layouts are read from config by reload and swapped in as one map. Opening goes
 * through open or back to show, which builds an inventory, renders buttons and paged entries,
 * stores the session and opens it via the entity scheduler. Clicks look the slot up in the session
 * and run the button's actions through the executor; startUpdater re-renders menus that set an
 * update interval.
 */
package com.dorledex.menu;

import com.dorledex.api.DorleDexProvider;
import com.dorledex.configuration.ConfigManager;
import com.dorledex.koth.KothManager;
import com.dorledex.language.TextService;
import com.dorledex.model.Koth;
import com.dorledex.model.KothIcon;
import com.dorledex.model.KothStatus;
import com.dorledex.model.ScheduleDefinition;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.scheduler.TaskHandle;
import com.dorledex.util.SoundResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads menus/*.yml, renders menu inventories and routes clicks, navigation and chat/item input. */
public final class MenuManager {
    /**
     * Statuses that put a koth into the running-koths entry group.
     */
    private static final Set<KothStatus> RUNTIME = EnumSet.of(KothStatus.ACTIVE, KothStatus.CAPTURING,
            KothStatus.CONTESTED, KothStatus.DEATHMATCH, KothStatus.PAUSED);

    private final ConfigManager configManager;
    private final KothManager kothManager;
    private final TextService textService;
    private final PluginScheduler scheduler;
    private final MenuActionExecutor executor;
    private final MenuItemFactory itemFactory;
    /**
     * One session per player; show replaces it and close removes it unless a chat input is
     * pending.
     */
    private final Map<UUID, MenuSession> sessions = new ConcurrentHashMap<>();
    /**
     * Per player, slot to the entry values placed there by the last render; handleClick uses a hit
     * here to pick the dynamic template and copies the values into the session.
     */
    private final Map<UUID, Map<Integer, Map<String, String>>> slotEntries = new ConcurrentHashMap<>();
    /**
     * At most one pending input per player; beginInput overwrites it, while show and a consumed
     * input remove it.
     */
    private final Map<UUID, MenuInput> inputs = new ConcurrentHashMap<>();
    /**
     * Volatile and replaced whole by reload, so the timer and event threads see either the old or
     * the new complete map.
     */
    private volatile Map<String, MenuLayout> layouts = Map.of();
    private TaskHandle updater;
    /**
     * Incremented once per timer run; only the updater touches it.
     */
    private long ticks;

    public MenuManager(JavaPlugin plugin, ConfigManager configManager, KothManager kothManager, TextService textService,
                       PluginScheduler scheduler, MenuActionExecutor executor) {
        this.configManager = configManager;
        this.kothManager = kothManager;
        this.textService = textService;
        this.scheduler = scheduler;
        this.executor = executor;
        this.itemFactory = new MenuItemFactory(plugin, textService);
        // Registers this manager with the executor at construction, before any menu can be opened.
        executor.menuManager(this);
    }

    public void reload() {
        Map<String, MenuLayout> loaded = new HashMap<>();
        // listFiles returns null when the folder is missing or unreadable, which the next line
        // turns into no menus.
        File[] files = configManager.file("menus").listFiles((directory, name) -> name.endsWith(".yml"));
        for (File file : files == null ? new File[0] : files) {
            // The menu id is the file name minus .yml, e.g. shop.yml gives shop.
            String id = file.getName().substring(0, file.getName().length() - 4);
            ConfigurationSection menu = configManager.get("menus/" + file.getName()).getConfigurationSection("menu");
            // A file without a menu section is skipped with a warning rather than failing the
            // reload.
            if (menu == null) configManager.logger().warning("Menu file menus/" + file.getName() + " has no 'menu' section.");
            else loaded.put(id, layout(id, menu));
        }
        // Sessions of a menu that vanished stay stored, but refresh and handleClick find no layout
        // and do nothing.
        layouts = loaded;
    }

    public void startUpdater() {
        // Cancelling the old timer keeps a second call from running two updaters.
        if (updater != null) updater.cancel();
        updater = scheduler.runGlobalTimer(() -> {
            ticks++;
            sessions.forEach((id, session) -> {
                MenuLayout layout = layouts.get(session.menuId());
                Player player = Bukkit.getPlayer(id);
                // A menu refreshes when the tick count is a multiple of its interval, e.g.
                // interval 20 on ticks 20, 40, 60; an interval of zero or less never refreshes,
                // and offline players are skipped.
                if (player != null && layout != null && layout.updateIntervalTicks() > 0
                        && ticks % layout.updateIntervalTicks() == 0) refresh(player);
            });
        }, 1L, 1L);
    }

    public void shutdown() {
        if (updater != null) updater.cancel();
        updater = null;
        // Iterates over a copy so the map can change while inventories close.
        for (MenuSession session : List.copyOf(sessions.values())) {
            Player player = Bukkit.getPlayer(session.playerId());
            // Only an inventory the player still has open for that session is closed.
            if (player != null && viewing(player, session)) player.closeInventory();
        }
        sessions.clear();
        slotEntries.clear();
        inputs.clear();
    }

    public boolean isMenu(Inventory inventory) {
        // Only show creates MenuHolder, so the holder type marks an inventory as a menu.
        return inventory != null && inventory.getHolder() instanceof MenuHolder;
    }

    public void open(Player player, String menuId) {
        open(player, menuId, null, Map.of());
    }

    public void open(Player player, String menuId, String previousMenuId) {
        open(player, menuId, previousMenuId, Map.of());
    }

    // Keeps the current values; the history is cut back to the last visit of previousMenuId (or starts at it).
    public void open(Player player, String menuId, String previousMenuId, Map<String, String> values) {
        // Example: history [main], current shop and previousMenuId main give trail [main, shop];
        // the backward search stops at index 0 and the new history is [main].
        MenuSession current = sessions.get(player.getUniqueId());
        // Passed values override the current session's values of the same key.
        Map<String, String> merged = new HashMap<>(current == null ? Map.of() : current.values());
        merged.putAll(values);
        List<MenuSession.NavigationState> trail = new ArrayList<>();
        if (current != null) {
            trail.addAll(current.history());
            trail.add(new MenuSession.NavigationState(current.menuId(), current.page(), current.values()));
        }
        // Searches from the newest state backwards, so the latest visit of previousMenuId wins.
        int index = trail.size() - 1;
        while (index >= 0 && !trail.get(index).menuId().equals(previousMenuId)) index--;
        // When it is not found, a non-blank previousMenuId becomes a one-state history at page 0
        // with the merged values; null or blank gives none.
        List<MenuSession.NavigationState> history = index >= 0 ? trail.subList(0, index + 1)
                : previousMenuId == null || previousMenuId.isBlank() ? List.of()
                : List.of(new MenuSession.NavigationState(previousMenuId, 0, merged));
        // The new menu always opens at page 0.
        show(player, menuId, merged, 0, history);
    }

    public void openKoth(Player player, String menuId, String previousMenuId, String kothId) {
        // A null koth id adds no value, so any koth_id already in the session stays.
        open(player, menuId, previousMenuId, kothId == null ? Map.of() : Map.of("koth_id", kothId));
    }

    public void openAtPage(Player player, String menuId, Map<String, String> values, int page,
                           List<MenuSession.NavigationState> history) {
        // Unlike open, the caller's values and history are used as given, with nothing merged.
        show(player, menuId, values, page, history);
    }

    public void back(Player player, MenuSession session) {
        List<MenuSession.NavigationState> history = session.history();
        // With no history, back closes the inventory on the player's thread instead of opening
        // anything.
        if (history.isEmpty()) {
            scheduler.runEntity(player, player::closeInventory);
            return;
        }
        MenuSession.NavigationState last = history.getLast();
        // Restores the last state's own values, not the current ones, and drops that state from
        // the history.
        show(player, last.menuId(), last.values(), last.page(), history.subList(0, history.size() - 1));
    }

    public void refresh(Player player) {
        // Renders into the existing inventory rather than opening a new one, and only while the
        // player still views it.
        scheduler.runEntity(player, () -> {
            MenuSession session = sessions.get(player.getUniqueId());
            MenuLayout layout = session == null ? null : layouts.get(session.menuId());
            if (layout != null && viewing(player, session)) render(player, session, layout);
        });
    }

    public void close(Player player, Inventory inventory) {
        UUID id = player.getUniqueId();
        MenuSession session = sessions.get(id);
        // A close of any other inventory is ignored, which keeps the close of a replaced menu from
        // removing the session that replaced it.
        if (session == null || session.inventory() != inventory) return;
        // An item input is tied to the open menu and ends with it.
        dropItemInput(id);
        // A pending chat input keeps the session, so the menu it answers can be returned to.
        if (!inputs.containsKey(id)) {
            sessions.remove(id, session);
            slotEntries.remove(id);
        }
        MenuLayout layout = layouts.get(session.menuId());
        // The close sound plays even when the session is kept for chat input.
        if (layout != null) playSound(player, layout.closeSound());
    }

    public void handleClick(Player player, int slot, ClickType click, ItemStack current) {
        MenuSession session = sessions.get(player.getUniqueId());
        MenuLayout layout = session == null ? null : layouts.get(session.menuId());
        String buttonId = session == null ? null : session.buttonAt(slot);
        if (layout == null || buttonId == null) return;
        Map<String, String> entry = slotEntries.getOrDefault(player.getUniqueId(), Map.of()).get(slot);
        // A slot with a recorded entry uses the group's template, other slots the first static
        // button whose id matches.
        MenuButton button = entry != null ? layout.dynamicItems().get(buttonId) : layout.buttons().stream()
                .filter(candidate -> candidate.id().equals(buttonId)).findFirst().orElse(null);
        // Permission is checked again at click time, not only when the item was rendered.
        if (button == null || !allowed(player, button)) return;
        // Copies the entry into the session, e.g. the koth_id of the clicked koth, so the actions
        // below see it.
        if (entry != null) entry.forEach(session::value);
        // ClickType names map to action keys, e.g. SHIFT_LEFT to shift-left; a click with no list
        // of its own runs the default list, and no default means no action.
        String key = click.name().toLowerCase(Locale.ROOT).replace('_', '-');
        for (String action : button.actions().getOrDefault(key, button.actions().getOrDefault("default", List.of()))) {
            executor.execute(player, session, action);
        }
    }

    public void handleBottomClick(Player player, Inventory clicked, int slot, ItemStack current) {
        MenuInput input = inputs.get(player.getUniqueId());
        // Only an item input reacts, and only to a click on an actual item.
        if (input == null || !input.item() || current == null) return;
        // The input stays pending until the executor reports it handled.
        if (executor.handleItemInput(player, input, current)) inputs.remove(player.getUniqueId(), input);
    }

    // Called on the async chat thread.
    public boolean handleChatInput(Player player, String message) {
        MenuInput input = inputs.get(player.getUniqueId());
        // remove(key, value) lets only one caller consume this input; item inputs and players with
        // no input return false.
        if (input == null || input.item() || !inputs.remove(player.getUniqueId(), input)) return false;
        // The answer is processed on the player's thread, not the chat thread.
        scheduler.runEntity(player, () -> executor.handleChatInput(player, input, message));
        return true;
    }

    public void beginChatInput(Player player, MenuSession session, String type, String prompt, Map<String, String> extra) {
        beginInput(player, session, type, prompt, extra, false);
    }

    public void beginItemInput(Player player, MenuSession session, String type, String prompt, Map<String, String> extra) {
        beginInput(player, session, type, prompt, extra, true);
    }

    private void beginInput(Player player, MenuSession session, String type, String prompt, Map<String, String> extra,
                            boolean item) {
        // Snapshot of session values plus extra, with extra winning, stored along with the menu,
        // page and history to return to.
        Map<String, String> values = new HashMap<>(session.values());
        values.putAll(extra);
        // Stored before the scheduled close, so close sees a pending chat input and keeps the
        // session.
        inputs.put(player.getUniqueId(),
                new MenuInput(type, prompt, values, session.menuId(), session.page(), session.history(), item));
        scheduler.runEntity(player, () -> {
            textService.send(player, prompt, context(player, values));
            // Chat input closes the menu so the player can type; item input keeps it open for
            // handleBottomClick.
            if (!item) player.closeInventory();
        });
    }

    private void dropItemInput(UUID id) {
        // Returning null from computeIfPresent removes the mapping, so only item inputs are
        // dropped.
        inputs.computeIfPresent(id, (ignored, input) -> input.item() ? null : input);
    }

    private void show(Player player, String menuId, Map<String, String> values, int page,
                      List<MenuSession.NavigationState> history) {
        scheduler.runEntity(player, () -> {
            MenuLayout layout = layouts.get(menuId);
            // An unknown menu id sends the invalid-value message with the id and opens nothing.
            if (layout == null) {
                textService.send(player, "lang:messages.menu.invalid-value",
                        PlaceholderContext.builder().player(player).value("value", menuId).build());
                return;
            }
            // The holder must exist before createInventory and gets its inventory right after, so
            // getInventory and isMenu work.
            MenuHolder holder = new MenuHolder();
            holder.inventory = Bukkit.createInventory(holder, layout.size(),
                    textService.component(player, layout.title(), context(player, values)));
            MenuSession.NavigationState previous = history.isEmpty() ? null : history.getLast();
            // The previous menu id, page and values come from the newest history state, or none
            // when the history is empty.
            MenuSession session = new MenuSession(player.getUniqueId(), menuId,
                    previous == null ? null : previous.menuId(), previous == null ? 0 : previous.page(),
                    previous == null ? Map.of() : previous.values(), null, 0, Map.of(),
                    history, holder.inventory, values, page);
            // Rendered before it is stored and opened, so the player never sees an empty menu.
            render(player, session, layout);
            // Opening any menu cancels a pending input.
            inputs.remove(player.getUniqueId());
            // Stored before openInventory, so when the previous menu closes, close no longer finds
            // it as the current session.
            sessions.put(player.getUniqueId(), session);
            player.openInventory(holder.inventory);
            playSound(player, layout.openSound());
        });
    }

    private void render(Player player, MenuSession session, MenuLayout layout) {
        Map<String, String> values = session.values();
        Map<String, List<Map<String, String>>> lists = new HashMap<>();
        int pages = 1;
        for (Map.Entry<String, List<Integer>> group : layout.dynamicSlots().entrySet()) {
            List<Map<String, String>> list = entries(group.getKey(), values);
            lists.put(group.getKey(), list);
            int count = group.getValue().size();
            // Pages come from the largest group: entries over slots, rounded up, e.g. 10 koths on
            // 7 slots gives (10 + 6) / 7 = 2; groups with no slots are ignored.
            if (count > 0) pages = Math.max(pages, (list.size() + count - 1) / count);
        }
        // Clamps a page past the end, e.g. page 3 of 2 pages becomes 1; empty lists still leave
        // one page.
        session.page(Math.min(session.page(), pages - 1));

        int size = session.inventory().getSize();
        boolean[] used = new boolean[size];
        PlaceholderContext context = context(player, values);
        // Static buttons go first; a later button on the same slot overwrites an earlier one, and
        // slots outside the inventory are skipped.
        for (MenuButton button : layout.buttons()) {
            if (!allowed(player, button)) continue;
            ItemStack item = itemFactory.build(player, layout.id(), button, context);
            for (int slot : button.slots()) {
                if (slot < 0 || slot >= size) continue;
                session.setButton(slot, button.id(), item);
                used[slot] = true;
            }
        }
        Map<Integer, Map<String, String>> placed = new HashMap<>();
        lists.forEach((group, list) -> {
            MenuButton template = layout.dynamicItems().get(group);
            List<Integer> slots = layout.dynamicSlots().get(group);
            // A missing or forbidden template hides the group's entries, though they still counted
            // towards the page count.
            if (template == null || !allowed(player, template)) return;
            // Entries for this page start at page times slot count, e.g. page 1 with 7 slots shows
            // entries 7 to 13.
            int first = session.page() * slots.size();
            for (int i = 0; i < slots.size() && first + i < list.size(); i++) {
                int slot = slots.get(i);
                if (slot < 0 || slot >= size) continue;
                Map<String, String> entry = list.get(first + i);
                // Placed after static buttons, so an entry overwrites a static button on a shared
                // slot.
                session.setButton(slot, group, entryItem(player, layout.id(), template, values, entry));
                used[slot] = true;
                placed.put(slot, entry);
            }
        });
        ItemStack fill = layout.fillEmptySlots() && layout.fillItem() != null
                ? itemFactory.build(player, layout.id(), layout.fillItem(), context) : null;
        // Slots left unused get the fill item when enabled and are cleared otherwise, so nothing
        // stale remains from an earlier render.
        for (int slot = 0; slot < size; slot++) {
            if (used[slot]) continue;
            if (fill != null) session.setButton(slot, null, fill);
            else session.clearSlot(slot);
        }
        // Replaces the previous map, so slots from an earlier page no longer carry entries.
        slotEntries.put(session.playerId(), placed);
    }

    private List<Map<String, String>> entries(String group, Map<String, String> values) {
        ConfigurationSection rewards = configManager.rewards().getConfigurationSection("rewards");
        return switch (group) {
            // koths lists every koth and running-koths only those in RUNTIME, each as a koth_id
            // value.
            case "koths", "running-koths" -> kothManager.all().stream()
                    .filter(koth -> group.equals("koths") || RUNTIME.contains(koth.status()))
                    .map(koth -> Map.of("koth_id", koth.id())).toList();
            // Each key under rewards becomes an entry, named reward_id for the rewards group and
            // reward_group for reward-groups.
            case "rewards", "reward-groups" -> rewards == null ? List.of() : rewards.getKeys(false).stream()
                    .map(id -> Map.of(group.equals("rewards") ? "reward_id" : "reward_group", id)).toList();
            // One entry per schedule index of the koth in koth_id; no such koth gives none.
            case "schedules" -> kothManager.find(values.get("koth_id"))
                    .map(koth -> IntStream.range(0, koth.schedules().size())
                            .mapToObj(index -> Map.of("schedule_index", String.valueOf(index))).toList())
                    .orElse(List.of());
            // Unknown group names yield no entries and fill no slots.
            default -> List.of();
        };
    }

    // A koth entry without a template material shows the koth's icon; an item reward shows its item.
    private ItemStack entryItem(Player player, String menuId, MenuButton template, Map<String, String> values,
                                Map<String, String> entry) {
        // Entry values override session values, so each item resolves placeholders for its own
        // koth or reward.
        Map<String, String> merged = new HashMap<>(values);
        merged.putAll(entry);
        PlaceholderContext context = context(player, merged);
        MenuButton button = template;
        if (entry.containsKey("koth_id") && context.koth() != null && template.material() == null) {
            KothIcon icon = context.koth().icon();
            button = new MenuButton(template.id(), template.slots(), icon.material(), template.title(), template.lore(),
                    template.amount(), icon.customModelData(), icon.glow(), icon.texture(), template.permission(),
                    template.actions());
        }
        ConfigurationSection rewards = configManager.rewards().getConfigurationSection("rewards");
        // The reward's configured item, if any, is the base stack; a missing item leaves base
        // null.
        ItemStack base = entry.containsKey("reward_id") && rewards != null
                ? rewards.getItemStack(entry.get("reward_id") + ".item") : null;
        return itemFactory.build(player, menuId, button, context, base);
    }

    // Player, session values, the selected koth, plus the fields of the selected reward, schedule and stats.
    private PlaceholderContext context(Player player, Map<String, String> values) {
        PlaceholderContext.Builder context = PlaceholderContext.builder().player(player);
        values.forEach(context::value);
        // Stats are added only when the API is present and returns cached stats for the player.
        DorleDexProvider.getOptional().flatMap(api -> api.cachedPlayerStats(player.getUniqueId())).ifPresent(stats -> context
                .value("player_wins", stats.wins()).value("player_points", stats.points())
                .value("player_participations", stats.participations()));
        String rewardId = values.get("reward_id");
        ConfigurationSection reward = rewardId == null ? null
                : configManager.rewards().getConfigurationSection("rewards." + rewardId);
        if (reward != null) {
            // Missing keys fall back to defaults; position tries required-position and then 0.
            context.value("reward_type", reward.getString("type", ""))
                    .value("reward_enabled", reward.getBoolean("enabled", true))
                    .value("reward_probability", reward.getDouble("probability", 100D))
                    .value("reward_amount", reward.getInt("amount", 1))
                    .value("reward_position", reward.getInt("position", reward.getInt("required-position", 0)))
                    .value("reward_permission", reward.getString("permission", ""))
                    .value("reward_koths", String.join(", ", reward.getStringList("koths")))
                    .value("reward_commands", String.join(" ;; ", reward.getStringList("commands")));
        }
        Koth koth = kothManager.find(values.get("koth_id")).orElse(null);
        // Without a known koth_id, no koth, group or schedule values are added.
        if (koth == null) return context.build();
        context.koth(koth);
        String group = values.get("reward_group");
        if (group != null) {
            context.value("reward_group_winner", koth.rewardGroups().contains(group))
                    .value("reward_group_participation", koth.participationRewardGroups().contains(group));
        }
        int index = scheduleIndex(values.get("schedule_index"));
        // An out-of-range or unparsable index adds no schedule values.
        if (index >= 0 && index < koth.schedules().size()) {
            ScheduleDefinition schedule = koth.schedules().get(index);
            // schedule_number is 1-based, so index 0 is schedule 1; days are sorted in enum order
            // and shown as * when empty, and a missing time or blank timezone shows -.
            context.value("schedule_number", index + 1)
                    .value("schedule_enabled", schedule.enabled())
                    .value("schedule_days", schedule.days().isEmpty() ? "*" : schedule.days().stream().sorted()
                            .map(Enum::name).collect(Collectors.joining(", ")))
                    .value("schedule_time", schedule.time() == null ? "-" : schedule.time())
                    .value("schedule_interval", schedule.intervalMinutes())
                    .value("schedule_timezone", schedule.timezone().isBlank() ? "-" : schedule.timezone())
                    .value("schedule_repeat", schedule.repeat())
                    .value("schedule_auto_start", schedule.autoStart())
                    .value("schedule_announcements", schedule.announcements().stream().map(String::valueOf)
                            .collect(Collectors.joining(", ")));
        }
        return context.build();
    }

    private int scheduleIndex(String value) {
        try {
            // Null or a non-number gives -1, which context treats as no schedule.
            return value == null ? -1 : Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private MenuLayout layout(String id, ConfigurationSection menu) {
        List<MenuButton> buttons = new ArrayList<>();
        ConfigurationSection items = menu.getConfigurationSection("items");
        if (items != null) {
            for (String key : items.getKeys(false)) {
                MenuButton button = button(key, items.getConfigurationSection(key));
                // Keys that are not sections give no button and are skipped.
                if (button != null) buttons.add(button);
            }
        }
        Map<String, List<Integer>> dynamicSlots = new HashMap<>();
        ConfigurationSection slots = menu.getConfigurationSection("dynamic-slots");
        if (slots != null) for (String group : slots.getKeys(false)) dynamicSlots.put(group, slots.getIntegerList(group));
        Map<String, MenuButton> dynamicItems = new HashMap<>();
        ConfigurationSection templates = menu.getConfigurationSection("dynamic-items");
        if (templates != null) {
            for (String group : templates.getKeys(false)) {
                // A non-section key stores a null template, which render and handleClick then
                // ignore.
                dynamicItems.put(group, button(group, templates.getConfigurationSection(group)));
            }
        }
        // Rounds size up to a whole row and clamps it to one to six rows, e.g. 20 gives 28 / 9 * 9
        // = 27, 0 gives 9 and 60 gives 54.
        int size = Math.max(9, Math.min(54, (menu.getInt("size", 54) + 8) / 9 * 9));
        return new MenuLayout(id, menu.getString("title", id), size, menu.getInt("update-interval-ticks", 0),
                menu.getBoolean("fill-empty-slots", false), button("fill-item", menu.getConfigurationSection("fill-item")),
                buttons, dynamicSlots, dynamicItems, menu.getString("open-sound", ""), menu.getString("close-sound", ""));
    }

    private MenuButton button(String id, ConfigurationSection section) {
        if (section == null) return null;
        // A slots list wins over a single slot; neither gives slot -1, which render skips.
        List<Integer> slots = section.isList("slots") ? section.getIntegerList("slots") : List.of(section.getInt("slot", -1));
        Map<String, List<String>> actions = new HashMap<>();
        ConfigurationSection clicks = section.getConfigurationSection("actions");
        if (clicks != null) {
            // Click keys are lowercased to match the keys handleClick builds.
            for (String click : clicks.getKeys(false)) actions.put(click.toLowerCase(Locale.ROOT), clicks.getStringList(click));
        }
        String material = section.getString("material", "");
        // A blank material stays null, which lets koth entries fall back to the koth icon; an
        // unknown name also yields null from matchMaterial.
        return new MenuButton(id, slots, material.isBlank() ? null : Material.matchMaterial(material),
                section.getString("name", ""), section.getStringList("lore"), section.getInt("amount", 1),
                section.getInt("custom-model-data", 0), section.getBoolean("glow", false),
                section.getString("texture", ""), section.getString("permission", ""), actions);
    }

    private boolean allowed(Player player, MenuButton button) {
        // A null or blank permission lets every player see and use the button.
        return button.permission() == null || button.permission().isBlank() || player.hasPermission(button.permission());
    }

    private boolean viewing(Player player, MenuSession session) {
        InventoryView view = player.getOpenInventory();
        // Compares by identity, so only this session's own inventory counts.
        return view != null && view.getTopInventory() == session.inventory();
    }

    private void playSound(Player player, String value) {
        if (value == null || value.isBlank()) return;
        // Format is a sound name, then optional volume and pitch, both 1 by default; e.g. a name
        // followed by 0.5 2 plays at volume 0.5 and pitch 2.
        String[] parts = value.trim().split("\\s+");
        try {
            Sound sound = SoundResolver.resolve(parts[0]);
            if (sound == null) return;
            // A bad number throws NumberFormatException, an IllegalArgumentException, so the sound
            // is skipped silently.
            float volume = parts.length > 1 ? Float.parseFloat(parts[1]) : 1F;
            float pitch = parts.length > 2 ? Float.parseFloat(parts[2]) : 1F;
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException ignored) {
        }
    }

    private static final class MenuHolder implements InventoryHolder {
        /**
         * Set in show right after createInventory, since the inventory needs its holder first.
         */
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Pending prompt: item tells an item click from a chat answer, and the return fields record
     * the menu, page and history to go back to.
     */
    public record MenuInput(String type, String prompt, Map<String, String> values, String returnMenuId, int returnPage,
                            List<MenuSession.NavigationState> history, boolean item) {
    }
}
