/*
 * Tracks KOTH events through their lifecycle. start checks the stored entry and fires a
 * cancellable start event. It then switches the koth to running, hands it to the capture service,
 * sends a webhook and broadcasts an announcement. stop, forceStop and cancelAll take it back down.
 * The capture and webhook services are set through setters after construction, and every use
 * checks them for null. Running means ACTIVE, CAPTURING, CONTESTED or DEATHMATCH, and runtime also
 * includes PAUSED. Announcements read the config on each call and are delivered on each player's
 * own scheduler.
 */
package com.dorledex.service;

import com.dorledex.api.event.KothStartEvent;
import com.dorledex.api.event.KothStopEvent;
import com.dorledex.configuration.ConfigManager;
import com.dorledex.koth.KothManager;
import com.dorledex.language.TextService;
import com.dorledex.model.Koth;
import com.dorledex.model.KothStatus;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.util.SoundResolver;
import com.dorledex.webhook.WebhookService;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class KothService {
    private final ConfigManager configManager;
    private final KothManager kothManager;
    private final TextService textService;
    private final PluginScheduler scheduler;
    /**
     * Left null until the setter runs, and every call site checks for null, so capture tracking is
     * skipped while unset.
     */
    private CaptureService captureService;
    private WebhookService webhookService;

    public KothService(ConfigManager configManager, KothManager kothManager, TextService textService, PluginScheduler scheduler) {
        this.configManager = configManager;
        this.kothManager = kothManager;
        this.textService = textService;
        this.scheduler = scheduler;
    }

    public void captureService(CaptureService captureService) { this.captureService = captureService; }
    public void webhookService(WebhookService webhookService) { this.webhookService = webhookService; }

    /**
     * Throws for an unknown id, a disabled koth, a missing region or an unresolvable center. It
     * returns false if the koth is already running or paused, or if a listener cancels the start
     * event. These checks run before the runtime check, so a disabled koth that is running still
     * throws instead of returning false.
     */
    public boolean start(String id) {
        Koth koth = kothManager.find(id).orElseThrow(() -> new IllegalArgumentException("Unknown KOTH: " + id));
        if (!koth.enabled()) throw new IllegalStateException("KOTH is disabled: " + id);
        if (koth.region() == null) throw new IllegalStateException("KOTH has no capture region: " + id);
        // A null stored center and a center whose location cannot be built both end in the same
        // exception below.
        Location center = koth.center() == null ? null : koth.center().toLocation();
        if (center == null) throw new IllegalStateException("KOTH center world is not loaded: " + id);
        if (isRuntime(koth)) return false;
        KothStartEvent event = new KothStartEvent(koth);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        // The event fires before any state changes, so a cancelling listener leaves the koth, the
        // capture service and the webhook untouched.
        koth.start();
        if (captureService != null) captureService.start(koth);
        if (webhookService != null) webhookService.send("start", null, PlaceholderContext.of(koth));
        announce(koth, "messages.announcement.started", "start");
        return true;
    }

    /**
     * Unlike start, an unknown id returns false instead of throwing, and an idle koth also returns
     * false without firing events.
     */
    public boolean stop(String id, KothStatus finalStatus) {
        Optional<Koth> optionalKoth = kothManager.find(id);
        if (optionalKoth.isEmpty()) return false;
        Koth koth = optionalKoth.get();
        if (!isRunning(koth) && koth.status() != KothStatus.PAUSED) return false;
        stopRuntime(koth, finalStatus, true);
        return true;
    }

    /**
     * Skips the running or paused check, so even an idle koth gets the stop event, webhook and
     * announcement.
     */
    public boolean forceStop(String id, KothStatus finalStatus) {
        Optional<Koth> optionalKoth = kothManager.find(id);
        if (optionalKoth.isEmpty()) return false;
        Koth koth = optionalKoth.get();
        stopRuntime(koth, finalStatus, true);
        return true;
    }

    /**
     * Unlike stop, this resets runtime state instead of calling koth.stop, sends no webhook and no
     * announcement, and always reports INACTIVE in the stop event. A null or blank reason is
     * passed to the capture service as "cancelled".
     */
    public void cancelAll(String reason) {
        for (Koth koth : kothManager.all()) {
            if (!isRunning(koth) && koth.status() != KothStatus.PAUSED) continue;
            if (captureService != null) captureService.stop(koth, reason == null || reason.isBlank() ? "cancelled" : reason);
            koth.resetRuntime();
            Bukkit.getPluginManager().callEvent(new KothStopEvent(koth, KothStatus.INACTIVE));
        }
    }

    /**
     * Both callers pass true for sendWebhook. A null finalStatus becomes FINISHED. For example,
     * stop(id, null) announces messages.announcement.finished under the "finish" toggle, while
     * stop(id, INACTIVE) uses messages.announcement.stopped under "stop".
     */
    private void stopRuntime(Koth koth, KothStatus finalStatus, boolean sendWebhook) {
        if (captureService != null) captureService.stop(koth, "stopped");
        KothStatus status = finalStatus == null ? KothStatus.FINISHED : finalStatus;
        koth.stop(status);
        Bukkit.getPluginManager().callEvent(new KothStopEvent(koth, status));
        if (sendWebhook && webhookService != null) webhookService.send("stop", null, PlaceholderContext.of(koth));
        announce(koth, status == KothStatus.FINISHED ? "messages.announcement.finished" : "messages.announcement.stopped", status == KothStatus.FINISHED ? "finish" : "stop");
    }

    /**
     * Only a running koth can be paused and only a PAUSED one resumed. Neither step touches the
     * capture service or fires events.
     */
    public boolean pause(String id) {
        Koth koth = kothManager.find(id).orElseThrow(() -> new IllegalArgumentException("Unknown KOTH: " + id));
        if (!isRunning(koth)) return false;
        koth.paused(true);
        return true;
    }

    public boolean resume(String id) {
        Koth koth = kothManager.find(id).orElseThrow(() -> new IllegalArgumentException("Unknown KOTH: " + id));
        if (koth.status() != KothStatus.PAUSED) return false;
        koth.paused(false);
        return true;
    }

    /**
     * Stops capture tracking and clears runtime state whatever the current status is, and always
     * returns true. An unknown id throws.
     */
    public boolean reset(String id) {
        Koth koth = kothManager.find(id).orElseThrow(() -> new IllegalArgumentException("Unknown KOTH: " + id));
        if (captureService != null) captureService.stop(koth, "reset");
        koth.resetRuntime();
        return true;
    }

    public Optional<Koth> find(String id) { return kothManager.find(id); }

    /**
     * Excludes paused koths, while runtimeKoths includes them.
     */
    public List<Koth> activeKoths() {
        return kothManager.all().stream()
                .filter(this::isRunning)
                .toList();
    }

    public List<Koth> runtimeKoths() {
        return kothManager.all().stream()
                .filter(this::isRuntime)
                .toList();
    }

    public boolean isRunning(Koth koth) {
        return koth.status() == KothStatus.ACTIVE || koth.status() == KothStatus.CAPTURING || koth.status() == KothStatus.CONTESTED || koth.status() == KothStatus.DEATHMATCH;
    }

    public boolean isRuntime(Koth koth) {
        return isRunning(koth) || koth.status() == KothStatus.PAUSED;
    }

    /**
     * The global switch announcements.enabled and the per-toggle switch announcements.<toggle>
     * both default to true. Messages, sound and permission are resolved once, before the player
     * loop. A null or blank permission sends the announcement to every online player.
     */
    private void announce(Koth koth, String key, String toggle) {
        if (!configManager.config().getBoolean("announcements.enabled", true)) return;
        if (!configManager.config().getBoolean("announcements." + toggle, true)) return;
        PlaceholderContext context = PlaceholderContext.of(koth);
        List<String> messages = announcementMessages(key, toggle);
        SoundCue sound = announcementSound(toggle);
        String permission = configManager.config().getString("announcements.permission", "dorledex.player.notifications");
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (permission != null && !permission.isBlank() && !player.hasPermission(permission)) continue;
            // Each player is handled on their own entity scheduler
            scheduler.runEntity(player, () -> {
                for (String message : messages) {
                    textService.send(player, message, context);
                }
                // The title step runs after the chat lines and checks its own config switches.
                showAnnouncementTitle(player, context, toggle);
                if (sound != null) player.playSound(player.getLocation(), sound.sound(), sound.volume(), sound.pitch());
            });
        }
    }

    /**
     * A list under announcements.messages.<toggle> is returned as is, so an empty list sends no
     * chat line. A single non-blank string becomes one line. Otherwise the key is prefixed, for
     * example "lang:messages.announcement.started".
     */
    private List<String> announcementMessages(String key, String toggle) {
        String path = "announcements.messages." + toggle;
        if (configManager.config().isList(path)) return configManager.config().getStringList(path);
        String configured = configManager.config().getString(path, "");
        if (configured != null && !configured.isBlank()) return List.of(configured);
        // Fall back to the language file entry
        return List.of("lang:" + key);
    }

    /**
     * Titles are off unless announcements.title.enabled is true, while each toggle's own switch
     * defaults to on. When both title and subtitle are blank, nothing is shown. Fade-in, stay and
     * fade-out default to 250, 3000 and 500 ms.
     */
    private void showAnnouncementTitle(Player player, PlaceholderContext context, String toggle) {
        if (!configManager.config().getBoolean("announcements.title.enabled", false)) return;
        if (!configManager.config().getBoolean("announcements.title." + toggle + ".enabled", true)) return;
        String path = "announcements.title." + toggle;
        String title = configManager.config().getString(path + ".title", "");
        String subtitle = configManager.config().getString(path + ".subtitle", "");
        if ((title == null || title.isBlank()) && (subtitle == null || subtitle.isBlank())) return;
        player.showTitle(Title.title(
                textService.component(player, title == null ? "" : title, context),
                textService.component(player, subtitle == null ? "" : subtitle, context),
                Title.Times.times(
                        titleDuration("fade-in-millis", 250L),
                        titleDuration("stay-millis", 3_000L),
                        titleDuration("fade-out-millis", 500L)
                )
        ));
    }

    /**
     * Returns null, meaning no sound, when sounds are disabled, no value is configured, or the
     * first token does not resolve. For example, "<name> 0.5" gives volume 0.5 and the default
     * pitch 1.0.
     */
    private SoundCue announcementSound(String toggle) {
        if (!configManager.config().getBoolean("announcements.sounds.enabled", true)) return null;
        String configured = configManager.config().getString("announcements.sounds." + toggle, "");
        if (configured == null || configured.isBlank()) return null;
        // Format: "<sound> [volume] [pitch]"
        String[] parts = configured.split("\\s+");
        Sound sound = SoundResolver.resolve(parts[0]);
        if (sound == null) return null;
        return new SoundCue(sound, parseFloat(parts, 1, 1.0F), parseFloat(parts, 2, 1.0F));
    }

    /**
     * A missing or unparsable token yields the fallback, so "<name> loud" keeps volume 1.0.
     */
    private float parseFloat(String[] parts, int index, float fallback) {
        if (parts.length <= index) return fallback;
        try {
            return Float.parseFloat(parts[index]);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Negative configured values are clamped to zero, so -100 becomes a zero-length phase.
     */
    private Duration titleDuration(String key, long fallbackMillis) {
        return Duration.ofMillis(Math.max(0L, configManager.config().getLong("announcements.title." + key, fallbackMillis)));
    }

    /**
     * Holds the parsed sound settings so the string is split once per announcement rather than
     * once per player.
     */
    private record SoundCue(Sound sound, float volume, float pitch) {}
}
