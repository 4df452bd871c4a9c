package pt.henrique.discordStatus.listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerLoadEvent;

import pt.henrique.discordStatus.DiscordStatus;

/**
 * Tells the plugin when the server has finished loading, so READY is sent then.
 */
public class ServerLifecycleListener implements Listener {

    private final DiscordStatus plugin;

    public ServerLifecycleListener(DiscordStatus plugin) {
        this.plugin = plugin;
    }

    /**
     * ServerLoadEvent fires at startup and again after a reload; each firing calls onServerReady.
     */
    @EventHandler
    public void onServerLoad(ServerLoadEvent event) {
        plugin.onServerReady();
    }
}
