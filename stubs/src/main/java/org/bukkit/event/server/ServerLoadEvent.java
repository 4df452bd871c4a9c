package org.bukkit.event.server;

/** Stand-in for Paper's API (not served here): only the members the plugin calls. */
public class ServerLoadEvent {
}
