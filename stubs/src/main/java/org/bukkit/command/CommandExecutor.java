package org.bukkit.command;

/** Stand-in for Paper's API (not served here): only the members the plugin calls. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
