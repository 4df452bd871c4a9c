/*
 * Reads maintenance state by calling methods on another server plugin, named MaintenancePlugin,
 * through reflection. The constructor looks up the plugin once and resolves both public
 * no-argument methods. A missing plugin, a missing method, a wrong return type or any other error
 * leaves the detector unavailable. After that, each query invokes the cached Method on the plugin
 * instance, and a failed call is logged and returns false or an empty string instead of throwing.
 */
package pt.henrique.discordStatus.maintenance;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class ReflectionMaintenanceDetector implements MaintenanceDetector {
    
    private final Logger logger;
    private Object pluginInstance;
    private Method isMaintenanceEnabledMethod;
    private Method getMaintenanceReasonMethod;
    private boolean available;
    
    public ReflectionMaintenanceDetector(Logger logger) {
        this.logger = logger;
        this.available = false;
        initialize();
    }
    
    private void initialize() {
        try {
            Plugin maintenancePlugin = Bukkit.getPluginManager().getPlugin("MaintenancePlugin");
            // A plugin that is installed but disabled counts the same as one that is absent.
            if (maintenancePlugin == null || !maintenancePlugin.isEnabled()) {
                available = false;
                return;
            }
            
            this.pluginInstance = maintenancePlugin;
            
            Class<?> clazz = maintenancePlugin.getClass();
            
            // getMethod finds only public methods, including inherited ones; a missing method
            // throws NoSuchMethodException, which the catch below handles.
            this.isMaintenanceEnabledMethod = clazz.getMethod("isMaintenanceEnabled");
            this.getMaintenanceReasonMethod = clazz.getMethod("getMaintenanceReason");
            
            // Only the first method's return type is checked, and both the primitive and the boxed
            // boolean pass.
            if (isMaintenanceEnabledMethod.getReturnType() != boolean.class && 
                isMaintenanceEnabledMethod.getReturnType() != Boolean.class) {
                logger.warning("MaintenancePlugin.isMaintenanceEnabled() does not return boolean");
                available = false;
                return;
            }
            
            this.available = true;
            logger.info("Reflection maintenance detector initialized successfully.");
            
        } catch (NoSuchMethodException e) {
            logger.log(Level.WARNING, "MaintenancePlugin does not have expected methods. Falling back to state.yml.", e);
            available = false;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to initialize reflection maintenance detector.", e);
            available = false;
        }
    }
    
    @Override
    public boolean isMaintenanceEnabled() {
        if (!available) {
            return false;
        }
        
        try {
            Object result = isMaintenanceEnabledMethod.invoke(pluginInstance);
            // invoke boxes a primitive boolean result, so this cast covers both accepted return
            // types.
            return (Boolean) result;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to invoke isMaintenanceEnabled()", e);
            return false;
        }
    }
    
    @Override
    public String getMaintenanceReason() {
        if (!available) {
            return "";
        }
        
        try {
            Object result = getMaintenanceReasonMethod.invoke(pluginInstance);
            // A null reason becomes an empty string; any other value is turned into text with
            // toString.
            return result != null ? result.toString() : "";
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to invoke getMaintenanceReason()", e);
            return "";
        }
    }
    
    @Override
    public String getDetectionMethod() {
        return "Reflection API";
    }
    
    @Override
    public boolean isAvailable() {
        return available;
    }
}
