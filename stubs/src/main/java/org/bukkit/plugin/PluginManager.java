package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** Stand-in for Paper's API (not served here): only the members the plugin calls. */
public interface PluginManager {
    Plugin getPlugin(String name);
    void registerEvents(Listener listener, Plugin plugin);
}
