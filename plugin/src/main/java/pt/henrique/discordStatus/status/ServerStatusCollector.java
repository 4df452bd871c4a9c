/*
 * Reads player counts, version, TPS and tick time from Bukkit on each call, keeping no state.
 */
package pt.henrique.discordStatus.status;

import org.bukkit.Bukkit;

public class ServerStatusCollector {

    public int getOnlinePlayers() {
        return Bukkit.getOnlinePlayers().size();
    }

    public int getMaxPlayers() {
        return Bukkit.getMaxPlayers();
    }

    public double getTps() {
        double[] tps = Bukkit.getTPS();
        // Caps the first TPS reading at 20, so 20.4 is reported as 20.0.
        return Math.min(tps[0], 20.0);
    }

    public String getVersion() {
        return Bukkit.getMinecraftVersion();
    }

    public double getMspt() {
        try {
            return Bukkit.getAverageTickTime();
        } catch (Exception e) {
            // -1 signals that the tick time is unavailable
            return -1;
        }
    }
}
