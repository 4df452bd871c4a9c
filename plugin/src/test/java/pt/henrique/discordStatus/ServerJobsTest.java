/*
 * Checks the plugin on a server with no Discord connection: start-up without configuration, the
 * /discordstatus answers and tab completion, reload, language fallback and stop. Each test starts
 * a fresh server through StandIns and reads its console lines from server.output.
 */
package pt.henrique.discordStatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** Jobs that need no Discord: enable, /discordstatus, languages and disable, on the server stand-in. */
class ServerJobsTest extends StandIns {

    @Test
    void enableUnconfiguredWritesConfigAndStaysEnabledWithoutBot() throws Exception {
        startServer();
        assertTrue(new File(dir, "plugins/DiscordStatus/config.yml").exists());
        assertTrue(new File(dir, "plugins/DiscordStatus/lang/pt_PT.yml").exists());
        // Matched literally rather than through text(), so this line does not follow the language
        // files.
        await(server.output, "DiscordStatus is not configured!");
        await(server.output, text("pt_PT", "console.enabled"));
        assertTrue(Bukkit.getPluginManager().getPlugin("DiscordStatus").isEnabled());
        DiscordStatus plugin = (DiscordStatus) Bukkit.getPluginManager().getPlugin("DiscordStatus");
        // Without a token the plugin still enables, but its bot manager reports no connection.
        assertFalse(plugin.getBotManager().isConnected());
    }

    @Test
    void commandAnswersUsageUnknownPermissionAndNoBot() throws Exception {
        startServer();
        server.console("discordstatus");
        await(server.output, text("pt_PT", "commands.usage"));
        server.console("discordstatus foo");
        await(server.output, text("pt_PT", "commands.unknown"));
        server.console("join Alex");
        // as Alex runs the command as the joined player, who lacks the reload permission, so the
        // answer goes to Alex.
        server.console("as Alex discordstatus reload");
        await(server.output, "[to Alex] " + text("pt_PT", "commands.no-permission"));
        server.console("discordstatus status");
        server.console("discordstatus TEST");
        // Counted at once, with no await; upper-case TEST must still be taken as the test
        // subcommand for both lines to read prefix plus bot-not-connected.
        long notConnected = server.output.stream()
                .filter(line -> line.equals(text("pt_PT", "prefix") + text("pt_PT", "commands.bot-not-connected")))
                .count();
        assertEquals(2, notConnected);
    }

    @Test
    void tabCompletesSubcommandsByPrefix() throws Exception {
        startServer();
        server.console("tab discordstatus re");
        server.console("tab discordstatus ");
        server.console("tab discordstatus reload x");
        int last = server.output.size();
        // The last three lines are the three completions in order, joined by spaces: re gives
        // reload, an empty word gives all three, a second argument gives nothing.
        assertEquals("reload", server.output.get(last - 3));
        assertEquals("reload status test", server.output.get(last - 2));
        assertEquals("", server.output.get(last - 1));
    }

    @Test
    void reloadRereadsConfigAndLanguage() throws Exception {
        startServer();
        // The new config.yml holds only language, so after reload the token is missing and the
        // messages come in en_US.
        write("plugins/DiscordStatus/config.yml", "language: en_US\n");
        server.console("discordstatus reload");
        await(server.output, text("en_US", "console.reload-success"));
        await(server.output, text("en_US", "console.token-missing"));
        await(server.output, text("en_US", "commands.reload-success"));
        assertTrue(new File(dir, "plugins/DiscordStatus/lang/en_US.yml").exists());
    }

    @Test
    void unknownLanguageFallsBackToPortugueseWithWarning() throws Exception {
        write("plugins/DiscordStatus/config.yml", "language: xx_XX\n");
        startServer();
        // xx_XX has no bundled file, so pt_PT is loaded and the warning itself comes in pt_PT.
        await(server.output, "[WARNING]", text("pt_PT", "console.language-missing").replace("{language}", "xx_XX"));
        await(server.output, text("pt_PT", "console.enabled"));
    }

    @Test
    void stopDisablesPlugin() throws Exception {
        startServer();
        server.console("stop");
        await(server.output, text("pt_PT", "console.disabled"));
        assertFalse(Bukkit.getPluginManager().getPlugin("DiscordStatus").isEnabled());
    }
}
