package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for Paper's API (not served here): only the members the plugin calls. */
public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Collection<? extends Player> getOnlinePlayers();
    int getMaxPlayers();
    double[] getTPS();
    String getMinecraftVersion();
    double getAverageTickTime();
}
