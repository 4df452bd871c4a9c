package org.bukkit.plugin;

/** Stand-in for Paper's API (not served here): only the members the plugin calls. */
public interface Plugin {
    String getName();
    boolean isEnabled();
}
