package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for Paper's API (not served here): only the members the plugin calls. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    /**
     * Unlike Bukkit, which throws when a server is already set, this stub replaces it.
     */
    public static void setServer(Server server) { Bukkit.server = server; }
    public static Server getServer() { return server; }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static int getMaxPlayers() { return server.getMaxPlayers(); }
    public static double[] getTPS() { return server.getTPS(); }
    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }
    public static double getAverageTickTime() { return server.getAverageTickTime(); }
}
