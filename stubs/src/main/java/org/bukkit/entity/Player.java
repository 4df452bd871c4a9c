package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/** Stand-in for Paper's API (not served here): only the members the plugin calls. */
public interface Player extends CommandSender {
}
