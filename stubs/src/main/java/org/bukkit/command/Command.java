// Stand-in for the Paper API (not the real server): a Bukkit command (parameter type only).
package org.bukkit.command;

public abstract class Command {
}
