/*
 * Routes the plugin's one command by its first argument: the constructor fills an ordered map from
 * subcommand name to a spec that holds a permission, a handler and a tab-completion function, and
 * both execute and complete look up that map. execute treats an empty argument list as help,
 * checks the spec's permission and runs the handler. A CommandFailure becomes a localized message
 * named by the failure's key, and any other runtime exception becomes a generic error message.
 * Handlers share requirePlayer, requireArg and requireKoth, which throw CommandFailure, so a
 * handler stops at the first unmet precondition. Completion checks the same permissions, so
 * suggestions match what the sender may run.
 */
package com.dorledex.command;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.hologram.HologramService;
import com.dorledex.koth.KothManager;
import com.dorledex.language.LanguageService;
import com.dorledex.language.TextService;
import com.dorledex.listener.DorleDexListener;
import com.dorledex.menu.MenuManager;
import com.dorledex.model.CuboidRegion;
import com.dorledex.model.Koth;
import com.dorledex.model.KothStatus;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.service.KothService;
import com.dorledex.service.PlayerDataService;
import com.dorledex.storage.StorageManager;
import com.dorledex.storage.StorageProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements both Bukkit callbacks, so one registered instance handles running the command and
 * suggesting its arguments.
 */
public final class DorleDexCommand implements CommandExecutor, TabCompleter {
    private final ConfigManager configManager;
    private final KothManager kothManager;
    private final KothService kothService;
    private final PlayerDataService playerDataService;
    private final LanguageService languageService;
    private final TextService textService;
    private final MenuManager menuManager;
    private final StorageManager storageManager;
    private final StorageProvider storageProvider;
    private final PluginScheduler scheduler;
    private final DorleDexListener listener;
    private final HologramService hologramService;
    private final Runnable reloadAction;
    private final String pluginVersion;

    /**
     * Menu ids that need dorledex.admin.menu in menu(), along with any id starting with "admin".
     * They are also added to menu suggestions for senders who hold that permission.
     */
    private static final List<String> ADMIN_MENUS = List.of("admin-menu", "admin-koth-list", "admin-koth-editor", "koth-capture-editor",
            "koth-rewards-editor", "rewards-editor", "reward-editor", "schedule-editor", "schedule-entry-editor", "koth-run-list", "koth-run-actions",
            "confirm-menu", "deathmatch-editor");

    /**
     * A LinkedHashMap, so help and permittedSubcommands list subcommands in registration order.
     * Keys are lowercase, and both execute and complete lowercase the typed name before looking it
     * up.
     */
    private final Map<String, CommandSpec> specs = new LinkedHashMap<>();

    public DorleDexCommand(ConfigManager configManager,
                          KothManager kothManager,
                          KothService kothService,
                          PlayerDataService playerDataService,
                          LanguageService languageService,
                          TextService textService,
                          MenuManager menuManager,
                          StorageManager storageManager,
                          StorageProvider storageProvider,
                          PluginScheduler scheduler,
                          DorleDexListener listener,
                          HologramService hologramService,
                          Runnable reloadAction) {
        this.configManager = configManager;
        this.kothManager = kothManager;
        this.kothService = kothService;
        this.playerDataService = playerDataService;
        this.languageService = languageService;
        this.textService = textService;
        this.menuManager = menuManager;
        this.storageManager = storageManager;
        this.storageProvider = storageProvider;
        this.scheduler = scheduler;
        this.listener = listener;
        this.hologramService = hologramService;
        this.reloadAction = reloadAction;
        // Read once from the loaded config under a reserved key, falling back to "1.0.0" when the
        // key is absent. The field is final, so a later reload does not change what version
        // reports.
        this.pluginVersion = configManager.config().getString("__plugin-version", "1.0.0");
        // The only place specs is filled, so dispatch and completion see a fixed set of
        // subcommands for the object's whole life.
        registerSpecs();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Delegates to execute, which can also be called directly and accepts a null args array.
        return execute(sender, label, args);
    }

