/*
 * Common contract for sources that report whether maintenance mode is on, and the reason.
 */
package pt.henrique.discordStatus.maintenance;

public interface MaintenanceDetector {
    
    
    boolean isMaintenanceEnabled();
    
    String getMaintenanceReason();
    
    String getDetectionMethod();
    
    boolean isAvailable();
}
