package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** Stand-in for Paper's API (not served here): only the members the plugin calls. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    /**
     * Starts null here, while Bukkit starts the executor as the owning plugin.
     */
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
