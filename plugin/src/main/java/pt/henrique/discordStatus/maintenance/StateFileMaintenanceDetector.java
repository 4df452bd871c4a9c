/*
 * Reads maintenance state from the YAML file pluginsDir/MaintenancePlugin/state.yml and loads it
 * again on every query, so changes made outside the server show up at the next poll. Availability
 * follows whether the file exists right now, and both isAvailable and isMaintenanceEnabled refresh
 * it.
 */
package pt.henrique.discordStatus.maintenance;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

public class StateFileMaintenanceDetector implements MaintenanceDetector {
    
    private final Logger logger;
    private final File stateFile;
    private boolean available;
    
    public StateFileMaintenanceDetector(Logger logger, File pluginsDir) {
        this.logger = logger;
        // The caller passes the plugins directory, so this path sits next to this plugin's own
        // data folder.
        this.stateFile = new File(pluginsDir, "MaintenancePlugin/state.yml");
        this.available = stateFile.exists();
        
        if (available) {
            logger.info("State file maintenance detector initialized: " + stateFile.getAbsolutePath());
        }
    }
    
    @Override
    public boolean isMaintenanceEnabled() {
        // A deleted file marks the detector unavailable until the file appears again.
        if (!stateFile.exists()) {
            this.available = false;
            return false;
        }
        
        this.available = true;
        
        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(stateFile);
            // A missing key or a value that is not boolean reads as false.
            return config.getBoolean("maintenance", false);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to read maintenance state file", e);
            return false;
        }
    }
    
    @Override
    public String getMaintenanceReason() {
        if (!stateFile.exists()) {
            return "";
        }
        
        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(stateFile);
            // An absent reason key gives an empty string.
            return config.getString("reason", "");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to read maintenance reason from state file", e);
            return "";
        }
    }
    
    @Override
    public String getDetectionMethod() {
        return "state.yml File";
    }
    
    @Override
    public boolean isAvailable() {
        this.available = stateFile.exists();
        return available;
    }
}