    /**
     * Always returns true, so Bukkit never prints the command's usage line; every outcome,
     * including an unknown name or a missing permission, is reported through textService. Example:
     * "/cmd Start arena" gives sub "start", whose spec needs dorledex.admin.start before start()
     * runs with the full array, "arena" at index 1.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A null array counts as empty, which then selects help.
        final String[] safeArgs = args == null ? new String[0] : args;
        final String sub = safeArgs.length == 0 ? "help" : safeArgs[0].toLowerCase(Locale.ROOT);
        final CommandSpec spec = specs.get(sub);
        if (spec == null) {
            textService.send(sender, "lang:messages.command.unknown-subcommand", PlaceholderContext.builder().value("subcommand", sub).build());
            return true;
        }
        if (!sender.hasPermission(spec.permission())) {
            textService.send(sender, "lang:messages.command.no-permission", PlaceholderContext.empty());
            return true;
        }
        // CommandFailure is itself a RuntimeException, so its catch must come first. Its key is
        // sent with a "lang:" prefix; for example, a key of messages.command.unknown-koth becomes
        // lang:messages.command.unknown-koth, with its own placeholder context. Other exceptions
        // put their message into the error placeholder.
        try {
            spec.executor().run(sender, safeArgs);
        } catch (CommandFailure failure) {
            textService.send(sender, "lang:" + failure.key(), failure.context());
        } catch (IllegalArgumentException exception) {
            textService.send(sender, "lang:messages.command.error", PlaceholderContext.builder().value("error", exception.getMessage()).build());
        } catch (RuntimeException exception) {
            textService.send(sender, "lang:messages.command.error", PlaceholderContext.builder().value("error", exception.getMessage()).build());
        }
        return true;
    }

    @Override
    @Nullable
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        return complete(sender, label, args);
    }

    /**
     * Completion has three cases by argument count. No arguments: every permitted subcommand. One
     * argument: the name being typed. Two or more: the subcommand's own completer, filtered by the
     * last argument. Example: ["st"] has no exact spec, so the prefix "st" yields stats, start and
     * stop, each only if the sender holds its permission.
     */
    public List<String> complete(CommandSender sender, String label, String[] args) {
        final String[] safeArgs = args == null ? new String[0] : args;
        if (safeArgs.length == 0) {
            return permittedSubcommands(sender, "");
        }
        if (safeArgs.length == 1) {
            final String current = safeArgs[0].toLowerCase(Locale.ROOT);
            final CommandSpec exact = specs.get(current);
            if (exact != null && sender.hasPermission(exact.permission())) {
                // The completer gets a fake empty second argument, so it answers as if a space had
                // been typed. For ["info"] this already offers koth ids. These results are not
                // prefix-filtered, unlike the results of the branch below.
                final List<String> argumentSuggestions = exact.tabCompleter().apply(sender, new String[]{safeArgs[0], ""});
                if (!argumentSuggestions.isEmpty()) {
                    return argumentSuggestions;
                }
                // An exact name whose completer offers nothing yields no suggestions. For example,
                // "ver" matches the ver alias, whose completer is none(), so "version" is not
                // suggested. A blank name falls through to the full permitted list.
                if (!current.isBlank()) {
                    return List.of();
                }
            }
            return permittedSubcommands(sender, current);
        }
        // The completer sees the whole array, and its results are kept only if they start with the
        // last argument, ignoring case. Example: ["hologram","arena","s"] makes holograms() return
        // the five actions, and only "show" remains.
        final CommandSpec spec = specs.get(safeArgs[0].toLowerCase(Locale.ROOT));
        if (spec == null || !sender.hasPermission(spec.permission())) {
            return List.of();
        }
        final String currentArgument = safeArgs[safeArgs.length - 1].toLowerCase(Locale.ROOT);
        return spec.tabCompleter().apply(sender, safeArgs)
                .stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(currentArgument))
                .toList();
    }

    /**
     * Several names share a handler. version and ver are one handler, as are hologram and holo,
     * while setpos1 and setpos2 call setPosition with a flag. The spec's permission gates running
     * the handler. Every kothIds completer gets the same permission as its spec, so an id is
     * offered only to a sender who could use it.
     */
    private void registerSpecs() {
        specs.put("help", new CommandSpec("dorledex.player", this::help, none()));
        specs.put("menu", new CommandSpec("dorledex.player.menu", this::menu, menus()));
        specs.put("language", new CommandSpec("dorledex.player.language", this::language, languages()));
        specs.put("stats", new CommandSpec("dorledex.player.stats", this::stats, none()));
        specs.put("top", new CommandSpec("dorledex.player.top", this::top, topModes()));
        specs.put("list", new CommandSpec("dorledex.player.list", this::list, none()));
        specs.put("info", new CommandSpec("dorledex.player.info", this::info, kothIds("dorledex.player.info")));
        specs.put("teleport", new CommandSpec("dorledex.player.teleport", this::teleport, kothIds("dorledex.player.teleport")));
        specs.put("create", new CommandSpec("dorledex.admin.create", this::create, newKothIds()));
        specs.put("delete", new CommandSpec("dorledex.admin.delete", this::delete, kothIds("dorledex.admin.delete")));
        specs.put("setpos1", new CommandSpec("dorledex.admin.edit", (sender, args) -> setPosition(sender, args, true), kothIds("dorledex.admin.edit")));
        specs.put("setpos2", new CommandSpec("dorledex.admin.edit", (sender, args) -> setPosition(sender, args, false), kothIds("dorledex.admin.edit")));
        specs.put("setcenter", new CommandSpec("dorledex.admin.edit", this::setCenter, kothIds("dorledex.admin.edit")));
        specs.put("start", new CommandSpec("dorledex.admin.start", this::start, kothIds("dorledex.admin.start")));
        specs.put("stop", new CommandSpec("dorledex.admin.stop", this::stop, kothIds("dorledex.admin.stop")));
        specs.put("pause", new CommandSpec("dorledex.admin.pause", this::pause, kothIds("dorledex.admin.pause")));
        specs.put("resume", new CommandSpec("dorledex.admin.resume", this::resume, kothIds("dorledex.admin.resume")));
        specs.put("reset", new CommandSpec("dorledex.admin.reset", this::reset, kothIds("dorledex.admin.reset")));
        specs.put("edit", new CommandSpec("dorledex.admin.edit", this::edit, kothIds("dorledex.admin.edit")));
        specs.put("reload", new CommandSpec("dorledex.admin.reload", this::reload, none()));
        specs.put("history", new CommandSpec("dorledex.admin.history", this::history, kothIds("dorledex.admin.history")));
        specs.put("rewards", new CommandSpec("dorledex.admin.rewards", this::rewards, none()));
        specs.put("schedule", new CommandSpec("dorledex.admin.schedule", this::schedule, none()));
        specs.put("database", new CommandSpec("dorledex.admin.database", this::database, none()));
        specs.put("debug", new CommandSpec("dorledex.admin.debug", this::debug, none()));
        specs.put("version", new CommandSpec("dorledex.admin.version", this::version, none()));
        specs.put("ver", new CommandSpec("dorledex.admin.version", this::version, none()));
        specs.put("wand", new CommandSpec("dorledex.admin.edit", this::wand, none()));
        specs.put("hologram", new CommandSpec("dorledex.admin.holograms", this::hologram, holograms()));
        specs.put("holo", new CommandSpec("dorledex.admin.holograms", this::hologram, holograms()));
    }

    /**
     * Lists only the subcommands the sender may run, in registration order, so aliases such as ver
     * and holo appear as separate entries.
     */
    private void help(CommandSender sender, String[] args) {
        textService.send(sender, "lang:messages.help.header");
        for (Map.Entry<String, CommandSpec> entry : specs.entrySet()) {
            if (sender.hasPermission(entry.getValue().permission())) {
                textService.send(sender, "lang:messages.help.entry", PlaceholderContext.builder().value("subcommand", entry.getKey()).build());
            }
        }
    }

    /**
     * Without a second argument this opens main-menu. The admin test runs on the lowercased name:
     * any name starting with "admin", or any name in ADMIN_MENUS, needs dorledex.admin.menu. Any
     * other name goes straight to menuManager.
     */
    private void menu(CommandSender sender, String[] args) {
        final Player player = requirePlayer(sender);
        final String menu = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "main-menu";
        if ((menu.startsWith("admin") || ADMIN_MENUS.contains(menu)) && !sender.hasPermission("dorledex.admin.menu")) {
            throw new CommandFailure("messages.command.no-permission", PlaceholderContext.empty());
        }
        menuManager.open(player, menu);
    }

    /**
     * With no argument this opens the language picker menu. An unavailable code is reported and
     * the stored preference stays unchanged. The code is checked and saved as typed, without
     * lowercasing.
     */
    private void language(CommandSender sender, String[] args) {
        final Player player = requirePlayer(sender);
        if (args.length < 2) {
            menuManager.open(player, "language-menu");
            return;
        }
        final String language = args[1];
        if (!languageService.isAvailable(language)) {
            textService.send(sender, "lang:messages.language.unknown", PlaceholderContext.builder().player(player).value("language", language).build());
            return;
        }
        playerDataService.setLanguage(player, language);
        textService.send(sender, "lang:messages.language.changed", PlaceholderContext.builder().player(player).value("language", language).build());
    }

    /**
     * Reads the player's record through requireCached and reports wins, participations and points
     * in one message.
     */
    private void stats(CommandSender sender, String[] args) {
        final Player player = requirePlayer(sender);
        final var data = playerDataService.requireCached(player);
        final var context = PlaceholderContext.builder()
                .player(player)
                .value("wins", data.wins())
                .value("participations", data.participations())
                .value("points", data.points())
                .build();
        textService.send(sender, "lang:messages.stats.self", context);
    }

    /**
     * The header is sent before the mode is parsed. A missing second argument, or one outside the
     * listed aliases, gives the points leaderboard. Both leaderboards ask for 10 entries. rank
     * starts at 1 and rises per entry, so numbering follows the order the service returns.
     */
    private void top(CommandSender sender, String[] args) {
        textService.send(sender, "lang:messages.top.header");
        final boolean byWins = args.length > 1 && List.of("wins", "victorias", "ganados", "win")
                .contains(args[1].toLowerCase(Locale.ROOT));
        int rank = 1;
        final var leaderboard = byWins ? playerDataService.leaderboardByWins(10) : playerDataService.leaderboardByPoints(10);
        for (var data : leaderboard) {
            textService.send(sender, "lang:messages.top.entry", PlaceholderContext.builder()
                    .value("rank", rank++)
                    .value("player", data.playerName())
                    .value("points", data.points())
                    .value("wins", data.wins())
                    .build());
        }
    }

    /**
     * Sends one entry per koth from kothManager.all(), each built from that koth's own
     * placeholders.
     */
    private void list(CommandSender sender, String[] args) {
        textService.send(sender, "lang:messages.command.list-header");
        for (Koth koth : kothManager.all()) {
            textService.send(sender, "lang:messages.command.list-entry", PlaceholderContext.of(koth));
        }
    }

    /**
     * An id that is missing or not found stops the handler with a CommandFailure before anything
     * is sent.
     */
    private void info(CommandSender sender, String[] args) {
        final String id = requireArg(args, 1, "id");
        final Koth koth = requireKoth(id);
        textService.send(sender, "lang:messages.command.info", PlaceholderContext.of(koth));
    }

    /**
     * A null center and a center that converts to a null Location both give the world-not-loaded
     * message. The teleport is handed to scheduler.runEntity with the player. teleportAsync's
     * result is not awaited, so the teleported message goes out without waiting for the move.
     */
    private void teleport(CommandSender sender, String[] args) {
        final Player player = requirePlayer(sender);
        final String id = requireArg(args, 1, "id");
        final Koth koth = requireKoth(id);
        final Location location = koth.center() == null ? null : koth.center().toLocation();
        if (location == null) {
            textService.send(sender, "lang:messages.command.world-not-loaded", PlaceholderContext.of(koth));
            return;
        }
        scheduler.runEntity(player, () -> player.teleportAsync(location));
        textService.send(sender, "lang:messages.command.teleported", PlaceholderContext.of(koth));
    }

    /**
     * The checks run in this order: the sender is a player, the id is present and well-formed, the
     * id is not taken, and then the wand selection. selectedRegion may throw
     * IllegalArgumentException for a bad selection, which becomes selection-invalid carrying the
     * exception text; a null result means nothing is selected.
     */
    private void create(CommandSender sender, String[] args) {
        final Player player = requirePlayer(sender);
        final String id = requireArg(args, 1, "id");
        validateKothId(id);
        if (kothManager.find(id).isPresent()) {
            throw new CommandFailure("messages.command.already-exists", PlaceholderContext.builder().value("koth_id", id).build());
        }
        final CuboidRegion selectedRegion;
        try {
            selectedRegion = listener.selectedRegion(player);
        } catch (IllegalArgumentException exception) {
            throw new CommandFailure("messages.wand.selection-invalid", PlaceholderContext.builder()
                    .player(player)
                    .value("error", exception.getMessage())
                    .build());
        }
        if (selectedRegion == null) {
            throw new CommandFailure("messages.wand.selection-required", PlaceholderContext.builder().player(player).build());
        }
        // After creating the koth, its hologram config is ensured and the wand selection is
        // cleared, so the next create needs a new selection.
        final Koth koth = kothManager.create(id, selectedRegion);
        hologramService.ensureConfig(koth);
        listener.clearSelection(player);
        textService.send(sender, "lang:messages.command.created", PlaceholderContext.of(koth));
    }

    /**
     * Stops any running instance with STOPPED status before removing it, and ignores the result of
     * that stop. kothManager.delete's boolean decides between deleted and unknown-koth, and the
     * hologram config is removed only on success.
     */
    private void delete(CommandSender sender, String[] args) {
        final String id = requireArg(args, 1, "id");
        kothService.stop(id, KothStatus.STOPPED);
        if (kothManager.delete(id)) {
            hologramService.deleteConfig(id);
            textService.send(sender, "lang:messages.command.deleted", PlaceholderContext.builder().value("koth_id", id).build());
        } else {
            textService.send(sender, "lang:messages.command.unknown-koth", PlaceholderContext.builder().value("koth_id", id).build());
        }
    }

    /**
     * first is true for setpos1 and false for setpos2. requireKoth is called only to check that
     * the koth exists, and its result is discarded. The corner is the player's current location.
     */
    private void setPosition(CommandSender sender, String[] args, boolean first) {
        final Player player = requirePlayer(sender);
        final String id = requireArg(args, 1, "id");
        requireKoth(id);
        kothManager.setRegionPosition(id, player.getLocation(), first);
        textService.send(sender, first ? "lang:messages.command.pos1-set" : "lang:messages.command.pos2-set", PlaceholderContext.builder()
                .player(player)
                .value("koth_id", id)
                .build());
    }

    /**
     * Like setPosition, but stores the player's location as the center used by teleport and
     * checked by start.
     */
    private void setCenter(CommandSender sender, String[] args) {
        final Player player = requirePlayer(sender);
        final String id = requireArg(args, 1, "id");
        requireKoth(id);
        kothManager.setCenter(id, player.getLocation());
        textService.send(sender, "lang:messages.command.center-set", PlaceholderContext.builder()
                .player(player)
                .value("koth_id", id)
                .build());
    }

    /**
     * Preconditions are checked in this order: enabled, has a region, center resolves to a
     * Location. start returns whether the state changed; false gives the no-change message. The
     * koth is looked up again after the call, so the message shows its state after starting, or an
     * empty context if it no longer exists.
     */
    private void start(CommandSender sender, String[] args) {
        final String id = requireArg(args, 1, "id");
        final Koth koth = requireKoth(id);
        if (!koth.enabled()) throw new CommandFailure("messages.command.disabled", PlaceholderContext.of(koth));
        if (koth.region() == null) throw new CommandFailure("messages.command.no-region", PlaceholderContext.of(koth));
        if (koth.center() == null || koth.center().toLocation() == null) {
            throw new CommandFailure("messages.command.world-not-loaded", PlaceholderContext.of(koth));
        }
        final boolean changed = kothService.start(id);
        textService.send(sender, changed ? "lang:messages.command.started" : "lang:messages.command.no-change",
                kothService.find(id).map(PlaceholderContext::of).orElse(PlaceholderContext.empty()));
    }

    /**
     * Same shape as start without its preconditions. The returned boolean picks between the
     * stopped and no-change messages, and placeholders are read after the change.
     */
    private void stop(CommandSender sender, String[] args) {
        final String id = requireArg(args, 1, "id");
        requireKoth(id);
        final boolean changed = kothService.stop(id, KothStatus.STOPPED);
        textService.send(sender, changed ? "lang:messages.command.stopped" : "lang:messages.command.no-change",
                kothService.find(id).map(PlaceholderContext::of).orElse(PlaceholderContext.empty()));
    }

    /**
     * kothService.pause decides whether pausing applies; a false result only reports no-change.
     */
    private void pause(CommandSender sender, String[] args) {
        final String id = requireArg(args, 1, "id");
        requireKoth(id);
        final boolean changed = kothService.pause(id);
        textService.send(sender, changed ? "lang:messages.command.paused" : "lang:messages.command.no-change",
                kothService.find(id).map(PlaceholderContext::of).orElse(PlaceholderContext.empty()));
    }

    /**
     * Mirrors pause through kothService.resume, with the state read after the call.
     */
    private void resume(CommandSender sender, String[] args) {
        final String id = requireArg(args, 1, "id");
        requireKoth(id);
        final boolean changed = kothService.resume(id);
        textService.send(sender, changed ? "lang:messages.command.resumed" : "lang:messages.command.no-change",
                kothService.find(id).map(PlaceholderContext::of).orElse(PlaceholderContext.empty()));
    }

    /**
     * Reports reset or no-change from kothService.reset's result, with placeholders read after the
     * call.
     */
    private void reset(CommandSender sender, String[] args) {
        final String id = requireArg(args, 1, "id");
        requireKoth(id);
        final boolean changed = kothService.reset(id);
        textService.send(sender, changed ? "lang:messages.command.reset" : "lang:messages.command.no-change",
                kothService.find(id).map(PlaceholderContext::of).orElse(PlaceholderContext.empty()));
    }

    /**
     * A missing or blank id opens the admin menu. Otherwise the koth editor opens with
     * admin-koth-list passed as the next argument, using the id held by the found koth rather than
     * the typed text.
     */
    private void edit(CommandSender sender, String[] args) {
        final Player player = requirePlayer(sender);
        if (args.length < 2 || args[1].isBlank()) {
            menuManager.open(player, "admin-menu");
            return;
        }
        final Koth koth = requireKoth(args[1]);
        menuManager.openKoth(player, "admin-koth-editor", "admin-koth-list", koth.id());
    }

    /**
     * reloadAction runs on the calling thread and finishes before the reloaded message is sent.
     */
    private void reload(CommandSender sender, String[] args) {
        reloadAction.run();
        textService.send(sender, "lang:messages.command.reloaded");
    }

    /**
     * loadHistory returns a stage, so the reply is built in its callback. Sending is handed back
     * to the scheduler: the player's entity scheduler for players, the global one for anything
     * else. Given a second argument, entries are filtered by koth id ignoring case, and at most 10
     * are sent, in loadHistory's order.
     */
    private void history(CommandSender sender, String[] args) {
        storageProvider.loadHistory().thenAccept(history -> {
            final Runnable send = () -> {
                textService.send(sender, "lang:messages.history.header");
                history.stream().filter(entry -> args.length < 2 || entry.kothId().equalsIgnoreCase(args[1])).limit(10).forEach(entry -> textService.send(sender, "lang:messages.history.entry", PlaceholderContext.builder()
                        .value("koth_id", entry.kothId())
                        .value("koth_name", entry.kothName())
                        .value("winner", entry.winnerName())
                        .value("date", entry.date())
                        .build()));
            };
            if (sender instanceof Player player) {
                scheduler.runEntity(player, send);
            } else {
                scheduler.runGlobal(send);
            }
        });
    }

    /**
     * Opens rewards-editor, passing admin-menu as the second menu argument.
     */
    private void rewards(CommandSender sender, String[] args) {
        final Player player = requirePlayer(sender);
        menuManager.open(player, "rewards-editor", "admin-menu");
    }

    /**
     * Opens admin-koth-list, passing admin-menu as the second menu argument.
     */
    private void schedule(CommandSender sender, String[] args) {
        final Player player = requirePlayer(sender);
        menuManager.open(player, "admin-koth-list", "admin-menu");
    }

    /**
     * Reports only the active storage type. It works from the console because requirePlayer is
     * never called.
     */
    private void database(CommandSender sender, String[] args) {
        textService.send(sender, "lang:messages.database.status", PlaceholderContext.builder()
                .value("storage", storageManager.activeType())
                .build());
    }

    /**
     * koths counts every koth known to kothManager, and active counts what kothService reports as
     * active.
     */
    private void debug(CommandSender sender, String[] args) {
        textService.send(sender, "lang:messages.debug.status", PlaceholderContext.builder()
                .value("storage", storageManager.activeType())
                .value("koths", kothManager.all().size())
                .value("active", kothService.activeKoths().size())
                .build());
    }

    /**
     * Shares the figures sent by debug and adds the version read in the constructor.
     */
    private void version(CommandSender sender, String[] args) {
        textService.send(sender, "lang:messages.version.status", PlaceholderContext.builder()
                .value("version", pluginVersion)
                .value("storage", storageManager.activeType())
                .value("koths", kothManager.all().size())
                .value("active", kothService.activeKoths().size())
                .build());
    }

    /**
     * The wand item comes from the listener, the same object create later asks for the selected
     * region.
     */
    private void wand(CommandSender sender, String[] args) {
        final Player player = requirePlayer(sender);
        player.getInventory().addItem(listener.createWand());
        textService.send(sender, "lang:messages.wand.given", PlaceholderContext.builder().player(player).build());
    }

    /**
     * With only an id, the action defaults to move. Only move needs a player, because it uses the
     * sender's location; show, hide, reload and create also run from the console. An unknown
     * action builds its own context so the typed action text can be shown.
     */
    private void hologram(CommandSender sender, String[] args) {
        final String id = requireArg(args, 1, "id");
        final Koth koth = requireKoth(id);
        final String action = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "move";
        final PlaceholderContext context = PlaceholderContext.of(koth);
        switch (action) {
            case "move" -> {
                final Player player = requirePlayer(sender);
                hologramService.move(koth, player.getLocation());
                textService.send(sender, "lang:messages.hologram.moved", context);
            }
            case "show" -> {
                hologramService.show(koth);
                textService.send(sender, "lang:messages.hologram.shown", context);
            }
            case "hide" -> {
                hologramService.remove(koth);
                textService.send(sender, "lang:messages.hologram.hidden", context);
            }
            case "reload" -> {
                hologramService.reload(koth);
                textService.send(sender, "lang:messages.hologram.reloaded", context);
            }
            case "create" -> {
                hologramService.ensureConfig(koth);
                textService.send(sender, "lang:messages.hologram.created", context);
            }
            default -> textService.send(sender, "lang:messages.hologram.unknown-action", PlaceholderContext.builder().koth(koth).value("action", action).build());
        }
    }

    /**
     * Throwing rather than returning null means callers can use the result without checking it.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) return player;
        throw new CommandFailure("messages.command.players-only", PlaceholderContext.empty());
    }

    /**
     * Index 0 is the subcommand itself, so index 1 is the first argument after it. A blank
     * argument counts as missing. Example: ["info"] has length 1, which is <= 1, so
     * missing-argument is sent with argument "id".
     */
    private String requireArg(String[] args, int index, String name) {
        if (args.length <= index || args[index].isBlank()) {
            throw new CommandFailure("messages.command.missing-argument", PlaceholderContext.builder().value("argument", name).build());
        }
        return args[index];
    }

    /**
     * Looks the koth up through kothService, whose result the start-style handlers also reread
     * after making changes.
     */
    private Koth requireKoth(String id) {
        return kothService.find(id).orElseThrow(() -> new CommandFailure("messages.command.unknown-koth",
                PlaceholderContext.builder().value("koth_id", id).build()));
    }

    /**
     * String.matches needs the whole id to fit: 1 to 64 ASCII letters, digits, underscores or
     * hyphens. "arena_1" passes, while "arena 1" and a 65-character id fail.
     */
    private void validateKothId(String id) {
        if (!id.matches("[a-zA-Z0-9_-]{1,64}")) {
            throw new CommandFailure("messages.command.invalid-id", PlaceholderContext.builder().value("koth_id", id).build());
        }
    }

    /**
     * The prefix is compared case-sensitively with lowercase keys, so callers lowercase it first;
     * an empty prefix matches every permitted name.
     */
    private List<String> permittedSubcommands(CommandSender sender, String prefix) {
        return specs.entrySet().stream()
                .filter(entry -> sender.hasPermission(entry.getValue().permission()))
                .map(Map.Entry::getKey)
                .filter(value -> value.startsWith(prefix))
                .toList();
    }

    /**
     * Used by subcommands that take no arguments, so their names complete but nothing after them.
     */
    private BiFunction<CommandSender, String[], List<String>> none() {
        return (sender, args) -> List.of();
    }

    /**
     * Offers the two canonical modes; top() also accepts the other aliases when parsing.
     */
    private BiFunction<CommandSender, String[], List<String>> topModes() {
        return (sender, args) -> sender.hasPermission("dorledex.player.top")
                ? List.of("points", "wins")
                : List.of();
    }

    /**
     * A fresh ArrayList each call, so adding ADMIN_MENUS never changes the fixed player list.
     */
    private BiFunction<CommandSender, String[], List<String>> menus() {
        return (sender, args) -> {
            final List<String> menus = new ArrayList<>(List.of("main-menu", "language-menu", "active-koths", "koth-list", "player-stats", "leaderboard"));
            if (sender.hasPermission("dorledex.admin.menu")) {
                menus.addAll(ADMIN_MENUS);
            }
            return menus;
        };
    }

    /**
     * The available languages are copied into a new list before being returned.
     */
    private BiFunction<CommandSender, String[], List<String>> languages() {
        return (sender, args) -> sender.hasPermission("dorledex.player.language") ? new ArrayList<>(languageService.availableLanguages()) : List.of();
    }

    /**
     * Returns every id unfiltered; complete applies prefix filtering when two or more arguments
     * are present.
     */
    private BiFunction<CommandSender, String[], List<String>> kothIds(String permission) {
        return (sender, args) -> sender.hasPermission(permission) ? kothManager.ids() : List.of();
    }

    /**
     * A fixed set of sample ids, not read from existing koths.
     */
    private BiFunction<CommandSender, String[], List<String>> newKothIds() {
        return (sender, args) -> sender.hasPermission("dorledex.admin.create") ? List.of("spawn", "arena", "koth_1", "evento") : List.of();
    }

    /**
     * At length 2 or below this returns ids, which covers both the fake ["holo",""] call and
     * typing the id. Length 3 is the action slot, and anything longer gets nothing.
     */
    private BiFunction<CommandSender, String[], List<String>> holograms() {
        return (sender, args) -> {
            if (!sender.hasPermission("dorledex.admin.holograms")) return List.of();
            if (args.length <= 2) return kothManager.ids();
            if (args.length == 3) return List.of("move", "show", "hide", "reload", "create");
            return List.of();
        };
    }

    /**
     * Binds a subcommand's required permission, its handler and its completer. The completer
     * receives the sender and the raw argument array.
     */
    private record CommandSpec(String permission, SubCommandExecutor executor, BiFunction<CommandSender, String[], List<String>> tabCompleter) {}

    @FunctionalInterface
    private interface SubCommandExecutor {
        void run(CommandSender sender, String[] args);
    }

    /**
     * Carries a language key without the "lang:" prefix and its placeholders; execute adds the
     * prefix when sending.
     */
    private static final class CommandFailure extends RuntimeException {
        private final String key;
        private final PlaceholderContext context;

        private CommandFailure(String key, PlaceholderContext context) {
            this.key = key;
            this.context = context;
        }

        private String key() { return key; }
        private PlaceholderContext context() { return context; }
    }
}
