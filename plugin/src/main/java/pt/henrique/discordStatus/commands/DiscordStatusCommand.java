/*
 * Handles /discordstatus for senders with discordstatus.admin. reload rereads the config and
 * restarts the bot through the plugin, status pushes a fresh status embed, and test posts a READY
 * lifecycle message; status and test need a connected bot. Tab completion offers the three
 * subcommands for the first argument.
 */
package pt.henrique.discordStatus.commands;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

import pt.henrique.discordStatus.DiscordStatus;
import pt.henrique.discordStatus.discord.LifecycleState;
import pt.henrique.discordStatus.i18n.LangManager;

public class DiscordStatusCommand implements CommandExecutor, TabCompleter {

    private final DiscordStatus plugin;

    private static final List<String> SUBCOMMANDS = Arrays.asList("reload", "status", "test");

    public DiscordStatusCommand(DiscordStatus plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never prints the command's usage text. Only the first
     * argument is read, matched case-insensitively, and any further arguments are ignored.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        LangManager lang = plugin.getLangManager();

        if (!sender.hasPermission("discordstatus.admin")) {
            sender.sendMessage(lang.get("commands.no-permission"));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(lang.get("commands.usage"));
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "reload" -> handleReload(sender);
            case "status" -> handleStatus(sender);
            case "test" -> handleTest(sender);
            default -> sender.sendMessage(lang.get("commands.unknown"));
        }

        return true;
    }

    private void handleReload(CommandSender sender) {
        LangManager lang = plugin.getLangManager();
        sender.sendMessage(lang.getPrefix() + lang.get("commands.reloading"));
        // reload runs synchronously, but the bot start it triggers completes later, so the success
        // message is sent whether or not the bot goes on to connect.
        plugin.reload();
        sender.sendMessage(lang.get("commands.reload-success"));
    }

    private void handleStatus(CommandSender sender) {
        LangManager lang = plugin.getLangManager();

        if (plugin.getBotManager() == null || !plugin.getBotManager().isConnected()) {
            sender.sendMessage(lang.getPrefix() + lang.get("commands.bot-not-connected"));
            return;
        }

        plugin.getEmbedManager().updateStatusEmbed();
        sender.sendMessage(lang.get("commands.status-sent"));
    }

    private void handleTest(CommandSender sender) {
        LangManager lang = plugin.getLangManager();

        if (plugin.getBotManager() == null || !plugin.getBotManager().isConnected()) {
            sender.sendMessage(lang.getPrefix() + lang.get("commands.bot-not-connected"));
            return;
        }

        // Sends READY directly, without touching the plugin's readySent flag or updating the
        // presence.
        plugin.getEmbedManager().sendLifecycleMessage(LifecycleState.READY, null);
        sender.sendMessage(lang.get("commands.test-sent"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return SUBCOMMANDS.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
