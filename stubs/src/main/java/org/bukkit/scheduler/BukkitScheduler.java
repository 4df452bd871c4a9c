package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for Paper's API (not served here): only the members the plugin calls. */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay);
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
}
