package org.bukkit.command;

/** Stand-in for Paper's API (not served here): only the members the plugin calls. */
public abstract class Command {
    private final String name;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
}
