package standin.maintenance;

import java.util.Arrays;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for MaintenancePlugin, another server plugin: holds the maintenance state that
 * "maintenance on [reason...]" and "maintenance off" set, and answers the two public methods that
 * other plugins read through reflection.
 */
public final class MaintenancePlugin extends JavaPlugin implements CommandExecutor {

    private volatile boolean maintenance;
    private volatile String reason = "";

    @Override
    public void onEnable() {
        getCommand("maintenance").setExecutor(this);
    }

    public boolean isMaintenanceEnabled() {
        return maintenance;
    }

    public String getMaintenanceReason() {
        return reason;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String mode = args.length > 0 ? args[0].toLowerCase() : "";
        if (mode.equals("on")) {
            reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            maintenance = true;
            sender.sendMessage("Maintenance on" + (reason.isEmpty() ? "" : ": " + reason));
        } else if (mode.equals("off")) {
            maintenance = false;
            reason = "";
            sender.sendMessage("Maintenance off");
        } else {
            sender.sendMessage("Usage: /maintenance on [reason...] | off");
        }
        return true;
    }
}
