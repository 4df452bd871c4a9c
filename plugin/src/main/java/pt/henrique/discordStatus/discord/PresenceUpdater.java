/*
 * Runs two repeating async Bukkit tasks: one refreshes the bot presence, the other the status
 * embed. start reads both intervals from config, so restart is how new intervals take effect. stop
 * cancels whichever tasks exist and clears their handles. start expects stop to have run first,
 * because it overwrites the handles.
 */
package pt.henrique.discordStatus.discord;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

import pt.henrique.discordStatus.DiscordStatus;
import pt.henrique.discordStatus.config.PluginConfig;

public class PresenceUpdater {

    private final DiscordStatus plugin;
    private BukkitTask presenceTask;
    private BukkitTask embedTask;

    public PresenceUpdater(DiscordStatus plugin) {
        this.plugin = plugin;
    }

    public void start() {
        PluginConfig config = plugin.getPluginConfig();

        // Presence update task
        long presenceTicks = Math.max(5, config.getPresenceInterval()) * 20L;
        // Intervals are in seconds, floored at 5 and turned into ticks at 20 per second. A
        // configured 3 becomes 5 * 20 = 100 ticks, and 30 becomes 600. The first run waits 60
        // ticks, about three seconds.
        presenceTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            try {
                plugin.getBotManager().updatePresence();
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to update presence: " + e.getMessage());
            }
        }, 60L, presenceTicks);

        // Status embed update task
        long embedTicks = Math.max(5, config.getEmbedInterval()) * 20L;
        // The first embed update waits 100 ticks, about five seconds, so it comes after the first
        // presence update. Errors are caught and logged as a warning with only their message.
        embedTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            try {
                plugin.getEmbedManager().updateStatusEmbed();
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to update status embed: " + e.getMessage());
            }
        }, 100L, embedTicks);
    }

    /**
     * Each handle is nulled after cancel, so calling stop twice is harmless.
     */
    public void stop() {
        if (presenceTask != null) {
            presenceTask.cancel();
            presenceTask = null;
        }
        if (embedTask != null) {
            embedTask.cancel();
            embedTask = null;
        }
    }

    public void restart() {
        stop();
        start();
    }
}
