/*
 * Turns configured text into Adventure components through a fixed pipeline: language references
 * are resolved first, then internal placeholders from a PlaceholderContext, then external
 * placeholders for the player, and legacy colour codes are translated to MiniMessage before
 * deserializing. The string methods stop before translation, markup adds it, and component,
 * components and send deserialize the result. Non-player senders resolve with a null player.
 */
package com.dorledex.language;

import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.placeholder.PlaceholderService;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Resolves language placeholders, internal placeholders and external plugin placeholders before rendering MiniMessage. */
public final class TextService {
    private final LanguageService languageService;
    private final PlaceholderService placeholderService;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public TextService(LanguageService languageService, PlaceholderService placeholderService) {
        this.languageService = languageService;
        this.placeholderService = placeholderService;
    }

    public Component component(CommandSender sender, String value) {
        return component(sender, value, PlaceholderContext.empty());
    }

    public Component component(CommandSender sender, String value, PlaceholderContext context) {
        return miniMessage.deserialize(markup(sender instanceof Player player ? player : null, value, context));
    }

    public List<Component> components(Player player, List<String> values, PlaceholderContext context) {
        List<String> lines = strings(player, values, context);
        List<Component> components = new ArrayList<>(lines.size());
        // Translation runs per line after all placeholders are filled, so colour codes supplied by
        // placeholder values are converted too.
        for (String line : lines) components.add(miniMessage.deserialize(LegacyFormatTranslator.toMiniMessage(line)));
        return components;
    }

    public String string(Player player, String value, PlaceholderContext context) {
        String resolved = languageService.resolveLangReference(player, value);
        // A null context becomes an empty one, so callers may pass null; because internal
        // placeholders run first, values they insert are also seen by external resolution.
        resolved = placeholderService.resolveInternal(resolved, context == null ? PlaceholderContext.empty() : context);
        resolved = placeholderService.resolveExternal(resolved, player);
        return resolved;
    }

    public String markup(Player player, String value, PlaceholderContext context) {
        return LegacyFormatTranslator.toMiniMessage(string(player, value, context));
    }

    public List<String> strings(Player player, List<String> values, PlaceholderContext context) {
        // The list lookup runs first, and each resulting line then goes through string, which
        // applies the single-value lookup again; a null list yields an empty result.
        List<String> resolved = languageService.resolveLangReferenceList(player, values == null ? List.of() : values);
        List<String> output = new ArrayList<>(resolved.size());
        for (String value : resolved) output.add(string(player, value, context));
        return output;
    }

    public void send(CommandSender sender, String keyOrText) {
        send(sender, keyOrText, PlaceholderContext.empty());
    }

    public void send(CommandSender sender, String keyOrText, PlaceholderContext context) {
        Player player = sender instanceof Player senderPlayer ? senderPlayer : null;
        String message = markup(player, keyOrText, context);
        // Only keys under lang:messages. get the prefix, resolved with the same player and context
        // and joined as markup before one deserialize call.
        if (keyOrText != null && keyOrText.startsWith("lang:messages.")) message = markup(player, "lang:prefix", context) + message;
        sender.sendMessage(miniMessage.deserialize(message));
    }
}
