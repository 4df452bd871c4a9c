package org.bukkit.command;

import java.util.List;

/** Stand-in for Paper's API (not served here): only the members the plugin calls. */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
