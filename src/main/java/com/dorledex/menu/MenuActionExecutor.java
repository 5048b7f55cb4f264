/*
 * Turns menu action lines of the form "[ACTION] argument" into effects. It parses the bracketed
 * keyword and resolves placeholders in the argument from the player, the session's stored values
 * and the selected koth. It then dispatches to editors for koths, capture settings, schedules,
 * rewards and raw configuration files. Chat and item prompts started here return through
 * handleChatInput and handleItemInput, which carry the prompt's saved values and reopen a menu
 * afterwards. Most edits build a replacement, skip saving when nothing changed, apply it, persist
 * it, restore the previous copy where one was kept, then report and refresh. The menu manager must
 * be set through menuManager(...) before any action runs.
 */
package com.dorledex.menu;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.koth.KothManager;
import com.dorledex.language.LanguageService;
import com.dorledex.language.TextService;
import com.dorledex.model.CaptureMode;
import com.dorledex.model.CaptureOwnerType;
import com.dorledex.model.CaptureSettings;
import com.dorledex.model.ContestedBehavior;
import com.dorledex.model.Koth;
import com.dorledex.model.KothStatus;
import com.dorledex.model.ProgressMode;
import com.dorledex.model.ScheduleDefinition;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.service.CaptureService;
import com.dorledex.service.KothService;
import com.dorledex.service.PlayerDataService;
import com.dorledex.util.SoundResolver;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Executes typed menu actions. */
public final class MenuActionExecutor {

    /**
     * Source of the YAML resources edited here; rewards live under the "rewards" section of
     * rewards(), which is saved as "rewards.yml".
     */
    private final ConfigManager configManager;
    private final TextService textService;
    private final LanguageService languageService;
    private final PlayerDataService playerDataService;
    /**
     * Runs tasks either tied to the player (runEntity) or globally (runGlobal); inventory closing,
     * MESSAGE text, player commands, sounds and teleports all go through it rather than running
     * inline.
     */
    private final PluginScheduler scheduler;
    /**
     * kothService serves runtime operations here (start, stop, pause, resume, find, isRunning),
     * while kothManager serves stored definitions (find, create, save, delete, all).
     */
    private final KothService kothService;
    private final KothManager kothManager;
    /**
     * May be null; forceWinner checks it before calling it.
     */
    private final CaptureService captureService;
    /**
     * Not final because it is assigned after construction through menuManager(...). Most action
     * branches use it without a null check, so it must be set before execute or the input handlers
     * run.
     */
    private MenuManager menuManager;

    public MenuActionExecutor(
            ConfigManager configManager,
            TextService textService,
            LanguageService languageService,
            PlayerDataService playerDataService,
            PluginScheduler scheduler,
            KothService kothService,
            KothManager kothManager,
            CaptureService captureService
    ) {
        this.configManager = configManager;
        this.textService = textService;
        this.languageService = languageService;
        this.playerDataService = playerDataService;
        this.scheduler = scheduler;
        this.kothService = kothService;
        this.kothManager = kothManager;
        this.captureService = captureService;
    }

    public void menuManager(MenuManager menuManager) {
        this.menuManager = menuManager;
    }

