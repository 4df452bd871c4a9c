package org.bukkit.command;

/** Stand-in for Paper's API (not served here): only the members the plugin calls. */
public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String name);
    String getName();
}
