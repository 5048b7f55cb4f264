// Stand-in for the Paper API (not the real server): Bukkit command executor.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