    /**
     * Entry point for one configured action line. Lines that are null, blank, not starting with
     * "[" or with an empty tag such as "[]" are ignored, as is any unknown tag. The tag is trimmed
     * and upper-cased with Locale.ROOT, so "[open_menu] main" and "[OPEN_MENU] main" behave alike.
     * Example: "[message] Hi" gives action "MESSAGE" and value "Hi".
     */
    public void execute(Player player, MenuSession session, String actionLine) {
        if (actionLine == null || actionLine.isBlank() || !actionLine.startsWith("[")) return;
        int close = actionLine.indexOf(']');
        // close <= 1 rejects both a missing ']' (index -1) and an empty tag, where ']' sits at
        // index 1.
        if (close <= 1) return;
        String action = actionLine.substring(1, close).trim().toUpperCase(Locale.ROOT);
        // Everything after ']' is trimmed and resolved once here, so every branch receives text
        // with session values and the selected koth already substituted.
        String value = resolve(player, session, actionLine.substring(close + 1).trim());
        switch (action) {
            case "OPEN_MENU" -> menuManager.open(player, value, session.menuId());
            case "OPEN_KOTH_MENU" -> openKothMenu(player, session, value);
            case "SELECT_KOTH" -> selectKoth(player, session, value);
            case "BACK" -> menuManager.back(player, session);
            case "CLOSE" -> scheduler.runEntity(player, player::closeInventory);
            case "MESSAGE" -> scheduler.runEntity(player,
                    () -> textService.send(player, value, PlaceholderContext.of(player)));
            // One leading slash is stripped, so "/spawn" and "spawn" dispatch the same command as
            // the player.
            case "COMMAND", "PLAYER_COMMAND" -> scheduler.runEntity(player,
                    () -> Bukkit.dispatchCommand(player, value.startsWith("/") ? value.substring(1) : value));
            // Same slash handling, but the command runs as the console sender and is scheduled
            // globally instead of on the player.
            case "CONSOLE_COMMAND" -> scheduler.runGlobal(
                    () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                            value.startsWith("/") ? value.substring(1) : value));
            case "SOUND" -> scheduler.runEntity(player, () -> playSound(player, value));
            case "LANGUAGE" -> selectLanguage(player, value);
            case "TELEPORT" -> teleport(player, value);
            // Chat prompts: the type string given here ("koth-create", "koth-name",
            // "schedule:<field>", "reward:<field>", "reward-command-create") is what
            // handleChatInput later switches on, and the next argument is the prompt message.
            case "KOTH_CREATE_INPUT" -> menuManager.beginChatInput(player, session, "koth-create",
                    "lang:messages.menu.input.koth-id", Map.of());
            case "KOTH_NAME_INPUT" -> menuManager.beginChatInput(player, session, "koth-name",
                    "lang:messages.menu.input.koth-name", Map.of());
            // Start, stop, pause, resume and delete share runSelectedKothAction: the argument
            // names the koth, falling back to the session's koth_id, and the success key is shown
            // only when the action reports a change.
            case "START_KOTH" -> runSelectedKothAction(player, session, value, "messages.command.started", kothService::start);
            case "STOP_KOTH" -> runSelectedKothAction(player, session, value, "messages.command.stopped",
                    id -> kothService.stop(id, KothStatus.STOPPED));
            case "RESTART_KOTH" -> restartKoth(player, session, value);
            case "FORCE_WINNER" -> forceWinner(player, session, value);
            case "PAUSE_KOTH" -> runSelectedKothAction(player, session, value, "messages.command.paused", kothService::pause);
            case "RESUME_KOTH" -> runSelectedKothAction(player, session, value, "messages.command.resumed", kothService::resume);
            case "DELETE_KOTH" -> runSelectedKothAction(player, session, value, "messages.command.deleted", this::deleteKoth);
            // Unlike the lifecycle actions above, this flips the stored enabled flag and saves the
            // definition.
            case "TOGGLE_KOTH" -> toggleKoth(player, kothId(session, value));
            // Two-step confirmation: CONFIRM_ACTION opens the confirm menu with the pending action
            // stored in its values, CONFIRMED_ACTION later reads them back and runs it, and
            // CANCEL_ACTION only goes back.
            case "CONFIRM_ACTION" -> openConfirm(player, session, value);
            case "CONFIRMED_ACTION" -> runConfirmed(player, session);
            case "CANCEL_ACTION" -> cancelAction(player, session);
            // Capture editors take a field name plus arguments, e.g. "mode A B C" to cycle through
            // options or "required-seconds 10 0 600" to add 10 within 0..600.
            case "KOTH_CAPTURE_CYCLE" -> cycleKothCapture(player, session, value);
            case "KOTH_CAPTURE_INCREMENT" -> incrementKothCapture(player, session, value);
            case "KOTH_CAPTURE_TOGGLE" -> toggleKothCapture(player, session, value);
            case "KOTH_REWARD_TOGGLE" -> toggleKothReward(player, session, value);
            case "KOTH_REWARD_DEFAULTS" -> resetKothRewards(player, session);
            case "SCHEDULE_ADD" -> addSchedule(player, session);
            case "SCHEDULE_TOGGLE" -> toggleSchedule(player, session);
            case "SCHEDULE_TOGGLE_DAY" -> toggleScheduleDay(player, session, value);
            // Repeat and auto-start are plain flips on the selected schedule; the last argument is
            // the path shown in the success message.
            case "SCHEDULE_TOGGLE_REPEAT" -> updateSchedule(player, session,
                    schedule -> schedule.withRepeat(!schedule.repeat()), "schedule.repeat");
            case "SCHEDULE_TOGGLE_AUTOSTART" -> updateSchedule(player, session,
                    schedule -> schedule.withAutoStart(!schedule.autoStart()), "schedule.auto-start");
            case "SCHEDULE_INCREMENT" -> incrementSchedule(player, session, value);
            // The raw value becomes the part of the input type after "schedule:" and, normalized,
            // the tail of the prompt key, so "[SCHEDULE_INPUT] time" prompts with
            // messages.menu.input.time and later edits the time field.
            case "SCHEDULE_INPUT" -> menuManager.beginChatInput(player, session, "schedule:" + value,
                    "lang:messages.menu.input." + normalizeField(value), Map.of());
            // Item prompts reach handleItemInput, which treats only "reward-item-replace"
            // specially; this type, like any other, creates a new reward.
            case "REWARD_ADD_ITEM" -> menuManager.beginItemInput(player, session, "reward-item-create",
                    "lang:messages.menu.input.reward-item", Map.of());
            case "REWARD_REPLACE_ITEM" -> menuManager.beginItemInput(player, session, "reward-item-replace",
                    "lang:messages.menu.input.reward-item", Map.of());
            case "REWARD_ADD_COMMAND" -> menuManager.beginChatInput(player, session, "reward-command-create",
                    "lang:messages.menu.input.reward-command", Map.of());
            case "REWARD_EDIT_INPUT" -> menuManager.beginChatInput(player, session, "reward:" + value,
                    "lang:messages.menu.input." + normalizeField(value), Map.of());
            case "REWARD_INCREMENT" -> incrementReward(player, session, value);
            case "REWARD_TOGGLE" -> toggleReward(player, session, value);
            case "REWARD_DUPLICATE" -> duplicateReward(player, session, value);
            // Config actions work on any key of a named resource: the first token is the resource,
            // the second the path, and the rest depends on the action.
            case "CONFIG_TOGGLE" -> toggleConfig(player, value);
            case "CONFIG_CYCLE" -> cycleConfig(player, value);
            case "CONFIG_INCREMENT" -> incrementConfig(player, value);
            case "CONFIG_SET" -> setConfig(player, value);
            // Paging changes the session's page by one and redraws the open menu.
            case "NEXT_PAGE" -> {
                session.page(session.page() + 1);
                menuManager.refresh(player);
            }
            case "PREVIOUS_PAGE" -> {
                session.page(session.page() - 1);
                menuManager.refresh(player);
            }
            // Unknown tags fall through here and do nothing.
            default -> {
            }
        }
    }

    /**
     * Languages the language service does not report as available are rejected before anything is
     * stored. The preference is stored immediately, while the confirmation and the
     * close-or-refresh step run on the player's scheduler; closing takes priority when both
     * options are on.
     */
    private void selectLanguage(Player player, String value) {
        if (!languageService.isAvailable(value)) {
            textService.send(player, "lang:messages.language.unknown",
                    PlaceholderContext.builder().player(player).value("language", value).build());
            return;
        }
        playerDataService.setLanguage(player, value);
        scheduler.runEntity(player, () -> {
            textService.send(player, "lang:messages.language.changed",
                    PlaceholderContext.builder().player(player).value("language", value).build());
            if (languageService.closeAfterSelection()) {
                player.closeInventory();
            } else if (languageService.refreshAfterSelection()) {
                menuManager.refresh(player);
            }
        });
    }

    /**
     * Argument is "<menu> [kothId]"; "schedule-editor arena" opens schedule-editor for arena,
     * while "schedule-editor" alone reuses the session's koth_id.
     */
    private void openKothMenu(Player player, MenuSession session, String value) {
        String[] parts = value.split("\\s+");
        // execute already trimmed the value, so a blank argument is the only way to get a blank
        // first token.
        if (parts.length == 0 || parts[0].isBlank()) return;
        String kothId = parts.length > 1 ? parts[1] : session.value("koth_id");
        menuManager.openKoth(player, parts[0], session.menuId(), kothId);
    }

    /**
     * Argument order is reversed relative to openKothMenu: "<kothId> [menu]", with the menu
     * defaulting to admin-koth-editor. A blank argument reports that no koth is selected.
     */
    private void selectKoth(Player player, MenuSession session, String value) {
        String[] parts = value.split("\\s+");
        if (parts.length == 0 || parts[0].isBlank()) {
            textService.send(player, "lang:messages.menu.no-koth-selected",
                    PlaceholderContext.builder().player(player).build());
            return;
        }
        String targetMenu = parts.length > 1 ? parts[1] : "admin-koth-editor";
        menuManager.openKoth(player, targetMenu, session.menuId(), parts[0]);
    }

    /**
     * Receives the player's reply to a chat prompt started with beginChatInput. Null, blank or one
     * of the fixed cancel words aborts and reopens the return menu. Dispatch is by input type: the
     * exact types first, then the "reward:" and "schedule:" prefixes with the remainder passed on
     * as the field name; an unknown type only reopens.
     */
    public void handleChatInput(Player player, MenuManager.MenuInput input, String value) {
        if (input == null) return;
        if (isCancelInput(value)) {
            textService.send(player, "lang:messages.menu.action-cancelled",
                    PlaceholderContext.builder().player(player).build());
            reopen(player, input);
            return;
        }
        String type = input.type() == null ? "" : input.type();
        // Any RuntimeException from the handlers, such as a NumberFormatException from
        // parseBoundedInt, is reported with its message as a save error, and the return menu is
        // reopened.
        try {
            if ("koth-create".equals(type)) {
                createKothFromInput(player, input, value);
                return;
            }
            if ("koth-name".equals(type)) {
                renameKothFromInput(player, input, value);
                return;
            }
            if ("reward-command-create".equals(type)) {
                createCommandReward(player, input, value);
                return;
            }
            if (type.startsWith("reward:")) {
                updateRewardFromInput(player, input, type.substring("reward:".length()), value);
                return;
            }
            if (type.startsWith("schedule:")) {
                updateScheduleFromInput(player, input, type.substring("schedule:".length()), value);
                return;
            }
            reopen(player, input);
        } catch (RuntimeException e) {
            textService.send(player, "lang:messages.menu.save-error",
                    PlaceholderContext.builder().player(player).value("error", e.getMessage()).build());
            reopen(player, input);
        }
    }

    /**
     * Receives an item offered for a pending item prompt and returns whether it was accepted. A
     * null input, a null item or air is rejected before anything is written. Replace mode needs
     * reward_id in the input values and rewrites only type, item and amount, leaving the other
     * reward settings as they are; every other input type creates a new reward.
     */
    public boolean handleItemInput(Player player, MenuManager.MenuInput input, ItemStack item) {
        if (input == null || item == null || item.getType().isAir()) {
            textService.send(player, "lang:messages.menu.invalid-value",
                    PlaceholderContext.builder().player(player).build());
            return false;
        }
        if ("reward-item-replace".equals(input.type())) {
            String rewardId = input.values().get("reward_id");
            if (rewardId == null || rewardId.isBlank()) {
                textService.send(player, "lang:messages.menu.reward-group-unknown",
                        PlaceholderContext.builder().player(player).value("reward_group", "").build());
                reopen(player, input);
                return false;
            }
            String path = "rewards." + rewardId;
            configManager.rewards().set(path + ".type", "ITEM");
            // A clone of the stack is stored, and the stack size becomes the reward amount.
            configManager.rewards().set(path + ".item", item.clone());
            configManager.rewards().set(path + ".amount", item.getAmount());
            if (!saveResource(player, "rewards.yml")) { reopen(player, input); return false; }
            textService.send(player, "lang:messages.menu.reward-updated",
                    PlaceholderContext.builder().player(player).value("reward_id", rewardId).build());
            reopen(player, input);
            return true;
        }
        // The id comes from the material, e.g. a DIAMOND stack gives "item_diamond", or
        // "item_diamond_2" when that id is already taken.
        String rewardId = uniqueRewardId("item_" + item.getType().name().toLowerCase(Locale.ROOT));
        String path = "rewards." + rewardId;
        // New rewards get a full record: enabled, probability 100, position 0, empty permission
        // and sound, a delivery message key and an empty koth list.
        configManager.rewards().set(path + ".type", "ITEM");
        configManager.rewards().set(path + ".enabled", true);
        configManager.rewards().set(path + ".item", item.clone());
        configManager.rewards().set(path + ".amount", item.getAmount());
        configManager.rewards().set(path + ".probability", 100D);
        configManager.rewards().set(path + ".position", 0);
        configManager.rewards().set(path + ".permission", "");
        configManager.rewards().set(path + ".message", "lang:messages.reward.item-delivered");
        configManager.rewards().set(path + ".sound", "");
        configManager.rewards().set(path + ".koths", List.of());
        if (!saveResource(player, "rewards.yml")) { reopen(player, input); return false; }
        textService.send(player, "lang:messages.menu.reward-created",
                PlaceholderContext.builder().player(player).value("reward_id", rewardId).build());
        // The prompt's values are copied and extended with the new reward_id so the reward editor
        // opens on the reward just created.
        Map<String, String> values = new LinkedHashMap<>(input.values());
        values.put("reward_id", rewardId);
        menuManager.open(player, "reward-editor", input.returnMenuId(), values);
        return true;
    }

    /**
     * Ids are trimmed and lower-cased, then must be 1 to 64 characters of letters, digits,
     * underscore or hyphen; "my koth" fails because of the space. Existing ids are refused before
     * kothManager.create runs, and on success the editor opens on the new koth instead of
     * reopening the prompt's menu.
     */
    private void createKothFromInput(Player player, MenuManager.MenuInput input, String value) {
        String id = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!id.matches("[a-zA-Z0-9_-]{1,64}")) {
            textService.send(player, "lang:messages.command.invalid-id",
                    PlaceholderContext.builder().player(player).value("koth_id", id).build());
            reopen(player, input);
            return;
        }
        if (kothManager.find(id).isPresent()) {
            textService.send(player, "lang:messages.command.already-exists",
                    PlaceholderContext.builder().player(player).value("koth_id", id).build());
            reopen(player, input);
            return;
        }
        Koth koth = kothManager.create(id);
        textService.send(player, "lang:messages.command.created", PlaceholderContext.of(koth));
        menuManager.openKoth(player, "admin-koth-editor", input.returnMenuId(), koth.id());
    }

    /**
     * Uses the koth_id stored with the prompt's values. The display name is kept exactly as typed,
     * without trimming, and saveKothChange persists and reports it.
     */
    private void renameKothFromInput(Player player, MenuManager.MenuInput input, String value) {
        Koth koth = selectedKoth(player, input.values());
        if (koth == null) { reopen(player, input); return; }
        if (value == null || value.isBlank()) {
            textService.send(player, "lang:messages.menu.invalid-value",
                    PlaceholderContext.builder().player(player).koth(koth).build());
            reopen(player, input);
            return;
        }
        koth.displayName(value);
        saveKothChange(player, koth, "name", value);
        reopen(player, input);
    }

    private void createCommandReward(Player player, MenuManager.MenuInput input, String value) {
        if (value == null || value.isBlank()) {
            textService.send(player, "lang:messages.menu.invalid-value",
                    PlaceholderContext.builder().player(player).build());
            reopen(player, input);
            return;
        }
        String rewardId = uniqueRewardId("command_reward");
        String path = "rewards." + rewardId;
        configManager.rewards().set(path + ".type", "COMMAND");
        configManager.rewards().set(path + ".enabled", true);
        configManager.rewards().set(path + ".commands", parseCommandList(value));
        configManager.rewards().set(path + ".probability", 100D);
        configManager.rewards().set(path + ".position", 0);
        configManager.rewards().set(path + ".permission", "");
        configManager.rewards().set(path + ".message", "lang:messages.reward.command-delivered");
        configManager.rewards().set(path + ".sound", "");
        configManager.rewards().set(path + ".koths", List.of());
        if (!saveResource(player, "rewards.yml")) { reopen(player, input); return; }
        textService.send(player, "lang:messages.menu.reward-created",
                PlaceholderContext.builder().player(player).value("reward_id", rewardId).build());
        Map<String, String> values = new LinkedHashMap<>(input.values());
        values.put("reward_id", rewardId);
        menuManager.open(player, "reward-editor", input.returnMenuId(), values);
    }

    /**
     * Writes one field of the prompt's reward, chosen by the normalized field name taken from the
     * input type. Numeric fields are clamped: probability to 0..100, amount to 1..2304 and
     * position to 0..100. A non-numeric reply throws and is caught in handleChatInput; unknown
     * fields report an invalid value without saving.
     */
    private void updateRewardFromInput(Player player, MenuManager.MenuInput input, String field,
                                       String value) {
        String rewardId = input.values().get("reward_id");
        if (!rewardExists(rewardId)) {
            textService.send(player, "lang:messages.menu.reward-group-unknown",
                    PlaceholderContext.builder().player(player).value("reward_group", rewardId).build());
            reopen(player, input);
            return;
        }
        String normalized = normalizeField(field);
        String path = "rewards." + rewardId;
        switch (normalized) {
            // Replacing the command list also sets the reward type to COMMAND, so an item reward
            // edited here becomes a command reward.
            case "commands", "command-list" -> {
                configManager.rewards().set(path + ".type", "COMMAND");
                configManager.rewards().set(path + ".commands", parseCommandList(value));
            }
            // Appends the reply as typed, without the slash stripping or ";;" splitting that
            // parseCommandList applies.
            case "add-command" -> {
                configManager.rewards().set(path + ".type", "COMMAND");
                List<String> commands = new ArrayList<>(configManager.rewards().getStringList(path + ".commands"));
                commands.add(value);
                configManager.rewards().set(path + ".commands", commands);
            }
            case "permission" -> configManager.rewards().set(path + ".permission", value == null ? "" : value.trim());
            case "message" -> configManager.rewards().set(path + ".message", value == null ? "" : value);
            case "sound" -> configManager.rewards().set(path + ".sound", value == null ? "" : value.trim());
            // updateRewardKoths validates the ids and saves the affected koths itself; only when
            // it succeeds does the flow continue to the rewards.yml save below.
            case "koths", "associated-koths" -> {
                if (!updateRewardKoths(player, rewardId, value)) { reopen(player, input); return; }
            }
            case "probability" -> configManager.rewards().set(path + ".probability",
                    parseBoundedDouble(value, 0D, 100D));
            case "amount" -> configManager.rewards().set(path + ".amount",
                    parseBoundedInt(value, 1, 2304));
            case "position" -> configManager.rewards().set(path + ".position",
                    parseBoundedInt(value, 0, 100));
            default -> {
                textService.send(player, "lang:messages.menu.invalid-value",
                        PlaceholderContext.builder().player(player).value("value", value).build());
                reopen(player, input);
                return;
            }
        }
        // One save covers every branch above; on failure the error is shown and the prompt's menu
        // reopened.
        if (!saveResource(player, "rewards.yml")) { reopen(player, input); return; }
        textService.send(player, "lang:messages.menu.reward-updated",
                PlaceholderContext.builder().player(player).value("reward_id", rewardId).build());
        reopen(player, input);
    }

    /**
     * Needs both koth_id and schedule_index in the prompt's values. Parse errors are caught here
     * rather than in handleChatInput, so they report an invalid value. Unknown fields return the
     * schedule unchanged, which updateSchedule reports as no change. The menu is reopened in every
     * case.
     */
    private void updateScheduleFromInput(Player player, MenuManager.MenuInput input, String field,
                                         String value) {
        String normalized = normalizeField(field);
        Koth koth = selectedKoth(player, input.values());
        Integer index = scheduleIndex(input.values());
        if (koth == null || index == null) { reopen(player, input); return; }
        try {
            updateSchedule(player, koth, index, schedule -> switch (normalized) {
                // LocalTime.parse expects ISO form such as "20:30" or "20:30:15"; anything else
                // throws and is reported as an invalid value.
                case "time" -> schedule.withTime(LocalTime.parse(value));
                case "timezone" -> {
                    String timezone = value == null ? "" : value.trim();
                    // ZoneId.of is called only to validate and throws on an unknown zone; a blank
                    // timezone is stored as an empty string without validation.
                    if (!timezone.isBlank()) ZoneId.of(timezone);
                    yield schedule.withTimezone(timezone);
                }
                // parseDays treats blank or "*" as every day and otherwise needs full day names
                // such as "monday,friday".
                case "days" -> schedule.withDays(parseDays(value));
                // The interval is clamped to 0..10080 minutes, which is 7 × 24 × 60, one week.
                case "interval", "interval-minutes" -> schedule.withIntervalMinutes(parseBoundedInt(value, 0, 10_080));
                // Announcements become a de-duplicated list of integers clamped to 1..86400, e.g.
                // "300, 60 60" gives [300, 60].
                case "announcements", "announce", "announce-before" ->
                        schedule.withAnnouncements(parseIntegerList(value));
                default -> schedule;
            }, "schedule." + normalized);
        } catch (RuntimeException e) {
            textService.send(player, "lang:messages.menu.invalid-value",
                    PlaceholderContext.builder().player(player).koth(koth).value("value", value).build());
        }
        reopen(player, input);
    }

    /**
     * Argument is "<field> <option>...". The current value is matched against the options ignoring
     * case, and the next option, with wrap-around, is applied. With "mode A B C": current B gives
     * C, C wraps to A, and a current value not in the list gives B, the second option.
     */
    private void cycleKothCapture(Player player, MenuSession session, String value) {
        String[] parts = value.split("\\s+");
        if (parts.length < 2) return;
        Koth koth = selectedKoth(player, session);
        if (koth == null) return;
        String field = normalizeField(parts[0]);
        String current = captureFieldValue(koth.captureSettings(), field);
        int index = 0;
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].equalsIgnoreCase(current)) { index = i - 1; break; }
        }
        String next = parts[(index + 1 < parts.length - 1) ? index + 2 : 1];
        updateCapture(player, koth, field, next);
    }

    /**
     * Argument is "<field> <delta> [min] [max]", and a missing bound means unbounded. The result
     * is clamped, then rounded for integer fields: required-seconds 12 with "required-seconds -10
     * 5" gives max(5, 2) = 5. Any unparsable number makes the whole action a no-op.
     */
    private void incrementKothCapture(Player player, MenuSession session, String value) {
        String[] parts = value.split("\\s+");
        if (parts.length < 2) return;
        Koth koth = selectedKoth(player, session);
        if (koth == null) return;
        try {
            String field = normalizeField(parts[0]);
            double delta = Double.parseDouble(parts[1]);
            double min = parts.length > 2 ? Double.parseDouble(parts[2]) : Double.NEGATIVE_INFINITY;
            double max = parts.length > 3 ? Double.parseDouble(parts[3]) : Double.POSITIVE_INFINITY;
            double current = captureNumericValue(koth.captureSettings(), field);
            double next = Math.max(min, Math.min(max, current + delta));
            if (captureIntegerField(field)) updateCapture(player, koth, field, String.valueOf((int) Math.round(next)));
            else updateCapture(player, koth, field, trimDecimal(next));
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Flips one of six boolean capture flags; any other field name leaves next null and nothing
     * happens. The flipped value goes through updateCapture as text and is parsed again there.
     */
    private void toggleKothCapture(Player player, MenuSession session, String value) {
        Koth koth = selectedKoth(player, session);
        if (koth == null || value.isBlank()) return;
        String field = normalizeField(value);
        CaptureSettings settings = koth.captureSettings();
        Boolean next = switch (field) {
            case "reset-on-leave" -> !settings.resetOnLeave();
            case "reset-on-death" -> !settings.resetOnDeath();
            case "reset-on-disconnect" -> !settings.resetOnDisconnect();
            case "reset-on-teleport" -> !settings.resetOnTeleport();
            case "allow-same-team-inside" -> !settings.allowSameTeamInside();
            case "award-highest-progress-on-timeout" -> !settings.awardHighestProgressOnTimeout();
            default -> null;
        };
        if (next == null) return;
        updateCapture(player, koth, field, String.valueOf(next));
    }

    /**
     * Argument is "<target> <group>": a target starting with "particip" edits the participation
     * groups, anything else the winner groups. The group must exist as a key under rewards. A
     * present group is removed and an absent one added, but the last remaining group of a list is
     * kept, and no change is reported instead.
     */
    private void toggleKothReward(Player player, MenuSession session, String value) {
        String[] parts = value.split("\\s+", 2);
        if (parts.length < 2) return;
        Koth koth = selectedKoth(player, session);
        if (koth == null) return;
        String target = parts[0].toLowerCase(Locale.ROOT);
        String group = parts[1].trim();
        if (!rewardGroupExists(group)) {
            textService.send(player, "lang:messages.menu.reward-group-unknown",
                    PlaceholderContext.builder().player(player).koth(koth)
                            .value("reward_group", group).build());
            return;
        }
        boolean participation = target.startsWith("particip");
        List<String> list = new ArrayList<>(participation
                ? koth.participationRewardGroups() : koth.rewardGroups());
        if (list.contains(group)) {
            if (list.size() <= 1) {
                textService.send(player, "lang:messages.command.no-change", PlaceholderContext.of(koth));
                return;
            }
            list.remove(group);
        } else {
            list.add(group);
        }
        // The message lists the groups as read back from the koth after setting them.
        if (participation) {
            koth.participationRewardGroups(list);
            saveKothChange(player, koth, "participation-rewards", String.join(", ", koth.participationRewardGroups()));
        } else {
            koth.rewardGroups(list);
            saveKothChange(player, koth, "rewards", String.join(", ", koth.rewardGroups()));
        }
    }

    /**
     * Sets the winner list to "winner" and the participation list to "participation" with a single
     * save; the reported value is a fixed summary of both.
     */
    private void resetKothRewards(Player player, MenuSession session) {
        Koth koth = selectedKoth(player, session);
        if (koth == null) return;
        koth.rewardGroups(List.of("winner"));
        koth.participationRewardGroups(List.of("participation"));
        saveKothChange(player, koth, "rewards", "winner / participation");
    }

    /**
     * Appends a default schedule for every day at 20:00 and saves; if the save fails, the
     * just-appended last entry is removed again. On success the entry editor opens with
     * schedule_index pointing at the new last position, e.g. 2 when the koth already had two
     * schedules.
     */
    private void addSchedule(Player player, MenuSession session) {
        Koth koth = selectedKoth(player, session);
        if (koth == null) return;
        ScheduleDefinition schedule = new ScheduleDefinition(
                true, EnumSet.allOf(DayOfWeek.class), LocalTime.of(20, 0),
                0, "", true, true, List.of(300, 60, 30, 10));
        koth.addSchedule(schedule);
        if (!saveKoth(player, koth)) {
            koth.removeSchedule(koth.schedules().size() - 1);
            return;
        }
        textService.send(player, "lang:messages.menu.schedule-added", PlaceholderContext.of(koth));
        Map<String, String> values = new LinkedHashMap<>(session.values());
        values.put("schedule_index", String.valueOf(koth.schedules().size() - 1));
        menuManager.open(player, "schedule-entry-editor", session.menuId(), values);
    }

    /**
     * Flips the enabled flag of the schedule chosen by the session's schedule_index.
     */
    private void toggleSchedule(Player player, MenuSession session) {
        updateSchedule(player, session, schedule -> schedule.withEnabled(!schedule.enabled()), "schedule.enabled");
    }

    /**
     * The argument must name a DayOfWeek in any case, e.g. "saturday"; anything else reports an
     * invalid value. The chosen day is removed when present and added when absent.
     */
    private void toggleScheduleDay(Player player, MenuSession session, String value) {
        DayOfWeek day;
        try {
            day = DayOfWeek.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException e) {
            textService.send(player, "lang:messages.menu.invalid-value",
                    PlaceholderContext.builder().player(player).value("value", value).build());
            return;
        }
        updateSchedule(player, session, schedule -> {
            // EnumSet.copyOf cannot infer the enum type from an empty collection that is not an
            // EnumSet, hence the separate empty case.
            EnumSet<DayOfWeek> days = schedule.days().isEmpty()
                    ? EnumSet.noneOf(DayOfWeek.class) : EnumSet.copyOf(schedule.days());
            if (days.contains(day)) days.remove(day); else days.add(day);
            return schedule.withDays(days);
        }, "schedule.days");
    }

    /**
     * Argument is "<field> <integer delta>". Hours wrap on their own and leave the minutes alone:
     * 23:40 with +2 gives 01:40. Minutes carry into the hour and wrap around the day: 23:50 with
     * +15 gives 23*60+50+15 = 1445, mod 1440 = 5, so 00:05. A missing time counts as midnight.
     */
    private void incrementSchedule(Player player, MenuSession session, String value) {
        String[] parts = value.split("\\s+");
        if (parts.length < 2) return;
        String field = normalizeField(parts[0]);
        int delta;
        try {
            delta = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            textService.send(player, "lang:messages.menu.invalid-value",
                    PlaceholderContext.builder().player(player).value("value", value).build());
            return;
        }
        updateSchedule(player, session, schedule -> switch (field) {
            case "hour" -> {
                LocalTime time = schedule.time() == null ? LocalTime.MIDNIGHT : schedule.time();
                yield schedule.withTime(time.withHour(Math.floorMod(time.getHour() + delta, 24)));
            }
            case "minute" -> {
                LocalTime time = schedule.time() == null ? LocalTime.MIDNIGHT : schedule.time();
                int minutes = Math.floorMod(time.getHour() * 60 + time.getMinute() + delta, 1_440);
                yield schedule.withTime(LocalTime.of(minutes / 60, minutes % 60));
            }
            // The interval never drops below zero and has no upper bound on this path.
            case "interval", "interval-minutes" ->
                    schedule.withIntervalMinutes(Math.max(0, schedule.intervalMinutes() + delta));
            // Only the first announcement is adjusted and all others are dropped; an empty list
            // starts from 60, e.g. [300, 60] with -30 becomes [270], and the result is at least 1.
            case "announcement", "announce" -> {
                List<Integer> announcements = new ArrayList<>(schedule.announcements());
                int current = announcements.isEmpty() ? 60 : announcements.getFirst();
                announcements.clear();
                announcements.add(Math.max(1, current + delta));
                yield schedule.withAnnouncements(announcements);
            }
            default -> schedule;
        }, "schedule." + field);
    }

    /**
     * Session variant: takes the koth and schedule index from the open menu's values and returns
     * without effect when either is missing; only a missing koth produces a message, sent by
     * selectedKoth.
     */
    private void updateSchedule(Player player, MenuSession session, UnaryOperator<ScheduleDefinition> update,
                                String description) {
        Koth koth = selectedKoth(player, session);
        Integer index = scheduleIndex(session.values());
        if (koth == null || index == null) return;
        updateSchedule(player, koth, index, update, description);
    }

    /**
     * Applies an immutable update to one schedule. An out-of-range index reports an invalid value,
     * and an update equal to the old schedule reports no change and skips saving. The replacement
     * is applied before saving and swapped back to the previous schedule if the save fails.
     */
    private void updateSchedule(Player player, Koth koth, int index,
                                UnaryOperator<ScheduleDefinition> update, String description) {
        if (index < 0 || index >= koth.schedules().size()) {
            textService.send(player, "lang:messages.menu.invalid-value",
                    PlaceholderContext.builder().player(player).koth(koth).build());
            return;
        }
        ScheduleDefinition previous = koth.schedules().get(index);
        ScheduleDefinition replacement = update.apply(previous);
        if (replacement.equals(previous)) {
            textService.send(player, "lang:messages.command.no-change", PlaceholderContext.of(koth));
            return;
        }
        koth.updateSchedule(index, replacement);
        if (!saveKoth(player, koth)) { koth.updateSchedule(index, previous); return; }
        textService.send(player, "lang:messages.menu.schedule-updated",
                PlaceholderContext.builder().player(player).koth(koth).value("path", description).build());
        if (menuManager != null) menuManager.refresh(player);
    }

    /**
     * Argument is "<field> <delta> [rewardId]", with the id falling back to the session's
     * reward_id; unknown rewards are ignored without a message. Probability is clamped to 0..100,
     * amount to at least 1 and position to at least 0, and deltas are rounded for the integer
     * fields, e.g. amount 1 with -5 stays 1.
     */
    private void incrementReward(Player player, MenuSession session, String value) {
        String[] parts = value.split("\\s+");
        if (parts.length < 2) return;
        String rewardId = rewardId(session, parts.length > 2 ? parts[2] : "");
        if (!rewardExists(rewardId)) return;
        String field = normalizeField(parts[0]);
        double delta;
        try {
            delta = Double.parseDouble(parts[1]);
        } catch (NumberFormatException e) {
            textService.send(player, "lang:messages.menu.invalid-value",
                    PlaceholderContext.builder().player(player).value("value", value).build());
            return;
        }
        String path = "rewards." + rewardId;
        switch (field) {
            case "probability" -> {
                // Missing keys count as probability 100, amount 1 and position 0.
                double probability = configManager.rewards().getDouble(path + ".probability", 100D);
                configManager.rewards().set(path + ".probability",
                        Math.max(0D, Math.min(100D, probability + delta)));
            }
            case "amount" -> {
                int amount = configManager.rewards().getInt(path + ".amount", 1);
                configManager.rewards().set(path + ".amount", Math.max(1, amount + (int) Math.round(delta)));
            }
            case "position" -> {
                int position = configManager.rewards().getInt(path + ".position", 0);
                configManager.rewards().set(path + ".position", Math.max(0, position + (int) Math.round(delta)));
            }
            default -> {
                textService.send(player, "lang:messages.menu.invalid-value",
                        PlaceholderContext.builder().player(player).value("value", value).build());
                return;
            }
        }
        if (!saveResource(player, "rewards.yml")) return;
        textService.send(player, "lang:messages.menu.reward-updated",
                PlaceholderContext.builder().player(player).value("reward_id", rewardId).build());
        menuManager.refresh(player);
    }

    /**
     * A missing enabled key counts as true, so the first toggle of such a reward disables it.
     */
    private void toggleReward(Player player, MenuSession session, String argument) {
        String rewardId = rewardId(session, argument);
        if (!rewardExists(rewardId)) return;
        String path = "rewards." + rewardId + ".enabled";
        boolean enabled = !configManager.rewards().getBoolean(path, true);
        configManager.rewards().set(path, enabled);
        if (!saveResource(player, "rewards.yml")) return;
        textService.send(player, "lang:messages.menu.reward-updated",
                PlaceholderContext.builder().player(player).value("reward_id", rewardId).build());
        menuManager.refresh(player);
    }

    /**
     * The copy gets the id "<id>_copy", or "<id>_copy_2" and so on when taken, after
     * uniqueRewardId normalization. The section's direct values, read with getValues(false), are
     * written under the new id.
     */
    private void duplicateReward(Player player, MenuSession session, String argument) {
        String rewardId = rewardId(session, argument);
        if (!rewardExists(rewardId)) return;
        ConfigurationSection source = configManager.rewards()
                .getConfigurationSection("rewards." + rewardId);
        if (source == null) return;
        String copyId = uniqueRewardId(rewardId + "_copy");
        configManager.rewards().set("rewards." + copyId, source.getValues(false));
        if (!saveResource(player, "rewards.yml")) return;
        textService.send(player, "lang:messages.menu.reward-created",
                PlaceholderContext.builder().player(player).value("reward_id", copyId).build());
        menuManager.refresh(player);
    }

    /**
     * Builds a replacement CaptureSettings for one field from text. Unparsable numbers and unknown
     * enum names fall back to the current value, any boolean text other than "true" (ignoring
     * case) means false, and an unknown field keeps the settings unchanged. When nothing changed,
     * no save happens and no change is reported.
     */
    private void updateCapture(Player player, Koth koth, String field, String value) {
        CaptureSettings settings = koth.captureSettings();
        CaptureSettings replacement = switch (field) {
            case "mode" -> settings.withMode(parseEnum(CaptureMode.class, value, settings.mode()));
            case "required-seconds" -> settings.withRequiredSeconds(parseInt(value, settings.requiredSeconds()));
            case "required-points" -> settings.withRequiredPoints(parseInt(value, settings.requiredPoints()));
            case "points-per-second" -> settings.withPointsPerSecond(parseDouble(value, settings.pointsPerSecond()));
            case "points-decay-per-second" -> settings.withPointsDecayPerSecond(parseDouble(value, settings.pointsDecayPerSecond()));
            case "event-duration-seconds" -> settings.withEventDurationSeconds(parseInt(value, settings.eventDurationSeconds()));
            case "contested-behavior" -> settings.withContestedBehavior(parseEnum(ContestedBehavior.class, value, settings.contestedBehavior()));
            case "progress-mode" -> settings.withProgressMode(parseEnum(ProgressMode.class, value, settings.progressMode()));
            case "reset-on-leave" -> settings.withResetOnLeave(Boolean.parseBoolean(value));
            case "reset-on-death" -> settings.withResetOnDeath(Boolean.parseBoolean(value));
            case "reset-on-disconnect" -> settings.withResetOnDisconnect(Boolean.parseBoolean(value));
            case "reset-on-teleport" -> settings.withResetOnTeleport(Boolean.parseBoolean(value));
            case "allow-same-team-inside" -> settings.withAllowSameTeamInside(Boolean.parseBoolean(value));
            case "minimum-players" -> settings.withMinimumPlayers(parseInt(value, settings.minimumPlayers()));
            case "owner-type" -> settings.withOwnerType(parseEnum(CaptureOwnerType.class, value, settings.ownerType()));
            case "award-highest-progress-on-timeout" -> settings.withAwardHighestProgressOnTimeout(Boolean.parseBoolean(value));
            default -> settings;
        };
        if (replacement.equals(settings)) {
            textService.send(player, "lang:messages.command.no-change", PlaceholderContext.of(koth));
            return;
        }
        koth.captureSettings(replacement);
        // The reported value is read back from the replacement, so the message shows the stored
        // form, e.g. a trimmed decimal.
        saveKothChange(player, koth, "capture." + field, captureFieldValue(replacement, field));
    }

    /**
     * Text form of one capture field, used both to locate the current option when cycling and to
     * report saved values; an unknown field gives "", which matches no cycle option.
     */
    private String captureFieldValue(CaptureSettings settings, String field) {
        return switch (field) {
            case "mode" -> settings.mode().name();
            case "required-seconds" -> String.valueOf(settings.requiredSeconds());
            case "required-points" -> String.valueOf(settings.requiredPoints());
            case "points-per-second" -> trimDecimal(settings.pointsPerSecond());
            case "points-decay-per-second" -> trimDecimal(settings.pointsDecayPerSecond());
            case "event-duration-seconds" -> String.valueOf(settings.eventDurationSeconds());
            case "contested-behavior" -> settings.contestedBehavior().name();
            case "progress-mode" -> settings.progressMode().name();
            case "reset-on-leave" -> String.valueOf(settings.resetOnLeave());
            case "reset-on-death" -> String.valueOf(settings.resetOnDeath());
            case "reset-on-disconnect" -> String.valueOf(settings.resetOnDisconnect());
            case "reset-on-teleport" -> String.valueOf(settings.resetOnTeleport());
            case "allow-same-team-inside" -> String.valueOf(settings.allowSameTeamInside());
            case "minimum-players" -> String.valueOf(settings.minimumPlayers());
            case "owner-type" -> settings.ownerType().name();
            case "award-highest-progress-on-timeout" -> String.valueOf(settings.awardHighestProgressOnTimeout());
            default -> "";
        };
    }

    /**
     * Numeric view for incrementKothCapture; fields not listed read as 0, so incrementing them
     * starts from zero.
     */
    private double captureNumericValue(CaptureSettings settings, String field) {
        return switch (field) {
            case "required-seconds" -> settings.requiredSeconds();
            case "required-points" -> settings.requiredPoints();
            case "points-per-second" -> settings.pointsPerSecond();
            case "points-decay-per-second" -> settings.pointsDecayPerSecond();
            case "event-duration-seconds" -> settings.eventDurationSeconds();
            case "minimum-players" -> settings.minimumPlayers();
            default -> 0D;
        };
    }

    /**
     * Fields whose incremented value is rounded to a whole number before it is written; the others
     * keep up to two decimals through trimDecimal.
     */
    private boolean captureIntegerField(String field) {
        return switch (field) {
            case "required-seconds", "required-points", "event-duration-seconds", "minimum-players" -> true;
            default -> false;
        };
    }

    /**
     * Reward groups are the keys under "rewards", the same place rewardExists checks.
     */
    private boolean rewardGroupExists(String group) {
        ConfigurationSection rewards = configManager.rewards().getConfigurationSection("rewards");
        return rewards != null && rewards.contains(group);
    }

    /**
     * Saves the koth and, only if that worked, reports the changed path and value and refreshes
     * the open menu; the refresh is guarded against an unset menu manager.
     */
    private void saveKothChange(Player player, Koth koth, String path, String value) {
        if (!saveKoth(player, koth)) return;
        textService.send(player, "lang:messages.menu.koth-updated",
                PlaceholderContext.builder().player(player).koth(koth)
                        .value("path", path).value("value", value).build());
        if (menuManager != null) menuManager.refresh(player);
    }

    /**
     * Turns user and config spellings into switch keys by trimming, lower-casing with Locale.ROOT
     * and replacing underscores, e.g. " Required_Seconds " becomes "required-seconds"; null
     * becomes "".
     */
    private String normalizeField(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /**
     * Lenient parse used by updateCapture: bad text yields the fallback instead of an exception.
     */
    private int parseInt(String value, int fallback) {
        try { return Integer.parseInt(value); } catch (NumberFormatException ignored) { return fallback; }
    }

    private double parseDouble(String value, double fallback) {
        try { return Double.parseDouble(value); } catch (NumberFormatException ignored) { return fallback; }
    }

    /**
     * Matches constant names ignoring case by upper-casing first; unknown names and null both give
     * the fallback.
     */
    private <E extends Enum<E>> E parseEnum(Class<E> type, String value, E fallback) {
        try { return Enum.valueOf(type, value.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException | NullPointerException ignored) { return fallback; }
    }

    /**
     * Whole numbers print without a fraction; others are rounded to two decimals and stripped of
     * trailing zeros and a trailing dot: 2.0 gives "2", 1.5 gives "1.50" then "1.5", and 2.999
     * gives "3.00" then "3." then "3".
     */
    private String trimDecimal(double value) {
        if (Math.rint(value) == value) return String.valueOf((long) value);
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Looks the koth up in the runtime service. A koth without a centre, or whose centre yields no
     * location, reports the world as not loaded; otherwise the asynchronous teleport is started
     * from the player's scheduler.
     */
    private void teleport(Player player, String id) {
        kothService.find(id).ifPresentOrElse(koth -> {
            Location location = koth.center() == null ? null : koth.center().toLocation();
            if (location == null) {
                textService.send(player, "lang:messages.command.world-not-loaded", PlaceholderContext.of(koth));
                return;
            }
            scheduler.runEntity(player, () -> player.teleportAsync(location));
        }, () -> textService.send(player, "lang:messages.command.unknown-koth",
                PlaceholderContext.builder().player(player).value("koth_id", id).build()));
    }

    /**
     * Flips the stored enabled flag, saves, and flips it back if the save fails, so a failed save
     * leaves the flag as it was.
     */
    private void toggleKoth(Player player, String id) {
        if (id == null || id.isBlank()) {
            textService.send(player, "lang:messages.menu.no-koth-selected",
                    PlaceholderContext.builder().player(player).build());
            return;
        }
        kothService.find(id).ifPresentOrElse(koth -> {
            koth.enabled(!koth.enabled());
            if (!saveKoth(player, koth)) { koth.enabled(!koth.enabled()); return; }
            textService.send(player, "lang:messages.command.toggled", PlaceholderContext.of(koth));
            menuManager.refresh(player);
        }, () -> textService.send(player, "lang:messages.command.unknown-koth",
                PlaceholderContext.builder().player(player).value("koth_id", id).build()));
    }

    /**
     * Resolves the koth id from the argument or the session, and a blank id reports no selection.
     * The action returns whether something changed, which runKothAction uses to choose between the
     * success key and no change.
     */
    private void runSelectedKothAction(Player player, MenuSession session, String value, String key,
                                       KothAction action) {
        String id = kothId(session, value);
        if (id == null || id.isBlank()) {
            textService.send(player, "lang:messages.menu.no-koth-selected",
                    PlaceholderContext.builder().player(player).build());
            return;
        }
        runKothAction(player, id, key, () -> action.run(id));
    }

    /**
     * A non-blank argument wins; otherwise the session's koth_id is used, which may be null.
     */
    private String kothId(MenuSession session, String value) {
        return value != null && !value.isBlank() ? value : session.value("koth_id");
    }

    /**
     * Reads koth_id from the live session; when it is blank or names no koth, the matching message
     * is sent and null returned, so callers just return on null.
     */
    private Koth selectedKoth(Player player, MenuSession session) {
        String id = session.value("koth_id");
        if (id == null || id.isBlank()) {
            textService.send(player, "lang:messages.menu.no-koth-selected",
                    PlaceholderContext.builder().player(player).build());
            return null;
        }
        return kothManager.find(id).orElseGet(() -> {
            textService.send(player, "lang:messages.command.unknown-koth",
                    PlaceholderContext.builder().player(player).value("koth_id", id).build());
            return null;
        });
    }

    /**
     * Stops any running instance first, then deletes the definition; the returned value is the
     * deletion result alone.
     */
    private boolean deleteKoth(String id) {
        kothService.stop(id, KothStatus.STOPPED);
        return kothManager.delete(id);
    }

    /**
     * Force-stops, then starts again; success is judged by start alone, so a koth that cannot
     * start reports no change even though it was stopped.
     */
    private void restartKoth(Player player, MenuSession session, String value) {
        String id = kothId(session, value);
        runKothAction(player, id, "messages.command.reset", () -> {
            kothService.forceStop(id, KothStatus.STOPPED);
            return kothService.start(id);
        });
    }

    /**
     * Acts only when a capture service exists and the koth is running; otherwise it reports no
     * change without calling forceWinner. The menu is refreshed either way.
     */
    private void forceWinner(Player player, MenuSession session, String value) {
        String id = kothId(session, value);
        if (id == null || id.isBlank()) {
            textService.send(player, "lang:messages.menu.no-koth-selected",
                    PlaceholderContext.builder().player(player).build());
            return;
        }
        Koth koth = kothManager.find(id).orElse(null);
        if (koth == null) {
            textService.send(player, "lang:messages.command.unknown-koth",
                    PlaceholderContext.builder().player(player).value("koth_id", id).build());
            return;
        }
        boolean changed = captureService != null && kothService.isRunning(koth)
                && captureService.forceWinner(koth);
        textService.send(player, "lang:" + (changed
                        ? "messages.menu.operation-completed" : "messages.command.no-change"),
                PlaceholderContext.of(koth));
        menuManager.refresh(player);
    }

    /**
     * Stores the pending action, lower-cased, and an optional target in a copy of the session
     * values, e.g. "KOTH-DELETE arena" gives confirm_action "koth-delete" and confirm_target
     * "arena"; runConfirmed later reads them from the confirm menu's session.
     */
    private void openConfirm(Player player, MenuSession session, String value) {
        String[] parts = value.split("\\s+", 2);
        if (parts.length == 0 || parts[0].isBlank()) return;
        Map<String, String> values = new LinkedHashMap<>(session.values());
        values.put("confirm_action", parts[0].trim().toLowerCase(Locale.ROOT));
        if (parts.length > 1 && !parts[1].isBlank()) values.put("confirm_target", parts[1].trim());
        menuManager.open(player, "confirm-menu", session.menuId(), values);
    }

    /**
     * Runs the action stored by openConfirm after a per-action permission check. Delete actions
     * return right after a refused permission, while stop, restart and force-winner skip their
     * block; an unknown action reports an invalid value.
     */
    private void runConfirmed(Player player, MenuSession session) {
        String action = session.value("confirm_action");
        String target = session.value("confirm_target");
        if (action == null || action.isBlank()) return;
        switch (action) {
            case "koth-delete" -> {
                if (!requirePermission(player, "dorledex.admin.delete")) return;
                // An explicit target wins; otherwise the session's selected koth is deleted. The
                // koth list opens afterwards whatever the outcome.
                String id = target != null && !target.isBlank() ? target : session.value("koth_id");
                runKothAction(player, id, "messages.command.deleted", () -> deleteKoth(id));
                menuManager.open(player, "admin-koth-list", "admin-menu");
            }
            case "koth-stop" -> {
                if (requirePermission(player, "dorledex.admin.stop")) {
                    runSelectedKothAction(player, session, target, "messages.command.stopped",
                            id -> kothService.stop(id, KothStatus.STOPPED));
                    menuManager.back(player, session);
                }
            }
            case "koth-restart" -> {
                if (requirePermission(player, "dorledex.admin.start")) {
                    restartKoth(player, session, target);
                    menuManager.back(player, session);
                }
            }
            case "koth-force-winner" -> {
                if (requirePermission(player, "dorledex.admin.stop")) {
                    forceWinner(player, session, target);
                    menuManager.back(player, session);
                }
            }
            case "reward-delete" -> {
                if (!requirePermission(player, "dorledex.admin.delete")) return;
                // Only a successful delete navigates to the rewards editor; on failure no other
                // menu is opened.
                if (deleteReward(player, target)) {
                    menuManager.open(player, "rewards-editor", "admin-menu");
                }
            }
            case "schedule-delete" -> {
                if (!requirePermission(player, "dorledex.admin.delete")) return;
                // After a successful delete, the schedule-editor menu opens for the same koth.
                if (deleteSchedule(player, session)) {
                    menuManager.openKoth(player, "schedule-editor",
                            "admin-koth-editor", session.value("koth_id"));
                }
            }
            default -> textService.send(player, "lang:messages.menu.invalid-value",
                    PlaceholderContext.builder().player(player).value("value", action).build());
        }
    }

    /**
     * A null or blank permission always passes; otherwise a refusal sends the no-permission
     * message and returns false.
     */
    private boolean requirePermission(Player player, String permission) {
        if (permission == null || permission.isBlank() || player.hasPermission(permission)) return true;
        textService.send(player, "lang:messages.command.no-permission",
                PlaceholderContext.builder().player(player).build());
        return false;
    }

    private void cancelAction(Player player, MenuSession session) {
        textService.send(player, "lang:messages.menu.action-cancelled",
                PlaceholderContext.builder().player(player).build());
        menuManager.back(player, session);
    }

    /**
     * Removes the reward section and saves rewards.yml first; only then is the id stripped,
     * ignoring case, from every koth's winner and participation lists, with each changed koth
     * saved on its own. A failed koth save sends its own error but stops neither the loop nor the
     * final message.
     */
    private boolean deleteReward(Player player, String rewardId) {
        if (!rewardExists(rewardId)) {
            textService.send(player, "lang:messages.menu.reward-group-unknown",
                    PlaceholderContext.builder().player(player).value("reward_group", rewardId).build());
            return false;
        }
        configManager.rewards().set("rewards." + rewardId, null);
        if (!saveResource(player, "rewards.yml")) return false;
        for (Koth koth : kothManager.all()) {
            boolean changed = removeRewardFromKoth(koth, rewardId);
            if (changed) saveKoth(player, koth);
        }
        textService.send(player, "lang:messages.menu.reward-deleted",
                PlaceholderContext.builder().player(player).value("reward_id", rewardId).build());
        return true;
    }

    /**
     * A copy of the schedule list is taken before removal so it can be restored if saving fails;
     * removeSchedule returning false is reported like a missing selection.
     */
    private boolean deleteSchedule(Player player, MenuSession session) {
        Koth koth = selectedKoth(player, session);
        Integer index = scheduleIndex(session.values());
        List<ScheduleDefinition> previous = koth == null
                ? List.of() : new ArrayList<>(koth.schedules());
        if (koth == null || index == null || !koth.removeSchedule(index)) {
            textService.send(player, "lang:messages.menu.invalid-value",
                    PlaceholderContext.builder().player(player).build());
            return false;
        }
        if (!saveKoth(player, koth)) { koth.schedules(previous); return false; }
        textService.send(player, "lang:messages.menu.schedule-deleted", PlaceholderContext.of(koth));
        return true;
    }

    /**
     * Argument is "<resource> <path>"; a missing key counts as false, so the first toggle writes
     * true.
     */
    private void toggleConfig(Player player, String value) {
        String[] parts = value.split("\\s+");
        if (parts.length < 2) return;
        FileConfiguration config = configManager.get(parts[0]);
        String path = parts[1];
        boolean next = !config.getBoolean(path, false);
        config.set(path, next);
        saveConfigChange(player, parts[0], path, next);
    }

    /**
     * Argument is "<resource> <path> <option>...". A missing key counts as the first option, a
     * known value moves to the next option with wrap-around, and an unknown value resets to the
     * first. With options X Y Z: X gives Y, Z gives X, and with a single option the value stays
     * the same.
     */
    private void cycleConfig(Player player, String value) {
        String[] parts = value.split("\\s+");
        if (parts.length < 3) return;
        FileConfiguration config = configManager.get(parts[0]);
        String path = parts[1];
        String current = config.getString(path, parts[2]);
        int index = 0;
        for (int i = 2; i < parts.length; i++) if (parts[i].equalsIgnoreCase(current)) { index = i - 1; break; }
        String next = parts[(index + 1 < parts.length - 1) ? index + 2 : 2];
        config.set(path, next);
        saveConfigChange(player, parts[0], path, next);
    }

    /**
     * Argument is "<resource> <path> <delta> [min] [max]" in integers; a missing key starts from 0
     * and the result is clamped, e.g. 5 with "10 0 12" gives 12. Any unparsable number makes the
     * action a no-op.
     */
    private void incrementConfig(Player player, String value) {
        String[] parts = value.split("\\s+");
        if (parts.length < 3) return;
        try {
            FileConfiguration config = configManager.get(parts[0]);
            String path = parts[1];
            int delta = Integer.parseInt(parts[2]);
            int min = parts.length > 3 ? Integer.parseInt(parts[3]) : Integer.MIN_VALUE;
            int max = parts.length > 4 ? Integer.parseInt(parts[4]) : Integer.MAX_VALUE;
            int next = Math.max(min, Math.min(max, config.getInt(path, 0) + delta));
            config.set(path, next);
            saveConfigChange(player, parts[0], path, next);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Argument is "<resource> <path> <value>", with the value typed by parseConfigValue; since the
     * split is on whitespace, only the first word of the value is used.
     */
    private void setConfig(Player player, String value) {
        String[] parts = value.split("\\s+");
        if (parts.length < 3) return;
        Object parsed = parseConfigValue(parts[2]);
        FileConfiguration config = configManager.get(parts[0]);
        config.set(parts[1], parsed);
        saveConfigChange(player, parts[0], parts[1], parsed);
    }

    /**
     * Booleans first (any case), then int, then double, else the raw string: "TRUE" gives true,
     * "42" an Integer, "1.5" a Double, and "20:00" stays text.
     */
    private Object parseConfigValue(String raw) {
        if ("true".equalsIgnoreCase(raw) || "false".equalsIgnoreCase(raw)) return Boolean.parseBoolean(raw);
        try { return Integer.parseInt(raw); } catch (NumberFormatException ignored) {}
        try { return Double.parseDouble(raw); } catch (NumberFormatException ignored) {}
        return raw;
    }

    /**
     * Saves the named resource and, only on success, reports path and value and refreshes the open
     * menu.
     */
    private void saveConfigChange(Player player, String resource, String path, Object value) {
        if (!saveResource(player, resource)) return;
        textService.send(player, "lang:messages.menu.config-updated",
                PlaceholderContext.builder().player(player)
                        .value("path", path).value("value", String.valueOf(value)).build());
        if (menuManager != null) menuManager.refresh(player);
    }

    /**
     * Shared save gate for resources; on failure the resource name is shown as the error, and
     * false tells the caller to stop.
     */
    private boolean saveResource(Player player, String resource) {
        if (configManager.save(resource)) return true;
        textService.send(player, "lang:messages.menu.save-error",
                PlaceholderContext.builder().player(player).value("error", resource).build());
        return false;
    }

    /**
     * Counterpart of saveResource for koth definitions; the koth id, or "koth" when the koth is
     * null, fills the error placeholder.
     */
    private boolean saveKoth(Player player, Koth koth) {
        if (kothManager.save(koth)) return true;
        textService.send(player, "lang:messages.menu.save-error",
                PlaceholderContext.builder().player(player)
                        .koth(koth).value("error", koth == null ? "koth" : koth.id()).build());
        return false;
    }

    /**
     * Runs an action and sends the success key only when it returns true, otherwise no change. The
     * koth is looked up after the action, so for a deleted koth the context falls back to the
     * player and koth_id. Exceptions are reported with their message, and the refresh is skipped.
     */
    private void runKothAction(Player player, String id, String successKey, Action action) {
        try {
            boolean changed = action.run();
            PlaceholderContext context = kothService.find(id).map(PlaceholderContext::of)
                    .orElseGet(() -> PlaceholderContext.builder()
                            .player(player).value("koth_id", id).build());
            textService.send(player, "lang:" + (changed ? successKey : "messages.command.no-change"), context);
            menuManager.refresh(player);
        } catch (RuntimeException e) {
            textService.send(player, "lang:messages.command.error",
                    PlaceholderContext.builder().player(player).value("error", e.getMessage()).build());
        }
    }

    /**
     * Returns to the menu recorded with the prompt, restoring its values, page and history;
     * without a return menu id nothing opens.
     */
    private void reopen(Player player, MenuManager.MenuInput input) {
        if (input.returnMenuId() == null || input.returnMenuId().isBlank()) return;
        menuManager.openAtPage(player, input.returnMenuId(), input.values(), input.returnPage(), input.history());
    }

    /**
     * Null, blank and a few fixed cancel words, compared after trimming and lower-casing, all
     * count as cancelling.
     */
    private boolean isCancelInput(String input) {
        if (input == null) return true;
        String normalized = input.trim().toLowerCase(Locale.ROOT);
        return normalized.isBlank() || normalized.equals("cancel") || normalized.equals("cancelar")
                || normalized.equals("отмена");
    }

    /**
     * Same lookup and messages as the session variant, but over a plain values map such as those
     * stored in a MenuInput; a null map counts as no selection.
     */
    private Koth selectedKoth(Player player, Map<String, String> values) {
        String id = values == null ? null : values.get("koth_id");
        if (id == null || id.isBlank()) {
            textService.send(player, "lang:messages.menu.no-koth-selected",
                    PlaceholderContext.builder().player(player).build());
            return null;
        }
        return kothManager.find(id).orElseGet(() -> {
            textService.send(player, "lang:messages.command.unknown-koth",
                    PlaceholderContext.builder().player(player).value("koth_id", id).build());
            return null;
        });
    }

    /**
     * A missing, blank or non-numeric schedule_index gives null, which callers treat as no
     * schedule selected; the range is checked later by the callers.
     */
    private Integer scheduleIndex(Map<String, String> values) {
        try {
            String raw = values == null ? null : values.get("schedule_index");
            return raw == null || raw.isBlank() ? null : Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * A non-blank argument, trimmed, wins over the session's reward_id; the result can be null,
     * which rewardExists rejects.
     */
    private String rewardId(MenuSession session, String argument) {
        if (argument != null && !argument.isBlank()) return argument.trim();
        return session == null ? null : session.value("reward_id");
    }

    /**
     * A null id and a missing rewards section both mean the reward does not exist.
     */
    private boolean rewardExists(String rewardId) {
        ConfigurationSection rewards = configManager.rewards().getConfigurationSection("rewards");
        return rewardId != null && rewards != null && rewards.contains(rewardId);
    }

    /**
     * Lower-cases the base, turns every character outside a-z, 0-9, '_' and '-' into '_' and
     * collapses runs of '_', then appends _2, _3 and so on until the id is unused, e.g. "Item
     * Diamond" becomes "item_diamond", then "item_diamond_2".
     */
    private String uniqueRewardId(String base) {
        String normalized = (base == null || base.isBlank() ? "reward" : base)
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_").replaceAll("_+", "_");
        if (normalized.isBlank()) normalized = "reward";
        String candidate = normalized;
        int suffix = 2;
        while (rewardExists(candidate)) candidate = normalized + "_" + suffix++;
        return candidate;
    }

    private List<String> parseCommandList(String value) {
        if (value == null || value.isBlank()) return List.of();
        List<String> commands = new ArrayList<>();
        for (String raw : value.split("\\s*;;\\s*")) {
            String command = raw.trim();
            while (command.startsWith("/")) command = command.substring(1).trim();
            if (!command.isBlank()) commands.add(command);
        }
        return commands;
    }

    /**
     * Separators are commas, semicolons and whitespace. Each number is clamped to 1..86400 and
     * duplicates are dropped, keeping first-seen order; a non-number throws NumberFormatException
     * for the caller to handle.
     */
    private List<Integer> parseIntegerList(String value) {
        if (value == null || value.isBlank()) return List.of();
        List<Integer> values = new ArrayList<>();
        for (String token : value.split("[,;\\s]+")) {
            if (!token.isBlank()) values.add(parseBoundedInt(token, 1, 86_400));
        }
        return values.stream().distinct().toList();
    }

    /**
     * Blank or "*" means every day; otherwise each token must be a DayOfWeek name in any case, and
     * an unknown name throws IllegalArgumentException.
     */
    private EnumSet<DayOfWeek> parseDays(String value) {
        if (value == null || value.isBlank() || value.equals("*")) return EnumSet.allOf(DayOfWeek.class);
        EnumSet<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        for (String token : value.split("[,;\\s]+")) {
            if (!token.isBlank()) days.add(DayOfWeek.valueOf(token.trim().toUpperCase(Locale.ROOT)));
        }
        return days;
    }

    /**
     * Strict parse followed by clamping: "99999" with 0..100 gives 100, while non-numeric text
     * throws instead of falling back.
     */
    private int parseBoundedInt(String value, int min, int max) {
        int parsed = Integer.parseInt(value.trim());
        return Math.max(min, Math.min(max, parsed));
    }

    private double parseBoundedDouble(String value, double min, double max) {
        double parsed = Double.parseDouble(value.trim());
        return Math.max(min, Math.min(max, parsed));
    }

    /**
     * Sets which koths carry the reward as a winner group; blank or "*" means every koth. Ids are
     * lower-cased and de-duplicated, and every one must exist before anything changes. The list is
     * written into the loaded rewards configuration, then each koth gains or loses the reward and
     * is saved when changed. On a failed save that koth's lists are restored and the method stops,
     * leaving koths saved earlier as they are; the caller saves rewards.yml.
     */
    private boolean updateRewardKoths(Player player, String rewardId, String value) {
        List<String> assigned = value == null || value.isBlank() || value.equals("*")
                ? List.of() : Arrays.stream(value.split("[,;\\s]+"))
                .map(String::trim).filter(item -> !item.isBlank())
                .map(item -> item.toLowerCase(Locale.ROOT)).distinct().toList();
        for (String id : assigned) {
            if (kothManager.find(id).isEmpty()) {
                textService.send(player, "lang:messages.command.unknown-koth",
                        PlaceholderContext.builder().player(player).value("koth_id", id).build());
                return false;
            }
        }
        configManager.rewards().set("rewards." + rewardId + ".koths", assigned);
        for (Koth koth : kothManager.all()) {
            List<String> previousWinner = new ArrayList<>(koth.rewardGroups());
            List<String> previousParticipation = new ArrayList<>(koth.participationRewardGroups());
            // An empty assignment means every koth should hold the reward; otherwise only the
            // listed ids keep it, and the others lose it from both their winner and participation
            // lists.
            boolean shouldHave = assigned.isEmpty() || assigned.contains(koth.id());
            boolean changed = shouldHave
                    ? addWinnerRewardToKoth(koth, rewardId) : removeRewardFromKoth(koth, rewardId);
            if (changed && !saveKoth(player, koth)) {
                koth.rewardGroups(previousWinner);
                koth.participationRewardGroups(previousParticipation);
                return false;
            }
        }
        textService.send(player, "lang:messages.menu.reward-assigned",
                PlaceholderContext.builder().player(player).value("reward_id", rewardId).build());
        return true;
    }

    /**
     * Adds to the winner list only, skipping when a match ignoring case is already present;
     * returns whether the list changed.
     */
    private boolean addWinnerRewardToKoth(Koth koth, String rewardId) {
        List<String> rewards = new ArrayList<>(koth.rewardGroups());
        if (rewards.stream().anyMatch(group -> group.equalsIgnoreCase(rewardId))) return false;
        rewards.add(rewardId);
        koth.rewardGroups(rewards);
        return true;
    }

    /**
     * Strips the id, ignoring case, from both winner and participation lists and reports whether
     * either changed, so callers save only when needed.
     */
    private boolean removeRewardFromKoth(Koth koth, String rewardId) {
        boolean changed = false;
        List<String> rewards = new ArrayList<>(koth.rewardGroups());
        if (rewards.removeIf(group -> group.equalsIgnoreCase(rewardId))) {
            koth.rewardGroups(rewards);
            changed = true;
        }
        rewards = new ArrayList<>(koth.participationRewardGroups());
        if (rewards.removeIf(group -> group.equalsIgnoreCase(rewardId))) {
            koth.participationRewardGroups(rewards);
            changed = true;
        }
        return changed;
    }

    /**
     * Argument is "<sound> [volume] [pitch]", with volume and pitch defaulting to 1. A sound that
     * does not resolve does nothing, and a bad number throws NumberFormatException, a subclass of
     * IllegalArgumentException, which is swallowed here.
     */
    private void playSound(Player player, String value) {
        String[] parts = value.split("\\s+");
        if (parts.length == 0 || parts[0].isBlank()) return;
        try {
            Sound sound = sound(parts[0]);
            if (sound == null) return;
            float volume = parts.length > 1 ? Float.parseFloat(parts[1]) : 1F;
            float pitch = parts.length > 2 ? Float.parseFloat(parts[2]) : 1F;
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException ignored) {
        }
    }

    private Sound sound(String value) {
        return SoundResolver.resolve(value);
    }

    /**
     * Builds the placeholder context for an action argument: every session value becomes a
     * placeholder, and the selected koth is added when koth_id names a known koth. A null session
     * resolves with the player alone.
     */
    private String resolve(Player player, MenuSession session, String value) {
        PlaceholderContext.Builder context = PlaceholderContext.builder().player(player);
        if (session != null) {
            session.values().forEach(context::value);
            String id = session.value("koth_id");
            if (id != null && !id.isBlank()) kothManager.find(id).ifPresent(context::koth);
        }
        return textService.string(player, value, context.build());
    }

    /**
     * Deferred koth operation returning whether it changed anything, which runKothAction turns
     * into the success key or no change.
     */
    @FunctionalInterface
    private interface Action { boolean run(); }

    /**
     * Like Action but receives the koth id, so runSelectedKothAction can take method references
     * such as kothService::start.
     */
    @FunctionalInterface
    private interface KothAction { boolean run(String id); }
}
