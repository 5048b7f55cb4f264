/*
 * Hands out configured rewards to a player for a Koth and runs single tagged action lines such as
 * "[MESSAGE] text". give fires a cancellable KothRewardEvent, then reads the group under
 * "rewards.<group>" and checks its enabled flag, koth filter, permission, required position and
 * probability. It then gives a serialized item, runs console commands, or runs the group's action
 * lines through execute. execute parses each line into an upper-case key and an argument and looks
 * the key up in a shared map of actions. Actions that touch the player run on the player's entity
 * scheduler, and console-side actions run on the global scheduler.
 */
package com.dorledex.reward;

import com.dorledex.api.event.KothRewardEvent;
import com.dorledex.configuration.ConfigManager;
import com.dorledex.language.TextService;
import com.dorledex.model.Koth;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.util.SoundResolver;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class RewardService {
    private final ConfigManager configManager;
    private final TextService textService;
    private final PluginScheduler scheduler;
    /**
     * Keys are stored upper-cased so lookups from parse match regardless of the case written in
     * config. Registering an existing key replaces its action, built-ins included, and the
     * concurrent map lets registration happen alongside lookups.
     */
    private final Map<String, RegisteredRewardAction> actions = new ConcurrentHashMap<>();

    public RewardService(ConfigManager configManager, TextService textService, PluginScheduler scheduler) {
        this.configManager = configManager;
        this.textService = textService;
        this.scheduler = scheduler;
        // Built-ins are registered during construction, so a register call made afterwards with
        // the same key overrides the built-in.
        this.registerBuiltIns();
    }

    public void register(String key, RewardAction action) {
        if (key != null && !key.isBlank() && action != null) {
            // The public three-argument RewardAction gets no position parameter, so "<position>"
            // and "%position%" in its argument are replaced with the number first. No other
            // placeholders are resolved for it.
            this.actions.put(key.toUpperCase(Locale.ROOT), new RegisteredRewardAction((player, koth, argument, position) -> action.execute(player, koth, this.resolvePosition(argument, position))));
        } else {
            throw new IllegalArgumentException("Reward action key and action are required.");
        }
    }

    private void registerBuiltIn(String key, PositionedRewardAction action) {
        if (key != null && !key.isBlank() && action != null) {
            this.actions.put(key.toUpperCase(Locale.ROOT), new RegisteredRewardAction(action));
        } else {
            throw new IllegalArgumentException("Reward action key and action are required.");
        }
    }

    /**
     * Defaults to position 1, which passes any group whose required position is 0 or 1.
     */
    public void give(Player player, Koth koth, String rewardGroup) {
        this.give(player, koth, rewardGroup, 1);
    }

    public void give(Player player, Koth koth, String rewardGroup, int position) {
        if (player != null && koth != null && rewardGroup != null) {
            // The event fires before the config is read, so listeners see and can cancel the
            // reward even when the group is missing or later filtered out.
            KothRewardEvent event = new KothRewardEvent(koth, player.getUniqueId(), rewardGroup);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return;
            }

            String path = "rewards." + rewardGroup;
            ConfigurationSection section = this.configManager.rewards().getConfigurationSection(path);
            if (section != null && section.getBoolean("enabled", true) && this.appliesToKoth(section, koth) && this.hasRewardPermission(player, section)) {
                // "position" takes precedence over "required-position", and the default 0 means
                // any position qualifies. For example, with position: 2 only the second placer
                // gets the group.
                int requiredPosition = section.getInt("position", section.getInt("required-position", 0));
                if (requiredPosition <= 0 || requiredPosition == position) {
                    // The configured value is clamped to 0..100, so 150 acts as 100 and -5 acts as
                    // 0.
                    double probability = Math.max(0.0, Math.min(100.0, section.getDouble("probability", 100.0)));
                    // nextDouble(100.0) returns a roll in [0, 100), and the reward proceeds when
                    // the roll is below the probability. With probability 25, only rolls from 0 up
                    // to 25 pass. With 0, no roll passes.
                    if (probability >= 100.0 || !(ThreadLocalRandom.current().nextDouble(100.0) >= probability)) {
                        String type = section.getString("type", "").trim().toUpperCase(Locale.ROOT);
                        if ("ITEM".equals(type)) {
                            // The item and command types return after their feedback. Only these
                            // two types send the section's message and sound; action lists do not.
                            this.giveConfiguredItem(player, koth, section);
                            this.runRewardFeedback(player, koth, section, position);
                            return;
                        }

                        if ("COMMAND".equals(type) || "COMMANDS".equals(type) || "CONSOLE_COMMANDS".equals(type)) {
                            // Lines from "commands" or "actions" are sent to the console as
                            // written; they are not parsed for [TYPE] tags.
                            this.executeConfiguredCommands(player, koth, section, position);
                            this.runRewardFeedback(player, koth, section, position);
                            return;
                        }

                        List<String> configuredActions = section.getStringList("actions");
                        if (configuredActions.isEmpty()) {
                            return;
                        }

                        String mode = section.getString("mode", "ALL").toUpperCase(Locale.ROOT);
                        List<String> selected = new ArrayList<>();
                        if ("RANDOM".equals(mode)) {
                            // RANDOM picks exactly one line with equal chance. Any other mode
                            // value, including typos, runs every line in list order.
                            selected.add(configuredActions.get(ThreadLocalRandom.current().nextInt(configuredActions.size())));
                        } else {
                            selected.addAll(configuredActions);
                        }

                        for (String actionLine : selected) {
                            this.execute(player, koth, actionLine, position);
                        }
                    }
                }
            }
        }
    }

    private boolean appliesToKoth(ConfigurationSection section, Koth koth) {
        List<String> koths = section.getStringList("koths");
        // An empty list applies the group to every koth. Otherwise the koth's id must match one
        // entry, ignoring case.
        return koths.isEmpty() || koths.stream().anyMatch(value -> value.equalsIgnoreCase(koth.id()));
    }

    private boolean hasRewardPermission(Player player, ConfigurationSection section) {
        String permission = section.getString("permission", "");
        // A blank or missing permission means no permission is required.
        return permission == null || permission.isBlank() || player.hasPermission(permission);
    }

    private void giveConfiguredItem(Player player, Koth koth, ConfigurationSection section) {
        ItemStack configured = section.getItemStack("item");
        if (configured != null && !configured.getType().isAir()) {
            // The "amount" key overrides the serialized stack's own amount and is raised to at
            // least 1.
            int amount = Math.max(1, section.getInt("amount", configured.getAmount()));
            this.scheduler.runEntity(player, () -> {
                int remainingAmount = amount;

                // Split into stacks; anything that doesn't fit is dropped at the player's feet.
                while (remainingAmount > 0) {
                    // Each pass clones the configured stack, so the template itself is never
                    // changed. With amount 100 and a max stack of 64, the loop adds 64 and then
                    // 36.
                    ItemStack item = configured.clone();
                    int stackAmount = Math.min(item.getMaxStackSize(), remainingAmount);
                    item.setAmount(stackAmount);
                    remainingAmount -= stackAmount;
                    Map<Integer, ItemStack> remaining = player.getInventory().addItem(item);

                    for (ItemStack leftover : remaining.values()) {
                        // Leftovers that do not fit in the inventory are dropped at the player's
                        // location.
                        player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                    }
                }
            });
        } else {
            this.configManager.logger().warning("Item reward " + section.getCurrentPath() + " has no serialized item.");
        }
    }

    private void executeConfiguredCommands(Player player, Koth koth, ConfigurationSection section, int position) {
        List<String> commands = section.getStringList("commands");
        if (commands.isEmpty()) {
            // The command type falls back to the "actions" list when "commands" is empty.
            commands = section.getStringList("actions");
        }

        for (String command : commands) {
            // Each command becomes its own global task, and placeholders are resolved inside the
            // task when it runs.
            this.scheduler.runGlobal(() -> this.dispatchConsoleCommand(this.resolve(player, koth, command, position)));
        }
    }

    private void runRewardFeedback(Player player, Koth koth, ConfigurationSection section, int position) {
        String message = section.getString("message", "");
        if (message != null && !message.isBlank()) {
            // The message is only rewritten from legacy placeholders here; the text service
            // resolves it with the player, koth and position context.
            this.scheduler.runEntity(player, () -> this.textService.send(player, this.normalizeLegacyPlaceholders(message), this.context(player, koth, position)));
        }

        String sound = section.getString("sound", "");
        if (sound != null && !sound.isBlank()) {
            this.scheduler.runEntity(player, () -> this.playSound(player, this.resolve(player, koth, sound, position)));
        }
    }

    /**
     * Defaults to position 1 for callers that have no placement.
     */
    public void execute(Player player, Koth koth, String actionLine) {
        this.execute(player, koth, actionLine, 1);
    }

    public void execute(Player player, Koth koth, String actionLine, int position) {
        // A null or blank line, a line whose "[" has no "]", or an empty tag yields null and is
        // logged instead of run.
        ParsedAction parsed = this.parse(actionLine);
        if (parsed == null) {
            this.configManager.logger().warning("Invalid reward action line: " + actionLine);
            return;
        }

        RegisteredRewardAction registered = this.actions.get(parsed.key());
        if (registered != null) {
            // The action receives the raw argument, and each built-in resolves placeholders
            // itself.
            registered.action().execute(player, koth, parsed.argument(), position);
        } else {
            this.configManager.logger().warning("Unknown reward action type [" + parsed.key() + "] in line: " + actionLine);
        }
    }

    private void registerBuiltIns() {
        // Each built-in is registered under two aliases that share identical behaviour. CONSOLE
        // and CONSOLE_COMMAND run as the console on the global scheduler.
        this.registerBuiltIn("CONSOLE", (player, koth, argument, position) -> this.scheduler.runGlobal(() -> this.dispatchConsoleCommand(this.resolve(player, koth, argument, position))));
        this.registerBuiltIn("CONSOLE_COMMAND", (player, koth, argument, position) -> this.scheduler.runGlobal(() -> this.dispatchConsoleCommand(this.resolve(player, koth, argument, position))));
        // PLAYER and PLAYER_COMMAND dispatch the command as the player on that player's entity
        // scheduler.
        this.registerBuiltIn("PLAYER", (player, koth, argument, position) -> this.scheduler.runEntity(player, () -> this.dispatchPlayerCommand(player, this.resolve(player, koth, argument, position))));
        this.registerBuiltIn("PLAYER_COMMAND", (player, koth, argument, position) -> this.scheduler.runEntity(player, () -> this.dispatchPlayerCommand(player, this.resolve(player, koth, argument, position))));
        // CE and CONDITIONALEVENTS run as console commands after conditionalEventsCommand adds the
        // "ce call" prefix when it is missing.
        this.registerBuiltIn("CE", (player, koth, argument, position) -> this.scheduler.runGlobal(() -> this.dispatchConsoleCommand(this.conditionalEventsCommand(this.resolve(player, koth, argument, position)))));
        this.registerBuiltIn("CONDITIONALEVENTS", (player, koth, argument, position) -> this.scheduler.runGlobal(() -> this.dispatchConsoleCommand(this.conditionalEventsCommand(this.resolve(player, koth, argument, position)))));
        this.registerBuiltIn("MESSAGE", (player, koth, argument, position) -> this.scheduler.runEntity(player, () -> this.textService.send(player, this.normalizeLegacyPlaceholders(argument), this.context(player, koth, position))));
        this.registerBuiltIn("SOUND", (player, koth, argument, position) -> this.scheduler.runEntity(player, () -> this.playSound(player, this.resolve(player, koth, argument, position))));
        // The split limit of 2 keeps any further pipes inside the subtitle. A line without a pipe
        // shows an empty subtitle. The title fades in over 0.5s, stays 3s and fades out over 0.5s.
        this.registerBuiltIn("TITLE", (player, koth, argument, position) -> this.scheduler.runEntity(player, () -> {
            // Format: "title|subtitle"
            String[] parts = this.resolve(player, koth, argument, position).split("\\|", 2);
            Component title = this.textService.component(player, parts[0], this.context(player, koth, position));
            Component subtitle = this.textService
                .component(player, parts.length > 1 ? parts[1] : "", this.context(player, koth, position));
            player.showTitle(
                Title.title(title, subtitle, Title.Times.times(Duration.ofMillis(500L), Duration.ofSeconds(3L), Duration.ofMillis(500L)))
            );
        }));
        this.registerBuiltIn("XP", (player, koth, argument, position) -> this.scheduler.runEntity(player, () -> {
            try {
                // The resolved argument must be a plain integer. Anything else, such as "10.5" or
                // "ten", is logged and no XP is given.
                player.giveExp(Integer.parseInt(this.resolve(player, koth, argument, position).trim()));
            } catch (NumberFormatException exception) {
                this.configManager.logger().warning("Invalid XP reward amount for " + player.getName() + ": " + argument);
            }
        }));
        this.registerBuiltIn("ITEM", (player, koth, argument, position) -> this.scheduler.runEntity(player, () -> this.giveItem(player, this.resolve(player, koth, argument, position))));
        // VAULT runs on the global scheduler rather than the player's, like the console actions.
        this.registerBuiltIn("VAULT", (player, koth, argument, position) -> this.scheduler.runGlobal(() -> this.depositVault(player, this.resolve(player, koth, argument, position))));
    }

    private String resolve(Player player, Koth koth, String argument) {
        return this.resolve(player, koth, argument, 1);
    }

    private String resolve(Player player, Koth koth, String argument, int position) {
        // Legacy %name% placeholders are rewritten to the <name> form first, so both spellings
        // resolve through the text service.
        String normalized = this.normalizeLegacyPlaceholders(argument);
        return this.textService.string(player, normalized, this.context(player, koth, position));
    }

    private String resolvePosition(String value, int position) {
        // Negative positions are clamped to 0, and both placeholder spellings are handled.
        // Position 3 turns "Top %position%" into "Top 3".
        return value == null ? "" : value.replace("<position>", String.valueOf(Math.max(0, position))).replace("%position%", String.valueOf(Math.max(0, position)));
    }

    private void dispatchConsoleCommand(String command) {
        // Empty or blank results after normalization are skipped without logging.
        String normalized = this.normalizeCommand(command);
        if (!normalized.isBlank()) {
            try {
                // A false result or a runtime exception is logged and not rethrown, so one failing
                // command does not stop the other scheduled tasks.
                boolean handled = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), normalized);
                if (!handled) {
                    this.configManager.logger().warning("Reward console command was not handled: " + normalized);
                }
            } catch (RuntimeException exception) {
                this.configManager.logger().log(Level.WARNING, "Reward console command failed: " + normalized, exception);
            }
        }
    }

    private void dispatchPlayerCommand(Player player, String command) {
        String normalized = this.normalizeCommand(command);
        if (!normalized.isBlank()) {
            try {
                boolean handled = Bukkit.dispatchCommand(player, normalized);
                if (!handled) {
                    this.configManager.logger().warning("Reward player command was not handled for " + player.getName() + ": " + normalized);
                }
            } catch (RuntimeException exception) {
                this.configManager.logger().log(Level.WARNING, "Reward player command failed for " + player.getName() + ": " + normalized, exception);
            }
        }
    }

    private String conditionalEventsCommand(String argument) {
        String normalized = this.normalizeCommand(argument);
        String lower = normalized.toLowerCase(Locale.ROOT);
        // The prefix test is case-insensitive and needs a trailing space, so "CE call x" is kept
        // as is, while "myevent" becomes "ce call myevent" and a bare "ce" becomes "ce call ce".
        return lower.startsWith("ce ") || lower.startsWith("conditionalevents ") ? normalized : "ce call " + normalized;
    }

    private String normalizeCommand(String command) {
        String normalized = command == null ? "" : command.trim();

        // The loop removes repeated slashes and the spaces between them, so "/ /heal" becomes
        // "heal".
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1).trim();
        }

        return normalized;
    }

    private PlaceholderContext context(Player player, Koth koth) {
        return this.context(player, koth, 1);
    }

    private PlaceholderContext context(Player player, Koth koth, int position) {
        return PlaceholderContext.builder()
            .player(player)
            .koth(koth)
            .value("uuid", player == null ? "" : player.getUniqueId())
            .value("team", koth == null ? "" : koth.capturingTeamName())
            .value("position", Math.max(0, position))
            .build();
    }

    private void playSound(Player player, String argument) {
        // The format is "sound [volume] [pitch]", and both numbers default to 1.0. Leading
        // whitespace gives an empty first token, so nothing plays.
        String[] parts = argument.split("\\s+");
        if (parts.length != 0 && !parts[0].isBlank()) {
            try {
                Sound sound = this.sound(parts[0]);
                if (sound == null) {
                    return;
                }

                // A non-numeric volume or pitch throws NumberFormatException, which is a subclass
                // of IllegalArgumentException, so it is caught below and no sound plays.
                float volume = parts.length > 1 ? Float.parseFloat(parts[1]) : 1.0F;
                float pitch = parts.length > 2 ? Float.parseFloat(parts[2]) : 1.0F;
                player.playSound(player.getLocation(), sound, volume, pitch);
            } catch (IllegalArgumentException exception) {
            }
        }
    }

    private Sound sound(String configured) {
        return SoundResolver.resolve(configured);
    }

    private void giveItem(Player player, String argument) {
        // The format is "material [amount]", for example "diamond 5". An unknown material makes
        // the action do nothing.
        String[] parts = argument.split("\\s+");
        if (parts.length == 0) {
            return;
        }

        Material material = Material.matchMaterial(parts[0]);
        if (material == null) {
            return;
        }

        int amount = 1;
        if (parts.length > 1) {
            try {
                // Amounts below 1 become 1, and an unparsable amount also falls back to 1.
                amount = Math.max(1, Integer.parseInt(parts[1]));
            } catch (NumberFormatException ignored) {
                amount = 1;
            }
        }

        // Items that addItem cannot place come back in the returned map and are dropped at the
        // player's location below.
        Map<Integer, ItemStack> remaining = player.getInventory().addItem(new ItemStack(material, amount));

        for (ItemStack item : remaining.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), item);
        }
    }

    // Vault is accessed reflectively so it stays an optional dependency.
    private void depositVault(Player player, String argument) {
        // When no plugin named Vault is loaded, the reward is skipped silently.
        if (Bukkit.getPluginManager().getPlugin("Vault") != null) {
            try {
                // The amount is parsed before the economy lookup, so a bad number is logged even
                // when no economy provider is registered.
                double amount = Double.parseDouble(argument.trim());
                Class<?> economyType = Class.forName("net.milkbowl.vault.economy.Economy");
                RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(economyType);
                // When Vault is loaded but no economy is registered, the method returns silently
                // without logging.
                if (registration == null) {
                    return;
                }

                Object economy = registration.getProvider();
                Method deposit = economyType.getMethod("depositPlayer", OfflinePlayer.class, double.class);
                // The online Player is passed where depositPlayer expects an OfflinePlayer, which
                // Player extends.
                deposit.invoke(economy, player, amount);
            } catch (ReflectiveOperationException | NumberFormatException exception) {
                this.configManager.logger().log(Level.WARNING, "Vault reward failed for " + player.getName() + ": " + argument, exception);
            }
        }
    }

    // Lines without a leading "[TYPE]" tag default to console commands.
    private ParsedAction parse(String actionLine) {
        if (actionLine != null && !actionLine.isBlank()) {
            // Only a line starting exactly with "[" is treated as tagged. "  [MESSAGE] hi" becomes
            // the console command "[MESSAGE] hi".
            if (!actionLine.startsWith("[")) {
                return new ParsedAction("CONSOLE", actionLine.trim());
            }

            int end = actionLine.indexOf(']');
            // end is -1 when there is no "]" and 1 for "[]", and both cases are rejected.
            if (end <= 1) {
                return null;
            }

            // "[message] Hello" yields the key MESSAGE and the argument "Hello".
            String key = actionLine.substring(1, end).trim().toUpperCase(Locale.ROOT);
            String argument = actionLine.substring(end + 1).trim();
            return new ParsedAction(key, argument);
        } else {
            return null;
        }
    }

    private String normalizeLegacyPlaceholders(String argument) {
        if (argument != null && !argument.isBlank()) {
            // Each legacy name maps to one <name> tag. Both %player% and %player_name% map to
            // <player>, and %koth% maps to <koth_name>.
            return argument.replace("%player%", "<player>")
                .replace("%player_name%", "<player>")
                .replace("%uuid%", "<uuid>")
                .replace("%player_uuid%", "<player_uuid>")
                .replace("%koth%", "<koth_name>")
                .replace("%koth_name%", "<koth_name>")
                .replace("%koth_id%", "<koth_id>")
                .replace("%team%", "<team>")
                .replace("%position%", "<position>");
        } else {
            // Null or blank input becomes an empty string, so callers never receive null.
            return "";
        }
    }

    @FunctionalInterface
    private interface PositionedRewardAction {
        /**
         * Unlike the public RewardAction, built-ins receive the position directly so they can pass
         * it into the placeholder context.
         */
        void execute(Player player, Koth koth, String argument, int position);
    }

    /**
     * key is upper-cased, and argument is the trimmed text after the tag or the whole trimmed
     * line.
     */
    private record ParsedAction(String key, String argument) {
    }

    /**
     * Wraps public and built-in actions in one type so the actions map holds a single value kind.
     */
    private record RegisteredRewardAction(PositionedRewardAction action) {
    }
}
