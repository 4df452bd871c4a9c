package org.bukkit.event;

/** Stand-in for Paper's API (not served here): only the members the plugin calls. */
public interface Listener {
}
