/*
 * Bootstraps the plugin: on enable it loads configuration and language data, opens storage, builds
 * the KOTH, capture, reward, deathmatch, webhook, hologram, schedule and menu services, links them
 * together, registers listeners and the root command, and publishes the API; on disable it tears
 * the same pieces down in a fixed order. Every service lives in a field so reloadAll and onDisable
 * reach the same instances that onEnable built. Several services refer to each other, so they are
 * constructed first and linked afterwards through setter calls, and each reload or start call
 * comes only after its links are set.
 */
package com.dorledex;

import com.dorledex.api.DorleDexAPI;
import com.dorledex.api.DorleDexProvider;
import com.dorledex.api.DefaultDorleDexAPI;
import com.dorledex.command.DorleDexCommand;
import com.dorledex.command.PaperCommandAdapter;
import com.dorledex.configuration.ConfigManager;
import com.dorledex.hologram.HologramService;
import com.dorledex.hook.HookManager;
import com.dorledex.koth.KothManager;
import com.dorledex.language.LanguageService;
import com.dorledex.language.TextService;
import com.dorledex.listener.DorleDexListener;
import com.dorledex.menu.MenuActionExecutor;
import com.dorledex.menu.MenuListener;
import com.dorledex.menu.MenuManager;
import com.dorledex.placeholder.PlaceholderService;
import com.dorledex.reward.RewardService;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.scheduler.ReflectivePluginScheduler;
import com.dorledex.service.CaptureService;
import com.dorledex.service.DeathmatchService;
import com.dorledex.service.KothService;
import com.dorledex.service.PlayerDataService;
import com.dorledex.service.ScheduleService;
import com.dorledex.storage.StorageManager;
import com.dorledex.storage.StorageProvider;
import com.dorledex.team.JustTeamsTeamProvider;
import com.dorledex.team.TeamRegistry;
import com.dorledex.team.UClansTeamProvider;
import com.dorledex.user.PlayerData;
import com.dorledex.webhook.WebhookService;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class DorleDexPlugin extends JavaPlugin {
    /**
     * Banner lines written one by one to the console by logStartupBanner; the doubled backslashes
     * are Java escapes, so each prints as a single backslash.
     */
    private static final String[] STARTUP_BANNER = {
            "    _____                  ____  __.      __  .__     ",
            "   /  _  \\ ___  _______   |    |/ _|_____/  |_|  |__  ",
            "  /  /_\\  \\\\  \\/  /  _ \\  |      < /  _ \\   __\\  |  \\ ",
            " /    |    \\>    <  <_> ) |    |  (  <_> )  | |   Y  \\",
            " \\____|__  /__/\\_ \\____/  |____|__ \\____/|__| |___|  /",
            "         \\/      \\/               \\/               \\/ "
    };

    /**
     * Every field stays null until onEnable assigns it, so any of them can still be null in
     * onDisable if enabling stopped part way.
     */
    private ConfigManager configManager;
    private PluginScheduler scheduler;
    private LanguageService languageService;
    private PlaceholderService placeholderService;
    private TextService textService;
    private StorageManager storageManager;
    private StorageProvider storageProvider;
    private KothManager kothManager;
    private TeamRegistry teamRegistry;
    private KothService kothService;
    private PlayerDataService playerDataService;
    private RewardService rewardService;
    private CaptureService captureService;
    private DeathmatchService deathmatchService;
    private WebhookService webhookService;
    private ScheduleService scheduleService;
    private MenuManager menuManager;
    private HookManager hookManager;
    private HologramService hologramService;
    private DorleDexAPI api;

    @Override
    public void onEnable() {
        // Configuration is initialized first because almost every following line reads values from
        // it or passes the manager into a service.
        this.configManager = new ConfigManager(this);
        this.configManager.initialize();
        this.configManager.config().set("__plugin-version", this.getPluginMeta().getVersion());
        this.scheduler = new ReflectivePluginScheduler(this);
        this.languageService = new LanguageService(this.configManager);
        this.languageService.reload();
        this.placeholderService = new PlaceholderService(this.configManager);
        this.placeholderService.reload();
        // Built only after both language and placeholder data have been reloaded, since it
        // combines the two.
        this.textService = new TextService(this.languageService, this.placeholderService);

        this.storageManager = new StorageManager(this, this.configManager);
        // Storage must be initialized before its provider is taken; that one provider instance is
        // shared with player data, capture and the command, and is closed in onDisable.
        this.storageManager.initialize();
        this.storageProvider = this.storageManager.provider();

        this.kothManager = new KothManager(this.configManager);
        this.kothManager.reload();
        this.teamRegistry = new TeamRegistry();
        // Both team providers are registered before one is chosen, and the teams.provider setting
        // picks it, falling back to individual when the key is absent.
        this.teamRegistry.register(new JustTeamsTeamProvider(this.configManager));
        this.teamRegistry.register(new UClansTeamProvider(this.configManager));
        this.teamRegistry.activeProvider(this.configManager.config().getString("teams.provider", "individual"));
        this.kothService = new KothService(this.configManager, this.kothManager, this.textService, this.scheduler);
        this.playerDataService = new PlayerDataService(this.storageProvider, this.languageService, this.scheduler);
        // The resolver returns the language stored in a player's cached data, or null when nothing
        // is cached for that UUID.
        this.languageService.manualLanguageResolver(player -> this.playerDataService.cached(player.getUniqueId()).map(PlayerData::language).orElse(null));
        this.placeholderService.services(this.kothService, this.playerDataService);
        this.rewardService = new RewardService(this.configManager, this.textService, this.scheduler);
        this.deathmatchService = new DeathmatchService(this.configManager, this.textService, this.scheduler);
        // KothService and CaptureService need each other, so the cycle is closed with setters
        // after both exist, and the capture reload runs only once its KOTH and deathmatch links
        // are in place.
        this.captureService = new CaptureService(this.configManager, this.kothManager, this.teamRegistry, this.scheduler, this.rewardService, this.playerDataService, this.storageProvider, this.textService);
        this.placeholderService.captureService(this.captureService);
        this.kothService.captureService(this.captureService);
        this.captureService.kothService(this.kothService);
        this.captureService.deathmatchService(this.deathmatchService);
        this.captureService.reload();
        this.webhookService = new WebhookService(this.configManager, this.textService);
        this.kothService.webhookService(this.webhookService);
        this.captureService.webhookService(this.webhookService);
        this.hookManager = new HookManager(this, this.kothService, this.playerDataService, this.placeholderService);
        // initialize must run before the hologram service is built, because that constructor
        // receives the hologram hook the manager exposes.
        this.hookManager.initialize();
        this.hologramService = new HologramService(this, this.configManager, this.textService, this.scheduler, this.hookManager.axoHologramHook());
        this.hologramService.reload(this.kothManager.all());
        this.captureService.hologramService(this.hologramService);

        // The schedule is reloaded, then handed to placeholders and hooks, and only then started,
        // so those services already hold it when scheduled events begin.
        this.scheduleService = new ScheduleService(this.configManager, this.kothManager, this.kothService, this.textService, this.scheduler);
        this.scheduleService.reload();
        this.placeholderService.scheduleService(this.scheduleService);
        this.hookManager.scheduleService(this.scheduleService);
        this.scheduleService.start();

        // The listener instance is kept in a local because the same object is also passed to the
        // command below.
        DorleDexListener listener = new DorleDexListener(this, this.configManager, this.kothManager, this.kothService, this.captureService, this.deathmatchService, this.playerDataService, this.textService, this.scheduler);
        MenuActionExecutor menuActionExecutor = new MenuActionExecutor(this.configManager, this.textService, this.languageService, this.playerDataService, this.scheduler, this.kothService, this.kothManager, this.captureService);
        this.menuManager = new MenuManager(this, this.configManager, this.kothManager, this.textService, this.scheduler, menuActionExecutor);
        this.menuManager.reload();
        // Menus are loaded before the updater starts, and before the menu listener is registered,
        // so the first click already finds the loaded menus.
        this.menuManager.startUpdater();

        this.getServer().getPluginManager().registerEvents(listener, this);
        this.getServer().getPluginManager().registerEvents(new MenuListener(this.menuManager), this);

        // The command receives reloadAll as a callback, so a reload request from the command runs
        // the sequence defined in this class.
        DorleDexCommand rootCommand = new DorleDexCommand(this.configManager, this.kothManager, this.kothService, this.playerDataService, this.languageService, this.textService, this.menuManager, this.storageManager, this.storageProvider, this.scheduler, listener, this.hologramService, this::reloadAll);
        this.registerCommand("dorledex", "Main DorleDex command.", this.commandAliases(), new PaperCommandAdapter(rootCommand));
        // Called right after registration so the new command and its aliases are pushed to the
        // server's command tree.
        this.syncCommandTree();

        // Defaults: auto-save every 60 seconds and a leaderboard cache of 100 entries when the
        // keys are missing.
        int saveInterval = this.configManager.config().getInt("performance.database-save-interval-seconds", 60);
        this.playerDataService.startAutoSave(saveInterval);
        this.playerDataService.refreshLeaderboards(this.configManager.config().getInt("placeholders.leaderboard-cache-size", 100));
        this.api = new DefaultDorleDexAPI(this.kothManager, this.kothService, this.playerDataService, this.teamRegistry, this.rewardService, this.placeholderService);
        // The API is published last, once every service behind it is wired, through both the
        // static provider and the services manager at normal priority.
        DorleDexProvider.register(this.api);
        this.getServer().getServicesManager().register(DorleDexAPI.class, this.api, this, ServicePriority.Normal);
        this.logStartupBanner();
    }

    @Override
    public void onDisable() {
        // The API is withdrawn first so outside callers stop reaching services that are about to
        // shut down.
        if (this.api != null) {
            this.getServer().getServicesManager().unregister(DorleDexAPI.class, this.api);
        }
        DorleDexProvider.unregister();
        if (this.scheduleService != null) {
            this.scheduleService.shutdown();
        }
        if (this.menuManager != null) {
            this.menuManager.shutdown();
        }
        if (this.captureService != null) {
            this.captureService.shutdown();
        }
        if (this.hologramService != null) {
            this.hologramService.shutdown();
        }
        if (this.playerDataService != null) {
            this.playerDataService.shutdown();
        }
        if (this.hookManager != null) {
            this.hookManager.shutdown();
        }
        // Storage is closed only after every service given the provider has shut down, and join
        // blocks until the close completes.
        if (this.storageProvider != null) {
            this.storageProvider.close().join();
        }
        // The scheduler stops last, after every service built on it.
        if (this.scheduler != null) {
            this.scheduler.shutdown();
        }
        this.api = null;
    }

    /**
     * Running KOTHs are cancelled with reason "reload" before any configuration changes, then
     * components reload in the same order as at enable. Command aliases, the auto-save interval
     * and event registrations keep the values set at enable.
     */
    private void reloadAll() {
        this.kothService.cancelAll("reload");
        this.configManager.reload();
        this.languageService.reload();
        this.placeholderService.reload();
        this.kothManager.reload();
        this.teamRegistry.activeProvider(this.configManager.config().getString("teams.provider", "individual"));
        this.captureService.reload();
        this.hologramService.reload(this.kothManager.all());
        this.scheduleService.reload();
        this.menuManager.reload();
        this.playerDataService.refreshLeaderboards(this.configManager.config().getInt("placeholders.leaderboard-cache-size", 100));
    }

    /**
     * Prints each banner line and then the version, all in one colour, to the console sender.
     */
    private void logStartupBanner() {
        TextColor purple = TextColor.color(0xA855F7);
        for (String line : STARTUP_BANNER) {
            this.getServer().getConsoleSender().sendMessage(Component.text(line, purple));
        }
        this.getServer().getConsoleSender().sendMessage(Component.text("Version: " + this.getPluginMeta().getVersion(), purple));
    }

    /**
     * Invokes a public no-argument syncCommands method through reflection only if the server class
     * has one. NoSuchMethodException is a ReflectiveOperationException, so it must be caught
     * first; any other reflective failure is logged at fine level and does not stop startup.
     */
    private void syncCommandTree() {
        try {
            Object server = this.getServer();
            server.getClass().getMethod("syncCommands").invoke(server);
        } catch (NoSuchMethodException ignored) {
            // Server has no syncCommands method; nothing to synchronize.
        } catch (ReflectiveOperationException exception) {
            this.getLogger().fine("Could not synchronize DorleDex commands: " + exception.getMessage());
        }
    }

    /**
     * An empty or absent command.aliases list yields the defaults, so with no configured aliases
     * the command answers to koth and ak; a configured list such as [dx] replaces both defaults.
     */
    private List<String> commandAliases() {
        List<String> configured = this.configManager.config().getStringList("command.aliases");
        return configured.isEmpty() ? List.of("koth", "ak") : configured;
    }
}
