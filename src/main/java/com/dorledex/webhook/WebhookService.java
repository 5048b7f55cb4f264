/*
 * Builds a Discord-style webhook JSON body from per-event settings, with global fallbacks, and
 * posts it without blocking the caller. send checks the global switch, the event's switch and a
 * URL, then payload runs each text through the TextService placeholder step and json-escapes it
 * before joining the parts by hand. The response is handled on the HTTP client's threads, where
 * non-2xx statuses and exceptions are logged as warnings and never reach the caller.
 */
package com.dorledex.webhook;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.language.TextService;
import com.dorledex.placeholder.PlaceholderContext;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.entity.Player;

/**
 * Sends optional Discord webhook events through the JDK HTTP client.
 */
public final class WebhookService {
    private final ConfigManager configManager;
    private final TextService textService;
    /**
     * One client serves every send; the 5-second limit covers only connecting, while each request
     * sets its own 10-second limit.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    public WebhookService(ConfigManager configManager, TextService textService) {
        this.configManager = configManager;
        this.textService = textService;
    }

    /**
     * Dispatches an event asynchronously; network failures are only logged.
     */
    public void send(String eventKey, Player player, PlaceholderContext context) {
        // The global flag and the per-event flag both default to false, so an event missing from
        // the config sends nothing.
        if (!configManager.webhooks().getBoolean("webhooks.enabled", false)) {
            return;
        }
        String path = "webhooks.events." + eventKey;
        if (!configManager.webhooks().getBoolean(path + ".enabled", false)) {
            return;
        }
        // The event's own URL wins, then webhooks.default-url; a blank result skips the send.
        String url = configManager.webhooks().getString(path + ".url", configManager.webhooks().getString("webhooks.default-url", ""));
        if (url == null || url.isBlank()) {
            return;
        }

        String payload = payload(path, player, context);
        // URI.create throws IllegalArgumentException on a malformed URL here in the calling
        // thread, outside the logged async chain.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload))
                .build();
        // The returned future is not kept, so callers cannot wait for the outcome; only the log
        // shows it.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .thenAccept(response -> {
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        configManager.logger().warning("Discord webhook " + eventKey + " returned HTTP " + response.statusCode());
                    }
                })
                .exceptionally(throwable -> {
                    configManager.logger().log(Level.WARNING, "Discord webhook " + eventKey + " failed.", throwable);
                    return null;
                });
    }

    private String payload(String path, Player player, PlaceholderContext context) {
        String username = resolve(player, configManager.webhooks().getString(path + ".username",
                configManager.webhooks().getString("webhooks.username", "DorleDex")), context);
        String avatar = resolve(player, configManager.webhooks().getString(path + ".avatar-url",
                configManager.webhooks().getString("webhooks.avatar-url", "")), context);
        String content = resolve(player, configManager.webhooks().getString(path + ".content", ""), context);
        List<String> fields = new ArrayList<>();
        // Each map under embed.fields becomes one field object; a missing name or value becomes an
        // empty string, and inline is true only when its text parses as "true" ignoring case, so
        // "yes" gives false.
        for (Map<?, ?> map : configManager.webhooks().getMapList(path + ".embed.fields")) {
            String name = resolve(player, String.valueOf(map.get("name") == null ? "" : map.get("name")), context);
            String value = resolve(player, String.valueOf(map.get("value") == null ? "" : map.get("value")), context);
            boolean inline = Boolean.parseBoolean(String.valueOf(map.get("inline") == null ? "false" : map.get("inline")));
            fields.add("{\"name\":\"" + json(name) + "\",\"value\":\"" + json(value) + "\",\"inline\":" + inline + "}");
        }
        String title = resolve(player, configManager.webhooks().getString(path + ".embed.title", ""), context);
        String description = resolve(player, configManager.webhooks().getString(path + ".embed.description", ""), context);
        String footer = resolve(player, configManager.webhooks().getString(path + ".embed.footer", ""), context);
        // The color is written as a decimal number, so the default 0xFF0000 appears as 16711680.
        int color = configManager.webhooks().getInt(path + ".embed.color", 0xFF0000);

        return "{" +
                "\"username\":\"" + json(username) + "\"," +
                "\"avatar_url\":\"" + json(avatar) + "\"," +
                "\"content\":\"" + json(content) + "\"," +
                "\"embeds\":[{" +
                "\"title\":\"" + json(title) + "\"," +
                "\"description\":\"" + json(description) + "\"," +
                "\"color\":" + color + "," +
                "\"fields\":[" + String.join(",", fields) + "]," +
                "\"footer\":{\"text\":\"" + json(footer) + "\"}," +
                "\"timestamp\":\"" + Instant.now() + "\"" +
                "}]}";
    }

    /**
     * Null config values become empty strings before placeholders are resolved.
     */
    private String resolve(Player player, String value, PlaceholderContext context) {
        return textService.string(player, value == null ? "" : value, context);
    }

    /**
     * Backslashes are doubled first so the escapes added afterwards are not doubled again; quotes,
     * newlines and tabs are escaped, while carriage returns and other control characters are
     * dropped, so say "hi" followed by a newline becomes say \"hi\"\n.
     */
    private String json(String value) {
        return value == null ? "" : value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "")
                .replace("\t", "\\t")
                .replaceAll("\\p{Cntrl}", "");
    }
}
