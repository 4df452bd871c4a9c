/*
 * Chooses one maintenance detector at startup, caches its state, and refreshes that state on a
 * repeating async timer. initialize() tries the reflection detector first, then the state.yml
 * file, and keeps no detector if neither is available; it must run before startPolling, which does
 * nothing without a detector. The poll task writes volatile fields that the getters read from
 * other threads. When the on/off state flips, the poll passes the new state and reason to the
 * change listener on the main server thread.
 */
package pt.henrique.discordStatus.maintenance;

import java.util.function.BiConsumer;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

import pt.henrique.discordStatus.DiscordStatus;

public class MaintenanceStateProvider {
    
    private final DiscordStatus plugin;
    private final Logger logger;
    private MaintenanceDetector detector;
    
    private volatile boolean lastState = false;
    private volatile String lastReason = "";
    private BukkitTask pollTask;
    private volatile BiConsumer<Boolean, String> changeListener;
    
    public MaintenanceStateProvider(DiscordStatus plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }
    
    /**
     * Also seeds lastState and lastReason, so the first poll reports only a real change and not
     * the state already present at startup.
     */
    public void initialize() {
        ReflectionMaintenanceDetector reflectionDetector = new ReflectionMaintenanceDetector(logger);
        if (reflectionDetector.isAvailable()) {
            detector = reflectionDetector;
            logger.info(plugin.getLangManager().getRaw("console.maintenance-reflection"));
        } else {
            StateFileMaintenanceDetector fileDetector = new StateFileMaintenanceDetector(
                logger,
                plugin.getDataFolder().getParentFile()
            );
            
            if (fileDetector.isAvailable()) {
                detector = fileDetector;
                logger.info(plugin.getLangManager().getRaw("console.maintenance-file"));
            } else {
                detector = null;
                logger.info(plugin.getLangManager().getRaw("console.maintenance-none"));
            }
        }
        
        if (detector != null) {
            lastState = detector.isMaintenanceEnabled();
            lastReason = detector.getMaintenanceReason();
        }
    }
    
    public void startPolling(int intervalSeconds) {
        if (detector == null) {
            return;
        }
        
        // Bukkit runs 20 ticks per second, so 30 seconds becomes 600 ticks, used both as the first
        // delay and as the period.
        long intervalTicks = intervalSeconds * 20L;
        
        pollTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            boolean currentState = detector.isMaintenanceEnabled();
            String currentReason = detector.getMaintenanceReason();
            
            // Only an on/off flip notifies the listener; both fields are updated first, so the
            // getters already return the new values when it runs.
            if (currentState != lastState) {
                lastState = currentState;
                lastReason = currentReason;
                
                if (changeListener != null) {
                    // The listener call is moved to the main thread because this check runs on an
                    // async thread.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        changeListener.accept(currentState, currentReason);
                    });
                }
            }
            else if (currentState && !currentReason.equals(lastReason)) {
                // A new reason while maintenance stays on is stored without any listener call.
                lastReason = currentReason;
            }
        }, intervalTicks, intervalTicks);
    }
    
    public void stopPolling() {
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
    }
    
    public void setChangeListener(BiConsumer<Boolean, String> listener) {
        this.changeListener = listener;
    }
    
    public boolean isMaintenanceEnabled() {
        if (detector == null) {
            return false;
        }
        return lastState;
    }

    public String getMaintenanceReason() {
        if (detector == null) {
            return "";
        }
        return lastReason;
    }
    
    public boolean isDetectorAvailable() {
        return detector != null;
    }
    
    public String getDetectionMethod() {
        return detector != null ? detector.getDetectionMethod() : "None";
    }
}
